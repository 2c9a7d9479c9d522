package com.pritafen.japanesemeditationmusic;

/** Each job of the radio screen Radio248768, opened from the home screen. */
public class Radio248768Test extends RadioScreenJobs {

    public Radio248768Test() {
        super("Radio248768");
    }
}
