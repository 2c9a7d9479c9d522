/*
 * Starts the application the way a launcher would, then reports what it shows and saves a picture
 * of it. The launch intent comes from the package manager and names the activity class, which
 * Robolectric runs through its lifecycle. The decor view is then walked to print every visible
 * non-empty text and drawn into a bitmap written as PNG.
 */
package com.pritafen.japanesemeditationmusic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): opens the manifest's launcher activity as the launcher would, prints
 * the texts it shows and saves the window as target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class StartHome {

    @Test
    public void start() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        // asSubclass throws ClassCastException if the launcher component is not an Activity.
        // getComponent() must be non-null, so the manifest needs a launcher entry.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() carries the activity through create, start and resume and makes it visible.
        // Without that the decor view has no layout and getWidth/getHeight would be 0 at the
        // bitmap step.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();

        View window = activity.getWindow().getDecorView();
        System.out.println("Started " + cls.getSimpleName() + ":");
        print(window);
        // The size comes from the w360dp-h800dp qualifiers scaled by the configured density.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The relative path is resolved against the working directory, and the target directory
        // must already exist or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /**
     * Walks depth first in child order, so texts print in layout order.
     */
    private static void print(View view) {
        // INVISIBLE and GONE views are skipped together with their whole subtree, even if a child
        // is itself VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
