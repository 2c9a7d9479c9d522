package com.pritafen.japanesemeditationmusic;

/** Each job of the audio screen Audio458025, opened from the home screen. */
public class Audio458025Test extends AudioScreenJobs {

    public Audio458025Test() {
        super("Audio458025", "Audio458025/playlist_0/");
    }
}
