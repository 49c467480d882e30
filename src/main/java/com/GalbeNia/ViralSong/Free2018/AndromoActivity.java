/*
 * Common base of the screens: onCreate applies a theme passed in the intent, lets the subclass set
 * its layout, then wires the toolbar, Up button and title. onPostCreate runs the swatch and
 * delayed-ad hooks before logging a View event. Subclasses change behaviour by overriding small
 * hooks whose defaults hide the Up button and leave the swatch and ad hooks empty.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: applies the theme handed on by the caller, sets the content through the
 * setContentView() hook, sets up the toolbar and its title, and reports the screen to analytics.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    protected Toolbar toolbar;
    /**
     * True on API 21 and above, decided once when the screen object is constructed.
     */
    protected boolean supportsTransitions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /** Tells whether the app uses the named theme family (the app theme's name holds it). */
    public static class ThemeChecker {
        public boolean hasTheme(Context context, String themeName) {
            int theme = context.getApplicationInfo().theme;
            // A theme id of 0 means the app declares none, and it is checked first so no entry
            // name is looked up for it. Only the entry name is lowered, so themeName must be given
            // in lower case: for an entry AppTheme_Dark, "dark" matches and "Dark" does not.
            return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase().contains(themeName);
        }
    }

    /** Tells whether the Up button can lead to a parent screen. */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String themeName) {
            String[] parents = activity.getParentClassNamesArray();
            // Needs a non-empty parent list as well as the theme; the base
            // getParentClassNamesArray returns null, so this is false unless a subclass supplies
            // parents.
            return parents != null && parents.length > 0 && new ThemeChecker().hasTheme(activity, themeName);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window and the views built by
        // setContentView use it; 0 keeps the manifest theme.
        int theme = getIntent().getIntExtra("ThemeResourceId", 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        // Looked up after setContentView, so the subclass layout must contain R.id.toolbar for an
        // action bar to be set here.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // A title passed in the intent replaces the default one; without the extra the screen
        // keeps its own label.
        String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        if (title != null) {
            setToolbarTitle(title);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No toolbar image, so there is no swatch colour.
        onToolbarSwatchReady(-1, -1);
        onDelayedAdLoad();
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    /** Sets the layout of the screen; called from onCreate. */
    protected abstract void setContentView();

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
    }

    protected void onToolbarSwatchReady(int rgbColor, int inverseRgbColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // Calls the platform method with the menu only; the result is the show argument whatever
        // super returns.
        super.onCreateOptionsMenu(menu);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen, returning to the one below it in the back stack, only when
        // isParentReachable; otherwise the item goes to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return null;
    }
}
