/*
 * Checks AspectRatioImageView in two steps: first measured on its own, then inside its inflated
 * screen layout, where a height cap applies.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The header image of audio_main fits width and height to its drawable's ratio, capped at 0.3 of
 * the screen layout's height.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void followsItsDrawableWithinTheAncestorLimit() {
        Application app = RuntimeEnvironment.getApplication();
        ViewGroup root = (ViewGroup) LayoutInflater.from(app).inflate(R.layout.audio_main, null);
        // Child 1 of the audio_main root is the header image, as the cast requires.
        AspectRatioImageView image = (AspectRatioImageView) root.getChildAt(1);
        image.setImageDrawable(new BitmapDrawable(app.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        int size = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        image.measure(size, size);
        assertEquals(400, image.getMeasuredWidth());
        // A 400 px width at 2:1 gives a height of 200 px, because nothing has been measured above
        // the image yet.
        assertEquals(200, image.getMeasuredHeight());
        // The limit comes from the layout's last measured height: 0.3 of 400 px.
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.measure(size, size);
        // The second measure sees the root height recorded by the first one, so the cap only takes
        // effect from the second pass.
        root.measure(size, size);
        // The cap is 0.3 × 400 = 120 px of height, and the 2:1 ratio makes the width 240 px.
        assertEquals(240, image.getMeasuredWidth());
        assertEquals(120, image.getMeasuredHeight());
    }
}
