/*
 * Paints a drawable from styled attributes over the system-window insets around a relative layout,
 * using the same steps as the other scrim layouts. A constructor loads the drawable from index 0
 * of the frame layout's styleable, and fitSystemWindows copies the insets, enables drawing when a
 * drawable exists and consumes them. draw renders the children and then the four edge strips,
 * translated by the current scroll.
 */
package com.pritafen.japanesemeditationmusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws something in the insets passed to fitSystemWindows(Rect) (i.e., the area
 * above UI chrome such as the status and navigation bars).
 *
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable mInsetForeground;
    private Rect mScratchRect = new Rect();
    private Rect mInsets;
    private OnInsetsCallback mOnInsetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {

        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray == null) {
            return;
        }
        mInsetForeground = typedArray.getDrawable(0);
        typedArray.recycle();
        // Drawing stays off until fitSystemWindows runs, since there are no insets to paint before
        // then.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {

        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (mInsets != null && mInsetForeground != null) {
            int sc = canvas.save();
            // The canvas is shifted by the scroll offset so that the strips stay fixed at the
            // view's visible edges.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            mScratchRect.set(0, 0, width, mInsets.top);
            mInsetForeground.setBounds(mScratchRect);
            mInsetForeground.draw(canvas);
            // Bottom
            mScratchRect.set(0, height - mInsets.bottom, width, height);
            mInsetForeground.setBounds(mScratchRect);
            mInsetForeground.draw(canvas);
            // Left
            mScratchRect.set(0, mInsets.top, mInsets.left, height - mInsets.bottom);
            mInsetForeground.setBounds(mScratchRect);
            mInsetForeground.draw(canvas);
            // Right
            mScratchRect.set(width - mInsets.right, mInsets.top, width, height - mInsets.bottom);
            mInsetForeground.setBounds(mScratchRect);
            mInsetForeground.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    /**
     * Enables color drawable if system windows can be intercepted.
     */
    @Override
    protected boolean fitSystemWindows(Rect insets) {

        mInsets = new Rect(insets);
        // Drawing is enabled only when a drawable was supplied. With no drawable the view keeps
        // skipping its own drawing even after it has insets.
        setWillNotDraw(mInsetForeground == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so they are not dispatched further.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();
        if (mInsetForeground != null) {
            // The callback is tied to this view only while it is attached, and it is cleared again
            // in onDetachedFromWindow.
            mInsetForeground.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();
        if (mInsetForeground != null) {
            mInsetForeground.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {

        mOnInsetsCallback = onInsetsCallback;
    }

    public static interface OnInsetsCallback {
    }
}
