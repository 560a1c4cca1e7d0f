/*
 * Checks that the launcher screen lists sixteen entries with their display names and that tapping
 * one starts the matching activity.
 */
package com.mivorio.dev492494.app659723;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheScreensAndOpensTheOneTapped() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) launcher.findViewById(R.id.list);
        // Position 3 checks that list items are display names rather than class names.
        assertEquals(16, list.getAdapter().getCount());
        assertEquals("Audio 184861", list.getAdapter().getItem(3));

        // 15 is the last of the 16 positions.
        shadowOf(list).performItemClick(15);

        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.mivorio.dev492494.app659723.YouTubeActivity", started.getComponent().getClassName());
    }
}
