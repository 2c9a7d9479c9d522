package com.pritafen.japanesemeditationmusic;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen. onCreate sets the content through the setContentView() hook and makes
 * the layout's Toolbar the action bar. Up (the toolbar's home button) opens the first parent class
 * named by getParentClassNamesArray() that exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** How long after onResume the delayed ad load runs. */
    private static final long AD_LOAD_DELAY_MS = 1000L;

    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether an activity's parent classes can be opened. Each screen keeps one in a static
     * field, so the answer is worked out once per screen class.
     */
    public static class ParentChecker {
        private Boolean reachable;

        /**
         * @param style the screen's style name; it does not change the answer.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            if (reachable == null) {
                reachable = findParentClass(activity) != null;
            }
            return reachable;
        }
    }

    /**
     * The first class in getParentClassNamesArray() that can be loaded, or null if none can.
     */
    private static Class<?> findParentClass(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // Try the next one
                }
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            if (isParentReachable()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Runs after the screen's own onCreate, so the music controls are inflated by now. The swatch
     * is the toolbar's own colour; -1 asks for the theme's toolbar text colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /** Sets the screen's layout, which holds the Toolbar with id toolbar. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad() {
    }

    /**
     * @param color the background colour for the screen's controls, or -1 for none
     * @param textColor the colour for text and icons on it, or -1 for the theme's
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }
}
