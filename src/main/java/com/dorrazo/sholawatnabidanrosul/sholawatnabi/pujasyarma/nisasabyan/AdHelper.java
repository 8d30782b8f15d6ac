package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stands in for the ad service: the screens place and refresh their content ad through it, and it
 * shows none, so the ad layout stays empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /** Would fill the screen's ad layout with a content ad. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would fetch a new ad for the layouts already filled. */
    public static void refresh() {
    }
}
