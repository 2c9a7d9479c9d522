package com.pritafen.japanesemeditationmusic;

/** Each job of the radio screen Radio248770, opened from the home screen. */
public class Radio248770Test extends RadioScreenJobs {

    public Radio248770Test() {
        super("Radio248770");
    }
}
