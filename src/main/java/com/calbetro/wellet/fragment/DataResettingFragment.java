/*
 * A screen that wipes the locally stored user data. The reset button acts only while the
 * local-data checkbox is ticked. When it does, it resets everything through UserManager, starts
 * MainActivity and finishes the current activity. The back button pops this screen off the back
 * stack.
 */
package com.calbetro.wellet.fragment;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.calbetro.wellet.activities.MainActivity;
import com.calbetro.wellet.common.UserManager;
import com.calbetro.welletbluetooth.R;

public class DataResettingFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_data_resetting, null);
        return view;
    }

    @Override
    protected void findView() {
        super.findView();
        screenName.setText("Data Resetting");
        menuBtn.setBackgroundResource(R.drawable.common_ico_back);
        ((View)optionBtn.getParent()).setVisibility(View.INVISIBLE);
        ((View)userName.getParent()).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void initAction() {
        super.initAction();

        view.findViewById(R.id.data_reset_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.data_reset_btn:
                CheckBox checkBox = (CheckBox)view.findViewById(R.id.data_reset_local);
                // With the box unticked, pressing reset does nothing and the screen stays as it
                // is.
                if(checkBox.isChecked()){
                    UserManager.getInstance(getActivity()).resetAll();
                    // MainActivity is started before the current activity finishes, so the new
                    // MainActivity is what remains on screen after the reset.
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
                break;
            default:
                // Clicks that have no id case here are checked against menuBtn's parent for back
                // navigation; everything else goes to BaseFragment.
                if (v == menuBtn.getParent()) {
                    FragmentManager fm = getFragmentManager();
                    fm.popBackStack();
                } else {
                    super.onClick(v);
                }
                break;
        }
    }
}
