package com.pritafen.japanesemeditationmusic;

/** Each job of the radio screen Radio248772, opened from the home screen. */
public class Radio248772Test extends RadioScreenJobs {

    public Radio248772Test() {
        super("Radio248772");
    }
}
