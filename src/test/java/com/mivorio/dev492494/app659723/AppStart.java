/*
 * Robolectric test that builds the named activity, drives it through setup and lets queued
 * main-thread work run. It then lays the window out at 480 by 2000 pixels and prints every
 * visible, non-empty text, depth-first, under the screen title. It fails only when no text is
 * shown.
 */
package com.mivorio.dev492494.app659723;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric as its launcher does and prints the text the screen shows:
 * {@code mvn -q test -Dtest=AppStart -Dscreen=Audio184861} (the launcher when no screen is named).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "MainActivity");
        // A name that is not in this package or is not an Activity fails with
        // ClassNotFoundException or ClassCastException.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class);
        ScreenRig rig = new ScreenRig(); // the services a screen binds and starts, as the system runs them
        Activity activity = Robolectric.setupActivity(type);
        rig.settle();
        // Runs posted main-thread tasks, so views filled by callbacks show up.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // An exact measure and layout give the views sizes before their texts are collected.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 2000);
        List<String> shown = new ArrayList<>();
        collect(root, shown);
        System.out.println("== " + activity.getTitle() + " ==");
        for (String text : shown) System.out.println(text);
        assertTrue(!shown.isEmpty());
        rig.close();
    }

    private static void collect(View view, List<String> shown) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), shown);
        }
    }
}
