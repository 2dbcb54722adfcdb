package com.calbetro.wellet.activities;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbetro.welletbluetooth.R;

/**
 * The drawer of MainActivity: one entry per section. A tap closes the drawer and hands the
 * entry's position to the host (0 home, 1 trend, 2 obesity age, 3 balance tips, 4 self tests,
 * 5 settings, 6 measure, -1 log out). Position 0 is selected when the fragment is created, so
 * the host starts on Home.
 */
public class NavigationDrawerFragment extends Fragment implements View.OnClickListener {

	/** The entry views in position order 0 to 6; log out (-1) is separate. */
	private static final int[] ITEM_IDS = { R.id.drawer_item_home, R.id.drawer_item_trend,
			R.id.drawer_item_obesity_age, R.id.drawer_item_balance_tip,
			R.id.drawer_item_medical_test, R.id.drawer_item_setting, R.id.drawer_item_measure };

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public static interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(int position);
	}

	private NavigationDrawerCallbacks mCallbacks;

	private DrawerLayout mDrawerLayout;
	private View mDrawerView;
	private View mFragmentContainerView;

	public NavigationDrawerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectItem(0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mDrawerView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		for (int id : ITEM_IDS) {
			mDrawerView.findViewById(id).setOnClickListener(this);
		}
		mDrawerView.findViewById(R.id.drawer_item_logout).setOnClickListener(this);
		return mDrawerView;
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 *
	 * @param fragmentId
	 *            The android:id of this fragment in its activity's layout.
	 * @param drawerLayout
	 *            The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.drawer_item_logout) {
			selectItem(-1);
			return;
		}
		for (int position = 0; position < ITEM_IDS.length; position++) {
			if (ITEM_IDS[position] == id) {
				selectItem(position);
				return;
			}
		}
	}

	private void selectItem(int position) {
		if (mDrawerLayout != null && mFragmentContainerView != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

}
