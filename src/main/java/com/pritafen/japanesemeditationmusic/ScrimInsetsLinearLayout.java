/*
 * Performs the same inset painting as the frame-layout variant, but on a linear layout. It reads
 * the drawable from the attribute set named for the frame layout. Drawing is disabled at
 * construction, and each fitSystemWindows call records the insets, enables drawing only when a
 * drawable exists and consumes the insets. After the children are drawn, draw fills the top,
 * bottom, left and right strips, which are pinned to the visible edges.
 */
package com.pritafen.japanesemeditationmusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(android.graphics.Rect)}
 * (i.e., the area above UI chrome such as the status and navigation bars).
 *
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable insetsDrawable;
    private Rect scratchRect = new Rect();
    private Rect systemInsets;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {

        // The styleable declared for the frame layout is reused, so both layouts take the same XML
        // attribute, and index 0 is the drawable.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray == null) {
            return;
        }
        insetsDrawable = typedArray.getDrawable(0);
        typedArray.recycle();

        // The view starts flagged as not drawing itself, so the overridden draw adds nothing until
        // insets arrive and a drawable is known.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {

        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Both conditions are needed: before the first fitSystemWindows call there are no insets,
        // and without the attribute there is nothing to paint.
        if (systemInsets != null && insetsDrawable != null) {
            int sc = canvas.save();
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scratchRect.set(0, 0, width, systemInsets.top);
            // The top and bottom strips take the full width, while left and right run only between
            // them. For example, with height 1920, top 63 and bottom 126, the sides cover y 63 to
            // 1794.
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
            canvas.restoreToCount(sc);
        }
    }

    /**
     * Enables drawing in the insets if a drawable is set; the insets are always consumed.
     *
     * @param insets The system rectangle insets.
     */
    @Override
    protected boolean fitSystemWindows(Rect insets) {

        // A copy is stored so that later changes to the caller's Rect do not alter what draw uses.
        systemInsets = new Rect(insets);
        setWillNotDraw(insetsDrawable == null);
        // The redraw is posted for the next animation frame so that the strips for the new insets
        // appear without an explicit invalidate from outside.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();
        if (insetsDrawable != null) {
            // Setting the callback while attached lets the drawable, for example an animated one,
            // request redraws of this view.
            insetsDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();
        if (insetsDrawable != null) {
            insetsDrawable.setCallback(null);
        }
    }

    /**
     * Sets the OnInsetsCallback.
     *
     * @param insetsCallback The callback to store.
     */
    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {

        this.insetsCallback = insetsCallback;
    }

    public static interface OnInsetsCallback {
    }
}
