/*
 * Gives static helpers that look up values in a context's current theme, so the screens can match
 * their controls to the theme and do not need hard-coded colors.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and styles from a context's theme; the screens color their music controls with
 * them.
 */
public final class ThemeAttributes {
    private ThemeAttributes() {
    }

    /** The resource an attribute of the theme points at, or 0 when the theme does not set it. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed through to their final value. For an
        // attribute that holds a plain color instead of a resource, resourceId is 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context seen through the given theme overlay. */
    public static Context getThemedContext(Context context, int themeResId) {
        // Values resolved through the returned wrapper come from the overlay first and then from
        // the base theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The color an attribute of the theme gives, or 0 when the theme does not set it. */
    public static int getColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        // The default of 0 is fully transparent black, so an attribute the theme does not set
        // gives an invisible color.
        int color = values.getColor(0, 0);
        // A TypedArray is a shared, pooled object and has to be recycled after use.
        values.recycle();
        return color;
    }

    /** The theme's primary text color. */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /** The given color faded by the theme's alpha for disabled things. */
    public static int getInactiveColor(Context context, int activeColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        // Defaults to 1, which leaves the color unchanged when the theme does not set the
        // attribute.
        float disabledAlpha = values.getFloat(0, 1f);
        values.recycle();
        // Keeps RGB and scales only the alpha. For example, 0xFF336699 with disabledAlpha 0.5
        // gives round(255 × 0.5) = 128, which is 0x80336699.
        return (activeColor & 0x00ffffff) | Math.round(Color.alpha(activeColor) * disabledAlpha) << 24;
    }
}
