/*
 * Base screen that sets up every subclass in the same order. onCreate lets the subclass set its
 * layout, then hides the theme's action bar or shows it with an up arrow only when a parent is
 * reachable. Unless the subclass handles window colors itself, onPostCreate passes the theme's
 * primary color to onToolbarSwatchReady. Pressing the arrow reopens the first parent class and
 * finishes this screen.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the launcher and of the audio screens: sets the content view, the toolbar (the
 * action bar of the theme) and the up navigation to the screen's parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity can navigate up to its parent.
     */
    public static class ActivityHelper {

        /**
         * @param style the navigation style; only the "material" style has an up button.
         * @return true when the style has an up button and the activity names a parent.
         */
        public boolean isReachable(Activity activity, String style) {
            // The cast requires an AndromoActivity and throws ClassCastException for any other
            // activity; any style but "material", or an empty parent array, gives false.
            return "material".equals(style) && ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        // Null when the theme has no action bar, in which case neither the up arrow nor hiding
        // applies.
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled() && !getHandleCustomWindowColor()) {
            TypedArray a = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
            // -1 is the fallback when the theme leaves colorPrimary unset, which matches the "no
            // color" meaning of onToolbarSwatchReady.
            int headerColor = a.getColor(0, -1);
            a.recycle();
            // -1 as the body color asks the screen for its theme's own colors.
            onToolbarSwatchReady(headerColor, -1);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called once the toolbar's colors are known; -1 means no color.
     */
    protected void onToolbarSwatchReady(int headerColor, int bodyColor) {
    }

    /**
     * The options menu of a screen, after the screen has inflated its own items.
     *
     * @param isRoot true for the launcher, which has no parent to go up to.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isRoot) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item goes up only when isParentReachable agrees, so a screen without an up
        // arrow falls through to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Only the first parent name is used, resolved as a class name within this app's
            // package.
            Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP brings back an existing parent and closes the screens above it instead of
            // stacking a new copy; finish also removes this one.
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();
}
