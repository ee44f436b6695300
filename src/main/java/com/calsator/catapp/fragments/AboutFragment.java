/*
 * Shows the app's about screen. It inflates its own layout and writes the app name and installed
 * version into a text view. It then builds an AboutLibraries fragment that auto-detects and lists
 * the bundled libraries, with their versions and licences, and places it in a child container.
 */
package com.calsator.catapp.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsator.catapp.R;
import com.crashlytics.android.Crashlytics;
import com.mikepenz.aboutlibraries.LibsBuilder;
import com.mikepenz.aboutlibraries.ui.LibsSupportFragment;

/**
 * Fragment containing the libraries and licences and other information about the app
 */

public class AboutFragment extends LibsSupportFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        try {
            TextView versionApp = getView().findViewById(R.id.version_app);
            // The shown text is the app_name string, then " v ", then the package's versionName;
            // for a versionName of 2.1 this gives "<app name> v 2.1".
            String appVersion = getString(R.string.app_name).concat(" v ").concat(
                    getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
            versionApp.setText(appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version view keeps its layout text and the library
            // list is still built below.
            Crashlytics.logException(e);
        }

        // Create the AboutLibraries fragment with the built-in adapter and show it in the libraries container
        LibsSupportFragment fragment = new LibsBuilder()
                .withVersionShown(true)
                .withLicenseShown(true)
                .withAutoDetect(true)
                .withExcludedLibraries("iconics","fastadapter","okio","support_v4","design","recyclerview_v7","appcompat_v7")
                .supportFragment();

        // The child fragment manager nests the library list inside this fragment, and replace
        // swaps out any fragment already in libs_container instead of stacking another.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.libs_container, fragment)
                .commit();
    }

}
