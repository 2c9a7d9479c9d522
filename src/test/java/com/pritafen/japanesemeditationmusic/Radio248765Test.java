package com.pritafen.japanesemeditationmusic;

/** Each job of the radio screen Radio248765, opened from the home screen. */
public class Radio248765Test extends RadioScreenJobs {

    public Radio248765Test() {
        super("Radio248765");
    }
}
