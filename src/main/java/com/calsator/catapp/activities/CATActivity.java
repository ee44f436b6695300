/*
 * Hosts every screen in the one fragment_container view and switches between them from the
 * navigation drawer, from fragment callbacks and from NFC intents. The certificate list is added
 * once in onCreate without a back stack entry, and every later screen goes through showFragment,
 * which replaces the container and pushes a back stack entry. Because of this, popping the whole
 * back stack always lands on the list. NFC foreground dispatch is enabled only between onResume
 * and onPause, and tags that arrive through onNewIntent are handed to an NfcScanFragment, which is
 * created first if another screen is showing.
 */
package com.calsator.catapp.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calsator.catapp.R;
import com.calsator.catapp.adapters.CalibrationRecyclerViewCursorAdapter;
import com.calsator.catapp.fragments.AboutFragment;
import com.calsator.catapp.fragments.CalibratedItemFragment;
import com.calsator.catapp.fragments.CalibratedItemNfcTagFragment;
import com.calsator.catapp.fragments.CalibratedItemsRVListFragment;
import com.calsator.catapp.fragments.ContactFragment;
import com.calsator.catapp.fragments.NfcScanFragment;
import com.calsator.catapp.fragments.PdfFragment;
import com.calsator.catapp.fragments.SettingsFragment;
import com.calsator.catapp.fragments.WebsiteFragment;
import com.calsator.catapp.nfc.NFCHelper;
import com.calsator.catapp.utils.Utils;

/**
 * Main screen: hosts the certificate list and the other screens, reached from the navigation drawer.
 * Fragments are tagged with their class simple name.
 */
public class CATActivity extends AppCompatActivity implements
		CalibrationRecyclerViewCursorAdapter.OnCalibratedItemRecyclerviewSelected,
		CalibratedItemFragment.OnCalibratedItemFragmentSelected,
		CalibratedItemNfcTagFragment.OnNfcTagItemFragmentScanned,
		NfcScanFragment.OnTagReadedListener {

	/**
	 * Used by the drawer click listener to close the drawer after a pick.
	 */
	private DrawerLayout mDrawerLayout;
	/**
	 * Must be synced in onPostCreate and given configuration changes and menu items, or the home
	 * icon and the drawer state drift apart.
	 */
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Created in onCreate, so it is ready before the first onResume checks its adapter.
	 */
	private NFCHelper mNfcHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cat);
		mNfcHelper = new NFCHelper(this);

		// Navigation drawer
		mDrawerLayout = findViewById(R.id.drawer_layout);
		// The order of R.array.drawer_entries must match the cases in onDrawerItemSelected,
		// because the clicked position picks both the screen and the title.
		ListView drawerList = findViewById(R.id.drawer_list);
		drawerList.setAdapter(ArrayAdapter.createFromResource(this,
				R.array.drawer_entries, android.R.layout.simple_list_item_activated_1));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The screen is switched before the drawer closes, so the new fragment is already
				// committed while the drawer slides away.
				onDrawerItemSelected(position);
				mDrawerLayout.closeDrawers();
			}
		});
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		// Shows the drawer indicator on the home button, which relies on the theme providing an
		// action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// On recreation the fragment manager restores the container itself, so adding the list
		// again would stack a second copy.
		if (savedInstanceState == null) {
			// Not added to the back stack, so it is the base that case 0 of onDrawerItemSelected
			// returns to.
			Fragment list = new CalibratedItemsRVListFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, list, list.getClass().getSimpleName())
					.commit();
		}
	}

	private void onDrawerItemSelected(int position) {
		switch (position) {
			case 0:
				// The certificate list is the first screen: go back to it
				getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				break;
			case 1:
				showFragment(new NfcScanFragment());
				break;
			case 2:
				showFragment(new SettingsFragment());
				break;
			case 3:
				showFragment(new AboutFragment());
				break;
			case 4:
				showFragment(new ContactFragment());
				break;
			case 5:
				showFragment(new WebsiteFragment());
				break;
		}
		// The title comes from the same index as the screen: for example, position 2 shows
		// SettingsFragment and takes the third entry of drawer_entries.
		setTitle(getResources().getStringArray(R.array.drawer_entries)[position]);
	}

	/**
	 * Replaces whatever the container shows and records the change, so Back brings the previous
	 * screen back; the tag is the class simple name, for example "PdfFragment".
	 */
	private void showFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, fragment, fragment.getClass().getSimpleName())
				.addToBackStack(null)
				.commit();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the instance state is restored, so the indicator matches whether the drawer
		// was left open.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home button to open or close the drawer; other items get the
		// default handling.
		return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A null adapter means the device has no NFC, so dispatch is never enabled on it.
		if (mNfcHelper.getNfcAdapter() != null) {
			mNfcHelper.enableForegroundDispatch();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume, so foreground dispatch is only active while this activity is in
		// the foreground.
		if (mNfcHelper.getNfcAdapter() != null) {
			mNfcHelper.disableForegroundDispatch();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment current = fragmentManager.findFragmentById(R.id.fragment_container);
			// If the scan screen is not showing, one is pushed, and executePendingTransactions
			// attaches it right away so processNFC runs on a fragment already in the container.
			if (!(current instanceof NfcScanFragment)) {
				current = new NfcScanFragment();
				showFragment(current);
				fragmentManager.executePendingTransactions();
			}
			((NfcScanFragment) current).processNFC(intent);
		}
	}

	@Override
	public void onRVItemSelected(int itemId) {
		// Opens the certificate detail on top of the list; Back returns to the list.
		Bundle arguments = new Bundle();
		arguments.putInt("ITEM_SELECTED", itemId);
		Fragment fragment = new CalibratedItemFragment();
		fragment.setArguments(arguments);
		showFragment(fragment);
	}

	@Override
	public void onPDFSelected(String pdfName) {
		Bundle arguments = new Bundle();
		arguments.putString("FILE_NAME", pdfName);
		Fragment fragment = new PdfFragment();
		fragment.setArguments(arguments);
		showFragment(fragment);
	}

	@Override
	public void onNoConnectivity() {
		// Only informs the user; the current screen stays.
		Utils.showToast(this, getString(R.string.no_internet_connection_title));
	}

	@Override
	public void onTagReaded(Bundle data) {
		// The bundle from the scan screen becomes the tag screen's arguments unchanged, and the
		// scan screen stays beneath it on the back stack.
		Fragment fragment = new CalibratedItemNfcTagFragment();
		fragment.setArguments(data);
		showFragment(fragment);
	}
}
