/*
 * Opens the launcher and checks that its list holds eleven entries, that the first shows the first
 * screen's title, and that a click on it starts the class named first in launcher_classes.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void choosingAnEntryStartsThatScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The launcher's list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(11, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.Audio257526_activity_title), list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Entry positions line up with the launcher_classes array, so position 0 starts the class
        // at index 0.
        assertEquals(activity.getResources().getStringArray(R.array.launcher_classes)[0],
                started.getComponent().getClassName());
    }
}
