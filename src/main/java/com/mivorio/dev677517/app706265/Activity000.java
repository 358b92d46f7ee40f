/*
 * Fills a list with the titles from one resource array and, when a row is tapped, reads the entry
 * at the same position in a second array of class names. The name of Market165319 is run through
 * that class's own runIntent, and any other name is started as an activity by class name. Both
 * arrays must stay in the same order for taps to open the right page.
 */
package com.mivorio.dev677517.app706265;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The home screen: lists the app's pages by title and opens the one tapped. */
public class Activity000 extends ActionBarListDashboardActivity
{
    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        TypedArray titles = getResources().obtainTypedArray(R.array.activity_000_titles);
        String[] names = new String[titles.length()];
        for (int i = 0; i < names.length; i++) {
            names[i] = titles.getString(i);
        }
        // The typed array is released once its strings have been copied into names.
        titles.recycle();
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the pages array directly, so it needs at least as many entries as
        // the titles array or a tap throws.
        String page = getResources().getStringArray(R.array.activity_000_pages)[position];
        if (page.equals(Market165319.class.getName())) {
            new Market165319().runIntent(this);
        } else {
            startActivity(new Intent().setClassName(this, page));
        }
    }
}
