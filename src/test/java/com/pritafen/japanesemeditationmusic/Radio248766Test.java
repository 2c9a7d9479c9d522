package com.pritafen.japanesemeditationmusic;

/** Each job of the radio screen Radio248766, opened from the home screen. */
public class Radio248766Test extends RadioScreenJobs {

    public Radio248766Test() {
        super("Radio248766");
    }
}
