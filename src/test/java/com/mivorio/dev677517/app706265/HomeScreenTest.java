/*
 * Tests for the home screen's store entry. The shared tap helper opens the home screen, clicks the
 * list entry with a given title and returns the intent that click started, and PageHarness also
 * uses it to open pages. The second test lets only a browser resolve the web link.
 */
package com.mivorio.dev677517.app706265;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /** Opens the home screen, taps the entry with that title and returns the intent it starts. */
    static Intent tap(String title) {
        Activity000 home = Robolectric.setupActivity(Activity000.class);
        ListView list = home.findViewById(R.id.list);
        // Without a layout pass the list has no rows, so the shadow populates them before items
        // are read or clicked.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(title)) {
                shadowOf(list).performItemClick(i);
                // Returns the started intent instead of running it, so the caller can check it or
                // build the activity itself.
                return shadowOf(home).getNextStartedActivity();
            }
        }
        // Fails when no entry's item equals the title exactly.
        throw new AssertionError("no entry " + title);
    }

    @Test
    public void storeEntryOpensTheStoreLink() {
        Intent intent = tap("More apps");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.mivorio.dev677517.app706265", intent.getDataString());
    }

    @Test
    public void storeEntryFallsBackToTheWebLinkWithoutAStoreApp() {
        String web = "http://play.google.com/store/apps/details?id=com.mivorio.dev677517.app706265";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With checking on, starting an intent that no registered activity resolves fails. The
        // market link therefore can't start, and the only resolvable target is the web link
        // registered above for the browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(web, tap("More apps").getDataString());
    }
}
