/*
 * Drives CATActivity's navigation drawer as a guest. Each drawer position must put its fragment
 * into R.id.fragment_container, back must return to the screen shown before, and position 0 must
 * return to the certificate list.
 */
package com.calsator.catapp.activities;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;
import android.widget.ListView;

import com.calsator.catapp.AppTestBase;
import com.calsator.catapp.R;
import com.calsator.catapp.fragments.AboutFragment;
import com.calsator.catapp.fragments.CalibratedItemsRVListFragment;
import com.calsator.catapp.fragments.ContactFragment;
import com.calsator.catapp.fragments.NfcScanFragment;
import com.calsator.catapp.fragments.SettingsFragment;
import com.calsator.catapp.fragments.WebsiteFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

public class CATActivityTest extends AppTestBase {

    @Test
    public void drawerReachesEachScreenAndBackReturnsToThePreviousOne() {
        Application app = RuntimeEnvironment.getApplication();
        // The guest login is written as user_id before setup, so it is already in the preferences
        // when the activity is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.user_id), app.getString(R.string.guest_login)).apply();
        CATActivity activity = Robolectric.buildActivity(CATActivity.class).setup().get();
        assertTrue(current(activity) instanceof CalibratedItemsRVListFragment);

        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        Class<?>[] screens = {NfcScanFragment.class, SettingsFragment.class, AboutFragment.class,
                ContactFragment.class, WebsiteFragment.class};
        for (int i = 0; i < screens.length; i++) {
            // Drawer positions are one ahead of the screens array because position 0 is the list,
            // so screens[i] is at i + 1; for example, SettingsFragment is at position 2. Each
            // click is followed by idle() so the fragment transaction has run before the check.
            drawer.performItemClick(null, i + 1, i + 1);
            idle();
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(current(activity)));
        }
        // After the loop WebsiteFragment is showing, so back must pop to ContactFragment, the
        // screen opened just before it.
        activity.onBackPressed();
        idle();
        assertTrue(current(activity) instanceof ContactFragment);

        drawer.performItemClick(null, 0, 0);
        idle();
        assertTrue(current(activity) instanceof CalibratedItemsRVListFragment);
    }

    /**
     * Returns whichever fragment occupies the container, or null if none has been added.
     */
    private static Fragment current(CATActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
