/*
 * Paints a drawable from the view's styled attributes over the system-window inset strips at the
 * edges of a frame layout. The constructors read the drawable and mark the view as not drawing
 * itself. fitSystemWindows stores the insets, turns drawing back on only if a drawable exists,
 * schedules a redraw and consumes the insets. draw then paints the children first and the four
 * strips on top of them.
 */
package com.pritafen.japanesemeditationmusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(android.graphics.Rect)}
 * (i.e., the area above UI chrome such as the status and navigation bars).
 *
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable insetsDrawable;
    private Rect scratchRect = new Rect();
    private Rect systemInsets;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {

        // Index 0 of the styleable array is read as the inset drawable. If the attribute is
        // missing it stays null, and no strips are ever painted.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray == null) {
            return;
        }
        insetsDrawable = typedArray.getDrawable(0);
        typedArray.recycle();

        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {

        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (systemInsets != null && insetsDrawable != null) {
            int sc = canvas.save();
            // Offsetting by the scroll position keeps the strips on the visible edges instead of
            // letting them move with scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scratchRect.set(0, 0, width, systemInsets.top);
            // Example: a 1080x1920 view with insets top 63, bottom 126, left 0 and right 0 gets a
            // top strip 0,0-1080,63 and a bottom strip 0,1794-1080,1920. The side strips span only
            // 63 to 1794, so no corner is painted twice, and a zero inset gives an empty strip.
            insetsDrawable.setBounds(scratchRect);
            insetsDrawable.draw(canvas);

            // Bottom
            scratchRect.set(0, height - systemInsets.bottom, width, height);
            insetsDrawable.setBounds(scratchRect);
            insetsDrawable.draw(canvas);

            // Left
            scratchRect.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
            insetsDrawable.setBounds(scratchRect);
            insetsDrawable.draw(canvas);

            // Right
            scratchRect.set(width - systemInsets.right, systemInsets.top, width, height - systemInsets.bottom);
            insetsDrawable.setBounds(scratchRect);
            insetsDrawable.draw(canvas);
            // Restoring to the saved count undoes the scroll translation, so later drawing on this
            // canvas is not shifted.
            canvas.restoreToCount(sc);
        }
    }

    /**
     * Enables color drawable if system windows can be intercepted.
     */
    @Override
    protected boolean fitSystemWindows(Rect insets) {

        systemInsets = new Rect(insets);
        setWillNotDraw(insetsDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as handled here, so they are not passed on for further
        // fitting.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();
        if (insetsDrawable != null) {
            insetsDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();
        if (insetsDrawable != null) {
            // Clearing the callback on detach leaves the drawable holding no reference to a view
            // that is off screen.
            insetsDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {

        this.insetsCallback = insetsCallback;
    }

    public static interface OnInsetsCallback {
    }
}
