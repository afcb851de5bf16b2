package com.ralsator.sourateyasinsudais;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The base of the app's screens. onCreate sets the screen's layout through the setContentView()
 * hook and its toolbar, and gives the screen its way to the others: a top screen gets a drawer
 * listing the screens of getParentClassNamesArray() by title, a detail screen gets Up back to the
 * screen it came from. Once the screen is created its toolbar colours go to onToolbarSwatchReady,
 * then onDelayedAdLoad runs.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can reach the screens above it.
     */
    public static class ParentChecker {

        /**
         * @param style the screens' navigation style; they all use "material", the drawer and Up
         * @return true when the activity names at least one top screen
         */
        public boolean isReachable(Activity activity, String style) {
            return ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * @return the simple class names of the top screens, in drawer order
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * @param color the toolbar's background colour, or -1 for none
     * @param foregroundColor the colour for text and icons on it, or -1 to take it from the
     *                        toolbar theme
     */
    protected abstract void onToolbarSwatchReady(int color, int foregroundColor);

    /**
     * Runs once the screen is up; screens load their banners here.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
        }
        if (isDetailActivity()) {
            if (isParentReachable()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } else if (isParentReachable()) {
            setUpDrawer();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
        new Handler().post(new Runnable() {
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * @param showsSettings true on the screens whose menus hold the settings item; the menu is
     *                      complete as the screen inflated it
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showsSettings) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up on a detail screen goes back to the screen it came from.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    protected void setToolbarTitle(int titleId) {
        getSupportActionBar().setTitle(titleId);
    }

    /**
     * Fills the drawer with the titles of the top screens, this one checked. Picking another
     * brings it to the front, over the screens started before it.
     */
    private void setUpDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        final String[] classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        int current = -1;
        for (int i = 0; i < classNames.length; i++) {
            titles[i] = ActivityTitles.get(this, i);
            if (getClass().getSimpleName().equals(classNames[i])) {
                current = i;
            }
        }
        drawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_row, titles));
        drawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        drawerList.setItemChecked(current, true);
        final int currentIndex = current;
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();
                if (position != currentIndex) {
                    Intent intent = new Intent();
                    intent.setClassName(AndromoActivity.this, getPackageName() + "." + classNames[position]);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
        });
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
    }
}
