package com.pritafen.japanesemeditationmusic;

/** Each job of the radio screen Radio248767, opened from the home screen. */
public class Radio248767Test extends RadioScreenJobs {

    public Radio248767Test() {
        super("Radio248767");
    }
}
