package com.pritafen.japanesemeditationmusic;

/** Each job of the radio screen Radio248773, opened from the home screen. */
public class Radio248773Test extends RadioScreenJobs {

    public Radio248773Test() {
        super("Radio248773");
    }
}
