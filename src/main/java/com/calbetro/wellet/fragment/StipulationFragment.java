/*
 * Shows the disclaimer screen, using the base header as a title bar with a back control, and opens
 * the terms or policy screen from two links, each pushed one fragment level deeper.
 */
package com.calbetro.wellet.fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbetro.welletbluetooth.R;

public class StipulationFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_stipulation, null);
		return view;
	}

	@Override
	protected void findView() {
		// The base findView runs before screenName, menuBtn, optionBtn and userName are used. The
		// option and user-name controls are hidden through their parent containers, and INVISIBLE
		// keeps the space they take up.
		super.findView();
		screenName.setText("Disclaimer");
		menuBtn.setBackgroundResource(R.drawable.common_ico_back);
		((View) optionBtn.getParent()).setVisibility(View.INVISIBLE);
		((View) userName.getParent()).setVisibility(View.INVISIBLE);
	}

	@Override
	protected void initAction() {
		super.initAction();
		view.findViewById(R.id.stipulation_terms).setOnClickListener(this);
		view.findViewById(R.id.stipulation_policy).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.stipulation_terms:
			BaseFragment fragment = new TermsFragment();
			// Each child screen gets this fragment's level plus one before setFragment shows it.
			fragment.setFragmentLevel(fragmentLevel + 1);
			setFragment(getActivity(), fragment);
			break;
		case R.id.stipulation_policy:
			fragment = new PolicyFragment();
			fragment.setFragmentLevel(fragmentLevel + 1);
			setFragment(getActivity(), fragment);
			break;
		default:
			// The back control is matched by the menu button's parent view, not by an id. A match
			// pops the back stack, and any other click goes to the base handler.
			if (v == menuBtn.getParent()) {
				FragmentManager fm = getFragmentManager();
				fm.popBackStack();
			} else
				super.onClick(v);
			break;
		}
	}

}
