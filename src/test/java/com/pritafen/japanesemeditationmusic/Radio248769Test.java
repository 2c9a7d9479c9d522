package com.pritafen.japanesemeditationmusic;

/** Each job of the radio screen Radio248769, opened from the home screen. */
public class Radio248769Test extends RadioScreenJobs {

    public Radio248769Test() {
        super("Radio248769");
    }
}
