/*
 * Checks the home screen's list and the up navigation that screens share. The first test walks
 * every entry of SCREENS in order, matching each row to that screen's title string and checking
 * that tapping it starts the activity of the same name. The other two launch ChildActivity, whose
 * parent class names come from a static array set before each launch, to check that up goes to the
 * first parent that exists and is absent when none exists.
 */
package com.pritafen.japanesemeditationmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Order matters: row i must be screen SCREENS[i], and the length must equal the adapter's
     * count, so a new screen has to be added here at its list position.
     */
    private static final String[] SCREENS = {
            "Radio248765", "Radio248766", "Radio248767", "Radio248768", "Radio248769", "Radio248770",
            "Radio248771", "Radio248772", "Radio248773", "Radio248774", "Audio458025", "Audio458338"
    };

    @Test
    public void listsEachScreenByTitleAndTapOpensIt() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) home.findViewById(R.id.screens);
        assertEquals(SCREENS.length, list.getAdapter().getCount());
        for (int i = 0; i < SCREENS.length; i++) {
            int title = home.getResources().getIdentifier(SCREENS[i] + "_activity_title", "string", home.getPackageName());
            assertEquals(home.getString(title), list.getAdapter().getItem(i));
            shadowOf(list).performItemClick(i);
            // Taken right after each click, so the next pass of the loop reads only the intent its
            // own click started.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals("com.pritafen.japanesemeditationmusic." + SCREENS[i], started.getComponent().getClassName());
        }
    }

    /** A screen whose parents are given by the test. */
    public static class ChildActivity extends AndromoActivity {
        /**
         * Static so a test can set it before setupActivity builds the activity; it is never reset,
         * so each test that launches ChildActivity assigns it first.
         */
        static String[] parents;

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentChecker().isReachable(this, "material");
        }
    }

    @Test
    public void upOpensTheFirstParentThatExists() {
        ChildActivity.parents = new String[] {"com.pritafen.japanesemeditationmusic.Missing",
                "com.pritafen.japanesemeditationmusic.HomeActivity"};
        ChildActivity child = Robolectric.setupActivity(ChildActivity.class);
        // The first parent name has no class, yet the home-as-up flag is on because the second
        // one, HomeActivity, exists.
        assertTrue((child.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(child).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(child).getNextStartedActivity().getComponent().getClassName());
        assertTrue(child.isFinishing());
    }

    @Test
    public void withoutAParentThereIsNoUp() {
        ChildActivity.parents = new String[] {"com.pritafen.japanesemeditationmusic.Missing"};
        ChildActivity child = Robolectric.setupActivity(ChildActivity.class);
        // No listed parent exists, so the home-as-up flag stays off, and pressing home starts
        // nothing and leaves the activity running.
        assertEquals(0, child.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        shadowOf(child).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(child).getNextStartedActivity());
        assertFalse(child.isFinishing());
    }
}
