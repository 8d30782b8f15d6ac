/*
 * Two static checks that keep no state: one asks about external storage at call time, the other is
 * a constant.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.os.Environment;

/**
 * The audio cache's settings.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * Caching works while external storage, which holds the cache folder, is mounted writable.
     */
    public static boolean isCacheEnabled() {
        // Evaluated fresh on each call, so it turns false as soon as storage is unmounted or
        // mounted read-only.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued tracks are downloaded when a screen next checks its playlist against the cache; the
     * app has no option to turn this off.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
