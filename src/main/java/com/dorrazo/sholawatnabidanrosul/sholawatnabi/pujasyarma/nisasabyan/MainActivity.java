/*
 * Builds its whole screen in code as a ListView of the launcher_titles array. On a tap it starts
 * the activity whose class name sits at the same position in launcher_classes. The two arrays must
 * line up by position, and launcher_classes must be at least as long, or a tap opens the wrong
 * screen or throws.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by their titles and opens the one chosen.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void setContentView() {
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    /**
     * Opens the chosen screen by its class name; a screen that is not in the build is not opened.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The array is read again on each tap; Class.forName needs a fully qualified class name
        // here.
        String className = getResources().getStringArray(R.array.launcher_classes)[position];
        try {
            startActivity(new Intent(this, Class.forName(className)));
        } catch (ClassNotFoundException e) {
            // Not in the build.
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // An empty array: no screen is above this one.
        return new String[0];
    }

    @Override
    protected boolean isParentReachable() {
        // This and the overrides below tell the base activity that this screen has no parent to go
        // up to, shows a toolbar, is not a detail screen and keeps the default window colours.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Main";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }
}
