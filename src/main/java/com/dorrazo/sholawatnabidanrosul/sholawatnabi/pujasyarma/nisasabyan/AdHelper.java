/*
 * Static calls through which a screen places a content ad into its ad layout and later asks for
 * fresh ones; both pass straight to AdService.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.app.Activity;
import android.widget.LinearLayout;

import stubs.AdService;

/**
 * Places and refreshes the screens' content ads through the ad service (a stand-in, see
 * stubs/AdService.java).
 */
public final class AdHelper {
    private AdHelper() {
    }

    /** Fills the screen's ad layout with a content ad. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        AdService.requestContentAd(activity, adLayout);
    }

    /** Fetches new ads for the layouts already filled. */
    public static void refresh() {
        AdService.refresh();
    }
}
