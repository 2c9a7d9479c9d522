package com.pritafen.japanesemeditationmusic;

/** Each job of the radio screen Radio248774, opened from the home screen. */
public class Radio248774Test extends RadioScreenJobs {

    public Radio248774Test() {
        super("Radio248774");
    }
}
