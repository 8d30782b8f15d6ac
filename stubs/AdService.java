/*
 * Stand-in for the ad service that AdHelper places the screens' content ads with. It is not part
 * of the app: it shows no ads, so the ad layouts stay empty.
 */
package stubs;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Takes the ad requests of the app's screens and fills nothing.
 */
public final class AdService {
    private AdService() {
    }

    /** Asks for a content ad in the given layout. */
    public static void requestContentAd(Activity activity, ViewGroup adLayout) {
    }

    /** Asks for new ads in the layouts already given. */
    public static void refresh() {
    }
}
