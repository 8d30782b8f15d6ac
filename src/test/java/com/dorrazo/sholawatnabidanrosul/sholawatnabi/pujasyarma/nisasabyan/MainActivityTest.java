package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void choosingAnEntryStartsThatScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(11, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.Audio257526_activity_title), list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getResources().getStringArray(R.array.launcher_classes)[0],
                started.getComponent().getClassName());
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawable() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.audio_main, null);
        AspectRatioImageView image = null;
        for (int i = 0; image == null; i++) {
            View child = ((ViewGroup) root).getChildAt(i);
            if (child instanceof AspectRatioImageView) {
                image = (AspectRatioImageView) child;
            }
        }
        image.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        int exactly = View.MeasureSpec.EXACTLY;
        image.measure(View.MeasureSpec.makeMeasureSpec(400, exactly), View.MeasureSpec.makeMeasureSpec(400, exactly));
        assertEquals(2.0, (double) image.getMeasuredWidth() / image.getMeasuredHeight(), 0.02);
    }
}
