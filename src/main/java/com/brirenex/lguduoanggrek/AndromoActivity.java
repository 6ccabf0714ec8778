package com.brirenex.lguduoanggrek;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's content view, shows the Up arrow when a parent screen
 * can be reached, and offers the ad and toolbar hooks that the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent, named in its parent class names, can be reached. */
    public static class ThemeChecker {
        /**
         * True when one of the activity's parent class names is another activity of this app.
         * The theme name is the one the screens were designed for; every screen uses "material".
         */
        public boolean check(AndromoActivity activity, String themeName) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    if (name != null && !name.equals(activity.getClass().getName())) {
                        try {
                            Class.forName(name);
                            return true;
                        } catch (ClassNotFoundException e) {
                            // not in this app: keep looking
                        }
                    }
                }
            }
            return false;
        }
    }

    /** Calls setContentView with the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Called when ads may be loaded again; the screens reload their banner after it. */
    public void onDelayedAdLoad() {
    }

    /**
     * Hook for a toolbar palette: primaryColor is the controls' background (-1 none),
     * swatchTitleTextColor the tint (-1 derives it from the toolbar theme). No palette is
     * computed here, so it is never called.
     */
    protected void onToolbarSwatchReady(int primaryColor, int swatchTitleTextColor) {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** The screens' menus end here, after inflating their own items. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
