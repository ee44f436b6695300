/*
 * Checks three drawer screens of CATActivity under Robolectric: about at position 3, contact at 4
 * and website at 5. open stores a lab user and a last pull time, builds the activity, clicks the
 * drawer item and returns the fragment in the container. It leaves controller and activity set, so
 * the about and contact tests can recreate the activity as a rotation and check the screen again.
 */
package com.calsator.catapp.fragments;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.calsator.catapp.AppTestBase;
import com.calsator.catapp.R;
import com.calsator.catapp.activities.CATActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.mikepenz.aboutlibraries.ui.LibsSupportFragment;
import com.mikepenz.aboutlibraries.ui.item.LibraryItem;
import com.mikepenz.fastadapter.FastAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTestBase {

    private ActivityController<CATActivity> controller;
    private CATActivity activity;

    private Fragment open(int position) {
        // commit writes synchronously, so the values are there before setup reads them; a stored
        // last pull time keeps the list from making a first pull.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user_id", "cliente@laboratorio.example.com").putLong("last_date_pull", 1718000000000L).commit();
        controller = Robolectric.buildActivity(CATActivity.class).setup();
        activity = controller.get();
        ((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(null, position, position);
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void aboutShowsNameVersionAndLibraries() {
        Fragment about = open(3);
        assertEquals("CAT v 1.0", ((TextView) about.getView().findViewById(R.id.version_app)).getText().toString());
        controller.recreate();                      // the device turns
        activity = controller.get();
        // Recreation builds new fragments, so the about screen is fetched again before its child
        // is looked up.
        about = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Fragment libs = about.getChildFragmentManager().findFragmentById(R.id.libs_container);
        assertTrue(libs instanceof LibsSupportFragment);
        assertNotSame(about, libs);
        RecyclerView list = libs.getView().findViewById(com.mikepenz.aboutlibraries.R.id.cardListView);
        // The library list fills in later, so the wait ends only when the adapter's first item is
        // a library entry.
        waitFor("the libraries", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && ((FastAdapter<?>) list.getAdapter()).getItem(0) instanceof LibraryItem);
        List<String> names = new ArrayList<>();
        FastAdapter<?> adapter = (FastAdapter<?>) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(((LibraryItem) adapter.getItem(i)).library.getLibraryName());
        }
        // The failure message lists the names that were found.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Retrofit", "OkHttp", "Gson", "Spongy Castle")));
    }

    @Test
    public void contactShowsTheLabOnASatelliteMap() {
        Fragment contact = open(4);
        controller.recreate();                      // the device turns: a new map
        activity = controller.get();
        // Advances the main looper clock by seven seconds so delayed work after recreation can run
        // before the map is asked for.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
        SupportMapFragment mapFragment =
                (SupportMapFragment) contact.getChildFragmentManager().findFragmentById(R.id.map_cat);
        // A one-slot array lets the callback hand back the map.
        final GoogleMap[] maps = new GoogleMap[1];
        mapFragment.getMapAsync(googleMap -> maps[0] = googleMap);
        idle();
        GoogleMap map = maps[0];
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertEquals(41.558411, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(2.179203, map.getCameraPosition().target.longitude, 1e-6);
        // Satellite view centred on the lab at zoom 18, with a titled marker whose info window is
        // open.
        assertEquals(18f, map.getCameraPosition().zoom, 0f);
        Marker marker = map.getMarkers().get(0);
        assertEquals("Laboratorio de Calibración CAT", marker.getTitle());
        assertEquals("Calibración acreditada de instrumentos de medida", marker.getSnippet());
        assertTrue(marker.isInfoWindowShown());
    }

    @Test
    public void websiteLoadsTheLabSiteWithJavaScript() {
        // Reads the fragment's mBrowser field directly to check the last loaded URL and the
        // JavaScript setting.
        WebView web = ((WebsiteFragment) open(5)).mBrowser;
        assertEquals("https://www.laboratorio.example.com", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }
}
