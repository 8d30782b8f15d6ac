/*
 * Looks up the app's label in two steps: first the manifest's label resource id, then the text for
 * that id.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.content.Context;

/**
 * The app's name, which share texts use when they have no track to name.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's label, as the manifest gives it. */
    public static int getAppNameResId(Context context) {
        // This is 0 when the manifest gives the label as plain text rather than as a resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameResId) {
        return context.getString(appNameResId);
    }
}
