package com.pritafen.japanesemeditationmusic;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one for each so that none replaces another. */
public class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
