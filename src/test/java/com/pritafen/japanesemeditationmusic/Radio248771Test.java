package com.pritafen.japanesemeditationmusic;

/** Each job of the radio screen Radio248771, opened from the home screen. */
public class Radio248771Test extends RadioScreenJobs {

    public Radio248771Test() {
        super("Radio248771");
    }
}
