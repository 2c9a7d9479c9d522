/*
 * Makes a TextView behave as permanently focused so that TextView's marquee scrolling, which
 * depends on focus, keeps running whichever view actually holds focus.
 */
package com.pritafen.japanesemeditationmusic;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Modifies the standard text view to emulate a "marquee" (i.e. scrolling left-right or right-left
 * horizontal text box).
 *
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {

        // Always reporting focus lets several of these views scroll at once and does not depend on
        // the focus system.
        return true;

    }
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {

        // Only focus gains reach the superclass, so losing focus never runs the superclass code
        // that would stop scrolling.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }
    @Override
    public void onWindowFocusChanged(boolean focused) {

        // Window focus is filtered in the same way, so the marquee is not stopped when the window
        // loses focus.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
