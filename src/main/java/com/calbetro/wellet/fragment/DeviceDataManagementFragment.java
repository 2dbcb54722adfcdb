/*
 * A menu screen with two rows. Member management opens DeviceMemberManagementFragment one level
 * deeper. Delete device asks for confirmation and then sends a delete request for the user
 * sequence read from shared preferences. The response listeners and strUserSeq are set in
 * initData, so deleteDevice relies on initData having run first. onStop puts the home icon back on
 * the menu button that findView had turned into a back icon.
 */
package com.calbetro.wellet.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.CommonEntity;
import com.calbetro.wellet.views.SimpleMessageDialog;
import com.calbetro.wellet.views.SimpleMessageDialogOK;
import com.calbetro.welletbluetooth.R;

public class DeviceDataManagementFragment extends BaseFragment {
    private RelativeLayout rlMemberManagement;
    private RelativeLayout rlDeleteDevice;
    /**
     * The user sequence is kept as a decimal string because it is substituted into the delete URL.
     */
    private String strUserSeq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_device_data_management, null);
        return view;
    }

    @Override
    protected void findView() {
        super.findView();
        screenName.setText(getString(R.string.device_data_management));
        rlMemberManagement = (RelativeLayout) view.findViewById(R.id.member_management);
        rlDeleteDevice = (RelativeLayout) view.findViewById(R.id.delete_device);
        menuBtn.setBackgroundResource(R.drawable.common_ico_back);
        ((View)optionBtn.getParent()).setVisibility(View.INVISIBLE);
        ((View)userName.getParent()).setVisibility(View.INVISIBLE);

    }

    @Override
    protected void initAction() {
        super.initAction();
        rlMemberManagement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseFragment fragment = new DeviceMemberManagementFragment();
                // The child gets this screen's level plus one, so it is placed one level deeper
                // than this menu.
                fragment.setFragmentLevel(fragmentLevel + 1);
                setFragment(getActivity(),fragment);
            }
        });
        rlDeleteDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    onDeleteClicked();
            }
        });
    }


    @Override
    protected void initData() {
        super.initData();
        listenerDelete = new Response.Listener<CommonEntity>() {
            @Override
            public void onResponse(CommonEntity commonEntity) {
                // The attachment check comes before the progress indicator is hidden, so a late
                // response after the fragment has left does nothing at all.
                if (getActivity() == null || !isAdded()) return;
                showProgressImeadiatly(false);
                // Only result_code "200" counts as a deleted device; any other code shows the
                // generic error dialog.
                if ("200".equals(commonEntity.result_code)) {
                    deleteSuccess();
                } else {
                    showErrorDialog();
                }
            }
        };
        errorListenerDelete = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null || !isAdded()) return;
                showErrorDialog();
            }
        };
        // If USER_SEQ was never stored, the code falls back to 1. Concatenating with "" gives the
        // decimal text, so 42 becomes "42".
        strUserSeq = "" + WelletApplication.getApplication().getSharedPreferencesHelper().getLong("USER_SEQ", 1L);
    }
    protected void onDeleteClicked(){
        // The request is sent only from this dialog's OK callback, so nothing is deleted without
        // confirmation.
        new SimpleMessageDialog(getActivity(),getString(R.string.device_delete_temp_hum_message),getString(R.string.device_delete_temp_hum_title)) {
            @Override
            public void onOKClicked() {
                deleteDevice();
            }
        };
    }
    protected void deleteSuccess(){
        new SimpleMessageDialogOK(getActivity(),getString(R.string.device_delete_temp_hum_message_success),getString(R.string.device_delete_temp_hum_title)) {
            @Override
            public void onOKClicked() {

            }
        };
    }
    private void showErrorDialog() {
        new SimpleMessageDialogOK(getActivity(), "Error", "Error") {
            @Override
            public void onOKClicked() {
            }
        };
    }
    /**
     * These listeners stay null until initData assigns them.
     */
    private Response.Listener<CommonEntity> listenerDelete;
    private Response.ErrorListener errorListenerDelete;

    protected void deleteDevice() {
        // The user sequence fills the placeholder in the DELETE_DEVICE URL template.
        String url = String.format(ServerConfig.DELETE_DEVICE, strUserSeq);
        SimpleJSONRequest<CommonEntity> request =
                new SimpleJSONRequest<CommonEntity>(url, CommonEntity.class, null, listenerDelete, errorListenerDelete);
        // A 5000 ms timeout with zero retries and no backoff means each delete is tried once; a
        // timeout goes to errorListenerDelete.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        WelletApplication.getApplication().getRequestQueue().add(request);
    }
    @Override
    public void onStop() {
        super.onStop();
        menuBtn.setBackgroundResource(R.drawable.home_ico);

    }
}
