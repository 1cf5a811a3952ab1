/*
 * Checks three audio rules. First, how M3uParser turns playlist text into MusicEntry objects.
 * Second, how MD5Utils hashes files. Third, how the daily screen maps a playlist's chapters and
 * background music onto the queue's metadata and the music player. The queue test writes its own
 * playlist into a temporary folder and points the storage stubs at it through a system property.
 * That property is cleared in finally, so later tests see the default bucket.
 */
package com.dalletra.dailybread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.dalletra.dailybread.daily.DailyActivity;
import com.dalletra.dailybread.util.M3uParser;
import com.dalletra.dailybread.util.MD5Utils;
import com.dalletra.dailybread.util.MusicEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Wraps the text in a BufferedReader, the parser's input type, so lines are read as from a
     * file.
     */
    private static List<MusicEntry> parse(String text) throws Exception
    {
        return new M3uParser().parse(new BufferedReader(new StringReader(text)));
    }

    @Test
    public void m3uEntriesTakeInfoMusicTimesAndPaths() throws Exception
    {
        List<MusicEntry> list = parse("#EXTM3U\n"
                + "#EXTINF:-1,News,id=5,lang=en,id=6,dangling\n"
                + "#EXT-X-BACKGROUND-AUDIO: ../../../BGM/m.mp3,loops=false\n"
                + "#EXTVLCOPT:start-time=12.5\n"
                + "#EXTVLCOPT:stop-time=30\n"
                + "../../../2024/03/a.mp3\n"
                + "\n"
                + "b.mp3\n"
                + "#EXTINF:3,Solo,x\n"
                + "#EXT-X-BACKGROUND-AUDIO:../no-space.mp3\n"
                + "#EXTVLCOPT:start-time=\n"
                + "#EXT-X-OTHER:1\n");
        // Three entries come from three path lines: a.mp3, b.mp3 and the unknown tag line; the
        // blank line adds none.
        assertEquals(3, list.size());
        MusicEntry first = list.get(0);
        assertEquals("-1", first.getDuration());
        assertEquals("News", first.getChannelName());
        // pairs after the name; a repeated key keeps its last value, a key without a value is dropped
        assertEquals(Map.of("id", "6", "lang", "en"), first.getInfOptions());
        assertEquals("../../../BGM/m.mp3", first.getBackgroundMusic());
        assertEquals("false", first.getBackgroundMusicOptions("loops"));
        assertEquals("12.5", first.getStartTime());
        assertEquals("30", first.getStopTime());
        assertEquals("../../../2024/03/a.mp3", first.getFileNameWithPath());
        // a path with no #EXTINF: of its own repeats the last one, its music and its times
        MusicEntry second = list.get(1);
        assertEquals("b.mp3", second.getFileNameWithPath());
        assertEquals("News", second.getChannelName());
        assertEquals("../../../BGM/m.mp3", second.getBackgroundMusic());
        assertEquals("12.5", second.getStartTime());
        // a lone word after the name is no option; music needs the space after the colon; an empty time is none;
        // an unknown tag is a path
        MusicEntry third = list.get(2);
        assertEquals("3", third.getDuration());
        assertEquals("Solo", third.getChannelName());
        assertEquals(Map.of(), third.getInfOptions());
        assertNull(third.getBackgroundMusic());
        assertNull(third.getStartTime());
        assertEquals("#EXT-X-OTHER:1", third.getFileNameWithPath());
    }

    @Test
    public void m3uNeedsItsHeaderAndAnInfoFirst() throws Exception
    {
        // Empty input means no playlist: null rather than an error.
        assertNull(parse(""));
        // A missing #EXTM3U header, or a path before any #EXTINF, must throw.
        for (String bad : new String[] {"#EXTINF:1,a\na.mp3\n", "#EXTM3U\na.mp3\n"}) {
            try {
                parse(bad);
                fail(bad);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void md5IsBase64OfTheFileBytes() throws Exception
    {
        File fox = temp.newFile();
        Files.write(fox.toPath(), "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.US_ASCII));
        assertEquals("nhB9nTcrtoJr2B01QqQZ1g==", MD5Utils.calculateMD5Base64(fox));
        // The second file is empty and must still hash, while a file that does not exist gives
        // null.
        assertEquals("1B2M2Y8AsgTpgAmY7PhCfg==", MD5Utils.calculateMD5Base64(temp.newFile()));
        assertNull(MD5Utils.calculateMD5Base64(new File(temp.getRoot(), "missing")));
    }

    /**
     * Chapters outside the ten sections scroll nowhere, an entry without a chapter keeps the one before, and only
     * loops=false stops the music repeating. The bucket here has no intro and no audio: the queue is built anyway.
     */
    @Test
    public void queueMapsChaptersToSectionsAndMusic() throws Exception
    {
        // The folder mirrors Playlists/year/month, and the file name is the day followed by the
        // language name.
        File playlists = new File(temp.getRoot(), "Audio/Playlists/2023/10");
        playlists.mkdirs();
        Files.write(new File(playlists, "20231001_Cantonese.m3u").toPath(), ("#EXTM3U\n"
                + "#EXTINF:2,a,chapter=思想\n"
                + "#EXT-X-BACKGROUND-AUDIO: ../../../BGM/b.mp3,loops=false\n"
                + "../../../x/a.mp3\n"
                + "#EXTINF:2,b\n"
                + "../../../x/b.mp3\n"
                + "#EXTINF:2,c,chapter=序言\n"
                + "#EXT-X-BACKGROUND-AUDIO: ../../../BGM/c.mp3\n"
                + "../../../x/c.mp3\n").getBytes(StandardCharsets.UTF_8));
        Phone.nameNetworks();
        // Points the stubs at this temporary bucket, which holds no audio files.
        System.setProperty("stubs.storage.dir", temp.getRoot().getPath());
        try {
            Intent intent = new Intent(DailyBreadApplication.getInstance(), DailyActivity.class).putExtra("DISPLAY_DAY", "1-10-2023");
            DailyActivity daily = Robolectric.buildActivity(DailyActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            ((Toolbar) daily.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_audio, 0);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Player player = ((PlayerView) daily.findViewById(R.id.playerView)).getPlayer();
            ExoPlayer bgm = ReflectionHelpers.getField(daily, "bgmPlayer");
            assertEquals(3, player.getMediaItemCount());
            MediaMetadata[] meta = new MediaMetadata[3];
            for (int i = 0; i < 3; i++) {
                meta[i] = player.getMediaItemAt(i).mediaMetadata;
            }
            // Metadata carries the chapter: discNumber is its section index, displayTitle its
            // name, albumTitle the cached music name and albumArtist the loops flag.
            assertEquals(3, (int) meta[0].discNumber);
            assertEquals("思想", meta[0].displayTitle.toString());
            assertEquals("BGM_b.mp3", meta[0].albumTitle.toString());
            assertEquals("false", meta[0].albumArtist.toString());
            // Item 0's loops=false keeps the music player from repeating.
            assertEquals(Player.REPEAT_MODE_OFF, bgm.getRepeatMode());
            assertEquals(3, (int) meta[1].discNumber);
            // Item 1 has no chapter or music of its own. It keeps the previous chapter as its
            // title and its section index, but has no music.
            assertEquals("思想", meta[1].title.toString());
            assertNull(meta[1].albumTitle);
            // This chapter is not one of the ten sections, so it has no index. Music without a
            // loops option gets "true".
            assertNull(meta[2].discNumber);
            assertEquals("序言", meta[2].displayTitle.toString());
            assertEquals("true", meta[2].albumArtist.toString());
            // Seeking to item 2 switches the music player to that item's file and makes it repeat
            // all.
            player.seekTo(2, 0);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            assertEquals(Player.REPEAT_MODE_ALL, bgm.getRepeatMode());
            assertEquals("/BGM_c.mp3", bgm.getCurrentMediaItem().localConfiguration.uri.getPath().replaceAll(".*/", "/"));
        } finally {
            System.clearProperty("stubs.storage.dir");
        }
    }
}
