/*
 * Checks that ScrimInsetsFrameLayout paints its insetForeground colour only in the bands given by
 * fitSystemWindows. It builds the layout with a red foreground, gives it insets, lays it out at
 * 100x100 pixels and draws it into a bitmap. It then checks sample pixels inside and outside each
 * band.
 */
package com.pritafen.japanesemeditationmusic;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes draw() really rasterize into the Bitmap, so getPixel returns the
 * painted colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsFrameLayoutTest {

    @Test
    public void drawsInsetForegroundOnlyInsideTheInsets() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(), attrs);
        // The Rect holds left 5, top 10, right 0 and bottom 20. In a 100x100 layout the bands are
        // therefore y < 10, y >= 80 and x < 5, with none on the right.
        layout.fitSystemWindows(new Rect(5, 10, 0, 20));
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);

        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));

        assertEquals(Color.RED, bitmap.getPixel(50, 5));    // top inset
        assertEquals(Color.RED, bitmap.getPixel(50, 90));   // bottom inset
        assertEquals(Color.RED, bitmap.getPixel(2, 50));    // left inset
        // The bitmap starts fully transparent, so 0 here means nothing was drawn over the content
        // area.
        assertEquals(0, bitmap.getPixel(50, 50));           // content
        assertEquals(0, bitmap.getPixel(98, 50));           // no right inset
    }
}
