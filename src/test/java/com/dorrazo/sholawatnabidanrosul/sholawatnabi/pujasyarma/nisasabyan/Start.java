/*
 * main passes the screen name as a system property and runs run() under JUnit, exiting 0 only on
 * success. run opens MainActivity, clicks the launcher row whose launcher_classes entry ends with
 * "." plus that name, and builds that class from the intent the click started. show lays each
 * window out at 480 by 800 pixels, prints its visible texts through print and writes the drawing
 * as a PNG. The target folder must already exist, or FileOutputStream throws.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program in Robolectric, the {@link Host}: shows the launcher, opens the screen named
 * by the first argument (when it is in the build), prints what each shows and writes a PNG of each
 * into target/. The placeholder playlists' streams need stubs/StreamServer.java running.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // A system property: Robolectric runs the test in a class loader of its own.
        System.setProperty("screen", args.length > 0 ? args[0] : "");
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // With no argument the suffix is a lone dot, which no class name ends with, so only the
        // launcher is shown.
        String screen = System.getProperty("screen", "");
        Host host = new Host();
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        show(launcher, "target/launcher.png");
        // The list is taken as the first child of the content view; any other first child makes
        // this cast throw.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String[] classes = launcher.getResources().getStringArray(R.array.launcher_classes);
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].endsWith("." + screen)) {
                list.performItemClick(null, i, i);
                Intent intent = shadowOf(launcher).getNextStartedActivity();
                // A click that starts no activity leaves this null, which is reported as the
                // screen being left out of the build.
                if (intent == null) {
                    System.out.println(screen + " is not in the build");
                    return;
                }
                Class<? extends Activity> type = Class.forName(classes[i]).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                host.pump();
                show(activity, "target/" + screen + ".png");
            }
        }
    }

    private static void show(Activity activity, String png) throws Exception {
        System.out.println("== " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs fix the size whatever the views ask for, and layout must follow before
        // draw, or the views are drawn at zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + png + ")");
    }

    private static void print(View view) {
        // Only each view's own visibility is checked, so a visible TextView inside a hidden group
        // is still printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getVisibility() == View.VISIBLE) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
