/*
 * Holds the values parsed from one playlist entry: duration, channel name, #EXTINF options, VLC
 * start and stop times, file path, and background music with its options. The constructor is
 * private, so entries come from the nested Builder, which collects values through chained setters
 * and copies them into a new entry in build().
 */
package com.dalletra.dailybread.util;

import java.util.HashMap;
import java.util.Map;

public class MusicEntry {
    private String duration;
    private String channelName;
    /**
     * Starts as an empty map, so the getters and toString see a non-null map unless null is passed
     * in explicitly.
     */
    private Map<String, String> infOptions = new HashMap<>();
    private String startTime;
    private String stopTime;
    private String fileNameWithPath;
    private String backgroundMusic;
    private Map<String, String> backgroundMusicOptions = new HashMap<>();

    /**
     * Replaces the map reference outright; this is the only field that can change after build().
     */
    public void setBackgroundMusicOptions(Map<String, String> backgroundMusicOptions) {
        this.backgroundMusicOptions = backgroundMusicOptions;
    }

    private MusicEntry() {
    }

    public String getDuration() {
        return duration;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getStopTime() {
        return stopTime;
    }

    public String getFileNameWithPath() {
        return fileNameWithPath;
    }

    public String getBackgroundMusic() {
        return backgroundMusic;
    }

    public Map<String, String> getInfOptions() {
        return infOptions;
    }

    public Map<String, String> getBackgroundMusicOptions() {
        return backgroundMusicOptions;
    }

    /**
     * Looks the key up in the stored map and returns null when it is absent.
     */
    public String getInfOptions(String key) {
        if (infOptions.containsKey(key)) {
            return infOptions.get(key);
        }
        return null;
    }

    public String getBackgroundMusicOptions(String key) {
        if (backgroundMusicOptions.containsKey(key)) {
            return backgroundMusicOptions.get(key);
        }
        return null;
    }

    /**
     * Writes only the fields that are set, each followed by a space, and always ends with the file
     * path, which prints as "null" when unset. Option order follows HashMap iteration and is not
     * fixed.
     */
    @Override
    public String toString() {
        String str = "";
        if (duration != null) {
            str += "Duration: " + duration + " ";
        }
        if (channelName != null) {
            str += "Name: " + channelName + " ";
        }
        for (String key : infOptions.keySet()) {
            str += "INF Options - " + key + ":" + infOptions.get(key) + " ";
        }
        // Start "10" and stop "20" give "Time: 10 to 20 "; with only one of them set, a "Start
        // Time:" or "Stop Time:" part is written instead.
        if (startTime != null) {
            if (stopTime != null) {
                str += "Time: " + startTime + " to " + stopTime + " ";
            } else {
                str += "Start Time: " + startTime + " ";
            }
        } else if (stopTime != null) {
            str += "Stop Time: " + stopTime + " ";
        }
        if (backgroundMusic != null) {
            str += "BGM: " + backgroundMusic + " ";
        }
        for (String key : backgroundMusicOptions.keySet()) {
            str += "BGM Options - " + key + ":" + backgroundMusicOptions.get(key) + " ";
        }
        str += fileNameWithPath;
        return str;
    }

    /**
     * Each setter returns this so calls chain, as in new Builder().channelName(n).duration(d). A
     * builder can be built more than once, and each call makes a new entry from its current
     * values.
     */
    public static class Builder {
        private String duration;
        private String channelName;
        private Map<String, String> infOptions = new HashMap<>();
        private String startTime;
        private String stopTime;
        private String file;
        private String backgroundMusic;
        private Map<String, String> backgroundMusicOptions = new HashMap<>();

        public Builder duration(String duration) {
            this.duration = duration;
            return this;
        }

        public Builder channelName(String channelName) {
            this.channelName = channelName;
            return this;
        }

        public Builder startTime(String startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder stopTime(String stopTime) {
            this.stopTime = stopTime;
            return this;
        }

        public Builder file(String file) {
            this.file = file;
            return this;
        }

        public Builder backgroundMusic(String backgroundMusic) {
            this.backgroundMusic = backgroundMusic;
            return this;
        }

        public Builder infOptions(Map<String, String> optionsMap) {
            this.infOptions = optionsMap;
            return this;
        }

        public Builder backgroundMusicOptions(Map<String, String> optionsMap) {
            this.backgroundMusicOptions = optionsMap;
            return this;
        }

        public MusicEntry build() {
            MusicEntry entry = new MusicEntry();
            entry.duration = duration;
            entry.channelName = channelName;
            entry.startTime = startTime;
            entry.stopTime = stopTime;
            entry.fileNameWithPath = file;
            entry.backgroundMusic = backgroundMusic;
            // Maps are handed over by reference, not copied, so entries built from one builder
            // share them and a later change to such a map shows in every one of those entries.
            entry.infOptions = infOptions;
            entry.backgroundMusicOptions = backgroundMusicOptions;
            return entry;
        }
    }
}
