/*
 * Runs the creation steps shared by every screen. onCreate calls the subclass's setContentView,
 * adopts the layout's toolbar and shows Up per isParentReachable. onPostCreate then hands the
 * theme's primary colour to onToolbarSwatchReady. Up presses go through onOptionsItemSelected,
 * which asks ActivityHelper.findParentClass for a parent from getParentClassNamesArray.
 */
package net.mivorio.dev657924.app648290;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of every screen: sets the layout, the toolbar and Up, and gives the toolbar colour to the
 * screen once it is created.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Sets the screen's layout; called from onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Fully qualified class names of the screens that Up may return to, first loadable one wins. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen goes back to the list that opened it instead of starting its parent. */
    protected abstract boolean isDetailActivity();

    /**
     * Decides whether the action bar shows the Up arrow.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup, which searches the layout set here.
        setContentView();
        if (isToolbarEnabled()) {
            View toolbar = findViewById(R.id.toolbar);
            // A layout with no toolbar view, or another view type under that id, leaves the
            // theme's own action bar, if any, in place.
            if (toolbar instanceof Toolbar) {
                setSupportActionBar((Toolbar) toolbar);
            }
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            // A colour of 0 from the theme is passed on as -1, meaning none; the text colour is
            // always -1 here.
            onToolbarSwatchReady(color != 0 ? color : -1, -1);
        }
    }

    /** Called once with the toolbar's colour (-1 if none) and its text colour (-1: the toolbar theme's). */
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
    }

    /**
     * Without an action bar, the window title is set instead.
     */
    protected void setToolbarTitle(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** The caller has inflated its own menu; there are no common items to add. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // A non-detail screen starts its parent with CLEAR_TOP and SINGLE_TOP, so a parent already
        // in the task is reused and the screens above it close. Every screen then finishes, so a
        // detail screen, or one without a loadable parent, returns to the screen below it.
        if (!isDetailActivity()) {
            Class<?> parent = ActivityHelper.findParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }
        finish();
        // Up is always consumed here.
        return true;
    }

    public static class ActivityHelper {

        /** True if the activity's theme name contains themeName and it has a parent screen to go Up to. */
        public boolean isParentReachable(MivorioActivity activity, String themeName) {
            try {
                // The manifest theme's resource entry name is matched as a case-insensitive
                // substring, so "detail" matches a theme named DetailTheme; any lookup failure
                // answers false.
                int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                String name = activity.getResources().getResourceEntryName(theme);
                return name.toLowerCase().contains(themeName.toLowerCase()) && findParentClass(activity) != null;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Tries the names in order and skips any that fail to load, and the activity's own class,
         * so a screen never becomes its own parent. Returns null for a null or empty list.
         */
        static Class<?> findParentClass(MivorioActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        Class<?> parent = Class.forName(name);
                        if (parent != activity.getClass()) {
                            return parent;
                        }
                    } catch (ClassNotFoundException ignored) {
                    }
                }
            }
            return null;
        }
    }
}
