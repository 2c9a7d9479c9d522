package com.pritafen.japanesemeditationmusic;

/** Each job of the audio screen Audio458338, opened from the home screen. */
public class Audio458338Test extends AudioScreenJobs {

    public Audio458338Test() {
        super("Audio458338", "Audio458338/playlist_1/");
    }
}
