package com.mivorio.dev677517.app706265;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every page: sets the page's layout through the {@link #setContentView()} hook, sets up
 * the toolbar and goes up to the parent page named by {@link #getParentClassNamesArray()}.
 */
public class MivorioActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(getParentClassName() != null);
        }
    }

    /** Hands the toolbar's colour to the page once its views exist; -1 text colour = the theme's. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (findViewById(R.id.toolbar) != null && isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Sets the page's layout; called from onCreate before the toolbar is set up. */
    protected void setContentView() {
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** A detail page goes back where it came from on Up instead of opening its parent. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** The menu part every page shares: none yet, so the menu shows as the page built it. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        }
    }

    /** The page to go up to, or null when there is none or it can't be reached. */
    private String getParentClassName() {
        String[] parents = getParentClassNamesArray();
        if (!isParentReachable() || parents.length == 0 || parents[0].equals(getClass().getName())) {
            return null;
        }
        return parents[0];
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String parent = getParentClassName();
        if (item.getItemId() == android.R.id.home && parent != null) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            Intent intent = new Intent().setClassName(this, parent);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
