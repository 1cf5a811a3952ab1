/*
 * Reads an M3U playlist line by line into MusicEntry objects. parse checks the #EXTM3U header,
 * then holds one MusicEntry.Builder opened by each #EXTINF line. Background-audio and VLC
 * start/stop lines add to that builder, and each plain non-empty line is taken as a file path and
 * builds one entry. The regex helpers take values out of whole lines, and two parsers split
 * trailing text into a name plus key=value pairs.
 */
package com.dalletra.dailybread.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class M3uParser {

    private static final String M3U_START_MARKER = "#EXTM3U";
    private static final String M3U_INFO_MARKER = "#EXTINF:";
    private static final String M3U_BACKGROUND_AUDIO = "#EXT-X-BACKGROUND-AUDIO:";
    private static final String M3U_VLC_OPT = "#EXTVLCOPT:";
    private static final String M3U_VLC_OPT_START_TIME = M3U_VLC_OPT + "start-time=";
    private static final String M3U_VLC_OPT_STOP_TIME = M3U_VLC_OPT + "stop-time=";

    /**
     * For "#EXTINF:123,Song,k=v" group 1 is "123" (up to the first comma) and group 2 is
     * "Song,k=v"; a line with no comma after the marker does not match.
     */
    private static final Pattern INF_REGEX =
            Pattern.compile(".*" + M3U_INFO_MARKER + "(.+?),(.*?)", Pattern.CASE_INSENSITIVE);
    /**
     * Needs a space after the colon; otherwise the line does not match and the builder is left as
     * it was.
     */
    private static final Pattern BACKGROUND_AUDIO_REGEX =
            Pattern.compile(".*" + M3U_BACKGROUND_AUDIO + " (.+?)", Pattern.CASE_INSENSITIVE);
    private static final Pattern START_TIME_REGEX =
            Pattern.compile(".*" + M3U_VLC_OPT_START_TIME + "(.+?)", Pattern.CASE_INSENSITIVE);
    private static final Pattern STOP_TIME_REGEX =
            Pattern.compile(".*" + M3U_VLC_OPT_STOP_TIME + "(.+?)", Pattern.CASE_INSENSITIVE);

    /**
     * Returns null for a null reader or empty input, and an empty list for a header-only file;
     * read failures are rethrown as a plain Exception.
     */
    public List<MusicEntry> parse(BufferedReader reader) throws Exception {
        if (reader == null) return null;

        List<MusicEntry> musicList = new ArrayList<>();
        try {
            String line = reader.readLine();
            if (line == null) return null;
            checkStart(line);

            MusicEntry.Builder builder = null;
            while ((line = reader.readLine()) != null) {
                // A new #EXTINF line replaces the builder, so background or time settings gathered
                // for an earlier one that never reached a file line are dropped.
                if (isExtInfo(line)) {
                    builder = extractExtInfo(line);
                    continue;
                }
                // Every other line needs a preceding #EXTINF: entry
                if (builder == null) {
                    // This test comes before the blank-line test, so even an empty line ahead of
                    // the first #EXTINF throws.
                    throw new Exception("Missing #EXTINF:");
                }
                if (isBackgroundAudio(line)) {
                    builder = extractBackgroundMusicInfo(builder, line);
                } else if (isVlcOptStartTime(line)) {
                    builder = builder.startTime(extract(line, START_TIME_REGEX));
                } else if (isVlcOptStopTime(line)) {
                    builder = builder.stopTime(extract(line, STOP_TIME_REGEX));
                } else if (line.length() > 0) {
                    // Any other non-empty line, an unknown # tag included, is the file path. The
                    // builder is not reset, so another path under the same #EXTINF gets the same
                    // metadata.
                    musicList.add(builder.file(line).build());
                }
            }
        } catch (IOException e) {
            throw new Exception("Cannot read file" + e);
        }

        return musicList;
    }

    private void checkStart(String startLine) throws Exception {
        if (startLine != null && !startLine.contains(M3U_START_MARKER)) {
            throw new Exception("First line of the file should be " + M3U_START_MARKER);
        }
    }

    private boolean isExtInfo(String line) {
        return line.contains(M3U_INFO_MARKER);
    }

    private boolean isBackgroundAudio(String line) {
        return line.contains(M3U_BACKGROUND_AUDIO);
    }

    private boolean isVlcOptStartTime(String line) {
        return line.contains(M3U_VLC_OPT_START_TIME);
    }

    private boolean isVlcOptStopTime(String line) {
        return line.contains(M3U_VLC_OPT_STOP_TIME);
    }

    /**
     * Text after the first comma is split on ',' and '='; the first piece is the name and later
     * pieces pair up as key and value, so "#EXTINF:123,Song,a=1,b=2" gives duration "123", name
     * "Song" and {a=1, b=2}. An unpaired last piece is dropped, and with no match only a null
     * duration is set.
     */
    private MusicEntry.Builder extractExtInfo(String line) {
        String duration = extract(line, INF_REGEX);
        String options = extractRemains(line, INF_REGEX);
        if (options != null) {
            Map<String, String> infOptions = new HashMap<>();
            String[] parts = options.trim().split("[,=]");
            if (parts.length > 0) {
                String name = parts[0].trim();
                if (parts.length > 2) {
                    for (int i = 1; i + 1 < parts.length; i += 2) {
                        infOptions.put(parts[i].trim(), parts[i + 1].trim());
                    }
                    return new MusicEntry.Builder().channelName(name).duration(duration).infOptions(infOptions);
                } else {
                    return new MusicEntry.Builder().channelName(name).duration(duration);
                }
            }
        }
        return new MusicEntry.Builder().duration(duration);
    }

    /**
     * Splits like extractExtInfo, so "#EXT-X-BACKGROUND-AUDIO: bg.mp3,volume=0.5" sets "bg.mp3"
     * with options {volume=0.5}.
     */
    private MusicEntry.Builder extractBackgroundMusicInfo(MusicEntry.Builder builder, String line) {
        String bgInfo = extract(line, BACKGROUND_AUDIO_REGEX);
        if (bgInfo != null) {
            Map<String, String> optMap = new HashMap<>();
            String[] parts = bgInfo.trim().split("[,=]");
            if (parts.length > 0) {
                String backgroundMusic = parts[0].trim();
                if (parts.length >= 3) {
                    for (int i = 1; i + 1 < parts.length; i += 2) {
                        optMap.put(parts[i].trim(), parts[i + 1].trim());
                    }
                    return builder.backgroundMusic(backgroundMusic).backgroundMusicOptions(optMap);
                } else {
                    return builder.backgroundMusic(backgroundMusic);
                }
            }
        }
        return builder;
    }

    /**
     * matches() needs the pattern to cover the whole line, which is why each pattern begins with
     * .*; returns group 1, or null on no match.
     */
    private String extract(String line, Pattern pattern) {
        String occurrence = null;
        final Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
            occurrence = matcher.group(1);
        }
        return occurrence;
    }

    private String extractRemains(String line, Pattern pattern) {
        String occurrence = null;
        final Matcher matcher = pattern.matcher(line);
        if (matcher.matches() && matcher.groupCount() >= 2) {
            occurrence = matcher.group(2);
        }
        return occurrence;
    }
}
