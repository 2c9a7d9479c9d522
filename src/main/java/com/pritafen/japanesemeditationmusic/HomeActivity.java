/*
 * Shows a list of screen titles and opens the screen that was tapped. onCreate fills the list from
 * the TITLES string resources, and onItemClick opens the class named by the SCREENS entry at the
 * same position. Because the two arrays are parallel, a screen is added or removed by editing both
 * at the same index.
 */
package com.pritafen.japanesemeditationmusic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start ("activity 000"): lists the screens by their titles and opens the one tapped.
 * Every screen names this class as its parent, so Up returns here.
 */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    /**
     * Entry i must be the screen whose title is TITLES[i]; these are class names relative to the
     * app's package.
     */
    private static final String[] SCREENS = {
            "Radio248765", "Radio248766", "Radio248767", "Radio248768", "Radio248769",
            "Radio248770", "Radio248771", "Radio248772", "Radio248773", "Radio248774",
            "Audio458025", "Audio458338"
    };

    private static final int[] TITLES = {
            R.string.Radio248765_activity_title, R.string.Radio248766_activity_title,
            R.string.Radio248767_activity_title, R.string.Radio248768_activity_title,
            R.string.Radio248769_activity_title, R.string.Radio248770_activity_title,
            R.string.Radio248771_activity_title, R.string.Radio248772_activity_title,
            R.string.Radio248773_activity_title, R.string.Radio248774_activity_title,
            R.string.Audio458025_activity_title, R.string.Audio458338_activity_title
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved in array order, so each list position is also an index into SCREENS.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        // The layout from setContentView() must contain a ListView with id screens.
        ListView list = (ListView) findViewById(R.id.screens);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // The class name is built from getPackageName(), e.g. position 0 gives getPackageName() +
        // ".Radio248765". Android only starts that activity if it is declared in the manifest.
        intent.setClassName(this, getPackageName() + "." + SCREENS[position]);
        startActivity(intent);
    }
}
