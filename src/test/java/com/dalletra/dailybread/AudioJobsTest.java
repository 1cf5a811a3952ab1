/*
 * Runs the daily screen's audio mode end to end under Robolectric. The test seeds the cache with
 * one intact and one damaged file, opens a day and waits for the audio menu. It then builds the
 * queue and plays it through a fake mp3 decoder. Finally it switches the language and turns audio
 * off. The run helper advances the main looper 100 ms and draws a frame per step. Every wait polls
 * run up to a fixed count or a two-minute deadline, so a stuck queue fails an assertion instead of
 * hanging.
 */
package com.dalletra.dailybread;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.ui.PlayerView;

import com.dalletra.dailybread.daily.DailyActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest
{
    /**
     * A local copy of the bucket's Audio folder; cached files are compared against it byte for
     * byte.
     */
    private static final File BUCKET = new File("stubs/bucket/Audio");

    /**
     * A new user opens 2023-10-01 (the first day of a book, with an intro), turns audio mode on, hears the queue
     * with its clip and looping music while the text follows, switches to Mandarin and turns audio mode off.
     */
    @Test
    public void audioModePlaysTheDayAndSwitchesLanguage() throws Exception
    {
        Phone.nameNetworks();
        decodeMp3();
        // The test starts signed out, so the later assertNotNull shows that opening the screen
        // signs a user in.
        FirebaseAuth.getInstance().signOut();
        File cache = DailyBreadApplication.getInstance().getCacheDir();
        // the narration is cached intact, the music damaged
        File kept = new File(cache, "2023_10_20231001_C.mp3");
        Files.copy(new File(BUCKET, "2023/10/20231001_C.mp3").toPath(), kept.toPath());
        // A fixed modification time, checked later as unchanged, which shows the intact cached
        // file was not written again.
        kept.setLastModified(1_000_000_000_000L);
        File damaged = new File(cache, "BGM_bgm01.mp3");
        // Cached music whose bytes differ from the bucket; the later byte comparison expects the
        // real file in its place.
        Files.write(damaged.toPath(), "not music".getBytes(StandardCharsets.UTF_8));

        // The day extra is written day-month-year without zero padding.
        Intent intent = new Intent(DailyBreadApplication.getInstance(), DailyActivity.class).putExtra("DISPLAY_DAY", "1-10-2023");
        DailyActivity daily = Robolectric.buildActivity(DailyActivity.class, intent).setup().get();
        Toolbar toolbar = daily.findViewById(R.id.toolbar);
        // The audio button appears only once the screen has loaded, so this polls up to 50 steps,
        // about 5 s of looper time.
        for (int i = 0; i < 50 && menuButton(toolbar, R.id.action_audio) == null; i++) {
            run(daily);
        }
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        menuButton(toolbar, R.id.action_audio).performClick();
        PlayerView playerView = daily.findViewById(R.id.playerView);
        Player player = playerView.getPlayer();
        // Counts timeline changes to an empty queue; any count above 0 means the queue was cleared
        // during playback.
        int[] emptied = {0};
        player.addListener(new Player.Listener() {
            @Override
            public void onTimelineChanged(Timeline timeline, int reason)
            {
                emptied[0] += timeline.isEmpty() ? 1 : 0;
            }
        });
        // Waits for the full ten-item queue, one item per section, before checking the screen.
        for (int i = 0; i < 50 && player.getMediaItemCount() < 10; i++) {
            run(daily);
        }
        TextView trackTitle = daily.findViewById(R.id.trackTitle);
        assertEquals(View.VISIBLE, playerView.getVisibility());
        assertEquals(View.VISIBLE, trackTitle.getVisibility());
        assertEquals(View.GONE, daily.findViewById(R.id.playerProgressBar).getVisibility());
        assertEquals(View.VISIBLE, daily.findViewById(R.id.introduction_layout).getVisibility());
        assertNotNull(menuButton(toolbar, R.id.action_audio_lang));
        assertEquals(1_000_000_000_000L, kept.lastModified());
        assertSameFile(new File(BUCKET, "BGM/bgm01.mp3"), damaged);
        assertSameFile(new File(BUCKET, "2023/10/20231001_C_Intro.mp3"), new File(cache, "2023_10_20231001_C_Intro.mp3"));
        assertTrue(player.getMediaItemAt(0).localConfiguration.uri.getPath().endsWith("/2023_10_20231001_C_Intro.mp3"));
        // Item 3 is clipped to 200..1500 ms, so its duration is checked later as 1500 - 200 =
        // 1300.
        assertEquals(200, player.getMediaItemAt(3).clippingConfiguration.startPositionMs);
        assertEquals(1500, player.getMediaItemAt(3).clippingConfiguration.endPositionMs);

        // the queue plays from the player's play button
        playerView.findViewById(androidx.media3.ui.R.id.exo_play_pause).performClick();
        ScrollView scroll = daily.findViewById(R.id.daily_scroll_view);
        // The music player is a private field of the activity, so it is read by reflection.
        ExoPlayer bgm = ReflectionHelpers.getField(daily, "bgmPlayer");
        Map<Integer, String> titles = new TreeMap<>();
        Map<Integer, Integer> scrolled = new TreeMap<>();
        long clipDuration = 0;
        boolean musicLoopsUnderReading = false;
        // Wall-clock cap of 120 s on the playback loop; each pass adds 100 ms of looper time plus
        // a 10 ms sleep.
        long deadline = System.currentTimeMillis() + 120_000;
        while (player.getPlaybackState() != Player.STATE_ENDED && System.currentTimeMillis() < deadline) {
            run(daily);
            int index = player.getCurrentMediaItemIndex();
            // Keyed by item index in TreeMaps, so values come out in queue order and the last
            // sample for each index wins.
            titles.put(index, trackTitle.getText().toString());
            scrolled.put(index, scroll.getScrollY());
            if (index == 3) {
                clipDuration = player.getDuration();
            }
            // the 3 s music started with the opening goes on looping under the later tracks
            if (index == 5 && bgm.isPlaying() && bgm.getRepeatMode() == Player.REPEAT_MODE_ALL
                    && bgm.getCurrentMediaItem().localConfiguration.uri.getPath().endsWith("/BGM_bgm01.mp3")) {
                musicLoopsUnderReading = true;
            }
        }
        assertEquals(Player.STATE_ENDED, player.getPlaybackState());
        assertArrayEquals(new String[] {"簡介", "福音的起頭", "祈禱", "讀經:馬可福音1：1~8", "思想", "釋義內容", "釋義應用", "祈禱", "筆記", "行動"},
                titles.values().toArray(new String[0]));
        assertEquals(1300, clipDuration);
        assertTrue(musicLoopsUnderReading);
        assertEquals("the queue was built once, never cleared under playback", 0, emptied[0]);
        // The sections in the order of the ten queue items: while item i plays, the scroll must
        // rest at the top of sections[i].
        int[] sections = {R.id.introduction_layout, R.id.seven_steps_layout, R.id.step1Layout, R.id.step2Layout, R.id.step3Layout,
                R.id.step4Layout, R.id.step4ReflectionLayout, R.id.step5Layout, R.id.step6Layout, R.id.step7Layout};
        for (int i = 0; i < sections.length; i++) {
            // scrolled holds the last scroll seen during each item, which must equal the section's
            // top after clamping.
            assertEquals("track " + i, (Integer) topInScroll(scroll, daily.findViewById(sections[i])), scrolled.get(i));
        }

        // Mandarin: the playlists and files are fetched again and the queue plays them
        menuButton(toolbar, R.id.action_audio_lang).performClick();
        // The dialog's row 1 is Mandarin, which the screen stores as au_lang 1.
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        // Done once the queue is rebuilt with ten items and item 2 points at the Mandarin
        // narration.
        for (int i = 0; i < 50 && !(player.getMediaItemCount() == 10
                && player.getMediaItemAt(2).localConfiguration.uri.getPath().endsWith("/2023_10_20231001_M.mp3")); i++) {
            run(daily);
        }
        assertEquals(1, DailyBreadApplication.getInstance().getPreferences().getInt("au_lang", 0));
        assertTrue(player.getMediaItemAt(0).localConfiguration.uri.getPath().endsWith("/2023_10_20231001_M_Intro.mp3"));
        assertSameFile(new File(BUCKET, "2023/10/20231001_M.mp3"), new File(cache, "2023_10_20231001_M.mp3"));
        playerView.findViewById(androidx.media3.ui.R.id.exo_play_pause).performClick();
        // Up to 200 steps for playback to pass the intro and reach item 1.
        for (int i = 0; i < 200 && player.getCurrentMediaItemIndex() < 1; i++) {
            run(daily);
        }
        assertEquals("福音的起頭", trackTitle.getText().toString());

        // off: the player goes and the reading menu comes back
        menuButton(toolbar, R.id.action_audio).performClick();
        // A single step lets the screen apply the switch-off before its views are checked.
        run(daily);
        assertEquals(View.INVISIBLE, playerView.getVisibility());
        assertEquals(View.INVISIBLE, trackTitle.getVisibility());
        assertEquals(0, player.getMediaItemCount());
        assertFalse(player.isPlaying());
        assertEquals(null, menuButton(toolbar, R.id.action_audio_lang));
        assertNotNull(menuButton(toolbar, R.id.action_bookmark));
        assertEquals(View.VISIBLE, daily.findViewById(R.id.bible_selector).getVisibility());
    }

    /** The button the toolbar shows for a menu item, or null while the item is hidden. */
    private static View menuButton(Toolbar toolbar, int itemId)
    {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ActionMenuView) {
                ViewGroup menu = (ViewGroup) toolbar.getChildAt(i);
                for (int j = 0; j < menu.getChildCount(); j++) {
                    View button = menu.getChildAt(j);
                    if (button instanceof ActionMenuItemView && ((ActionMenuItemView) button).getItemData().getItemId() == itemId
                            && button.getVisibility() == View.VISIBLE) {
                        return button;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sums getTop from the view up to the scroll view's single child, giving the view's y inside
     * the content. It then caps that at the largest scroll allowed, content height minus viewport
     * height. Example: a section 900 px down in 1200 px of content with a 500 px viewport gives
     * min(900, 700) = 700.
     */
    private static int topInScroll(ScrollView scroll, View view)
    {
        int top = 0;
        for (View v = view; v != scroll.getChildAt(0); v = (View) v.getParent()) {
            top += v.getTop();
        }
        return Math.min(top, scroll.getChildAt(0).getHeight() - scroll.getHeight());
    }

    private static void assertSameFile(File expected, File actual) throws Exception
    {
        // The file name is the failure message, so a mismatch names the cached file that differs.
        assertArrayEquals(actual.getName(), Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    /** 100 ms of the phone's time: the looper and its due work run, and the screen draws a frame (which moves scrolls). */
    private static void run(DailyActivity daily) throws InterruptedException
    {
        // A short real sleep lets work on other threads progress before the looper's clock jumps.
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        View decor = daily.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A phone decodes mp3: its decoder gives 1152 silent 16-bit samples per channel for each frame it is handed. */
    private static void decodeMp3()
    {
        String name = "c2.phone.mp3.decoder";
        // Clearing the cache makes Media3 query the codec list again, so it sees the decoder added
        // below.
        MediaCodecUtil.clearDecoderInfoCache();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 48000, 2)).build()).build());
        // Input and output buffers of 8192 bytes each. One output frame of 1152 samples × 2 bytes
        // × 2 channels is 4608 bytes, which fits.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(8192, 8192, new ShadowMediaCodec.CodecConfig.Codec() {
            int channels = 1;

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags)
            {
                // channels is read from the configured format; it stays 1 until configuration.
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }

            @Override
            public void process(ByteBuffer in, ByteBuffer out)
            {
                if (in.hasRemaining()) {
                    out.put(new byte[1152 * 2 * channels]);
                }
                // Marks the whole input consumed, so each non-empty buffer yields exactly one
                // output frame and an empty buffer yields none.
                in.position(in.limit());
            }
        }));
    }
}
