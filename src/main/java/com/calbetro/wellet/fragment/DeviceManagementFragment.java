/*
 * Waits up to 120 seconds for the device to log in. A Handler countdown ticks once a second and
 * sends the device login again every five seconds. When a login response has result_code "200",
 * this screen is replaced by DeviceDataManagementFragment. On timeout, an authentication-failed
 * dialog appears whose OK goes back. Cancel and the back key also go back through onBackToSetting,
 * which pops at most once. initAction runs the first tick and the first login using mRunnable, the
 * listeners and deviceCode, so initData has to create them before it.
 */
package com.calbetro.wellet.fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.CommonEntity;
import com.calbetro.wellet.views.SimpleMessageDialogOK;
import com.calbetro.welletbluetooth.R;

public class DeviceManagementFragment extends BaseFragment {
    private TextView tvSecondsCountDown;
    private Handler mHandler;
    private Button btnCancel;
    private ProgressBar mProgressBar;
    private String deviceCode;
    private String measureMoment;
    /**
     * Written by the login listeners and read by the countdown tick to decide between retrying and
     * moving on.
     */
    private boolean isDeviceLoginSuccess;

    private boolean isDeleteDeviceSuccess;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_device_management, null);
        return view;
    }

    @Override
    protected void initAction() {
        super.initAction();
         btnCancel.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                  onCancelClicked();
             }
         });
        // One timestamp in milliseconds is taken per screen and sent with every login attempt, so
        // retries all carry the same moment.
        measureMoment = String.valueOf(System.currentTimeMillis());
        // Calling run directly makes the first tick immediate, so 119s shows at once and the later
        // ticks follow a second apart.
        mRunnable.run();
        deviceLogin();
    }

    @Override
    protected void findView() {
        super.findView();
        screenName.setText("Device Management");
        menuBtn.setBackgroundResource(R.drawable.common_ico_back);
        ((View)optionBtn.getParent()).setVisibility(View.INVISIBLE);
        ((View)userName.getParent()).setVisibility(View.INVISIBLE);

        tvSecondsCountDown = (TextView)view.findViewById(R.id.tvSecondCountDown);
        btnCancel = (Button)view.findViewById(R.id.device_management_cancel_btn);
    }

    @Override
    protected void initData() {
        isDeviceLoginSuccess = false;
        isDeleteDeviceSuccess = false;
        mHandler = new Handler();
        // A one-element array lets the anonymous Runnable change the count it captures. Counting
        // from 120, logins are retried at 115, 110 and so on down to 0, and the tick after 0
        // reaches -1 and shows the error.
        final int[] seconds = {120};
        mRunnable = new Runnable() {
            @Override
            public void run() {
                seconds[0]--;
                if (seconds[0] < 0) {
                    mHandler.removeCallbacks(this);
                    showErrorDialog();
                }
                else {
                    tvSecondsCountDown.setText(seconds[0] + "s");
                    // The next tick is posted before the five-second check, so the removeCallbacks
                    // in the success branch cancels the tick that was just posted.
                    mHandler.postDelayed(this,1000);
                    if (seconds[0]%5 == 0 ) {
                        if(!isDeviceLoginSuccess) {
                            deviceLogin();
                        } else {
                            mHandler.removeCallbacks(this);
                            goToNextUI();
                        }
                    }
                }
            }
        };

        listenerLogin = new Response.Listener<CommonEntity>() {
            @Override
            public void onResponse(CommonEntity commonEntity) {
                if (getActivity() == null || !isAdded()) return;
                showProgressImeadiatly(false);
                if ("200".equals(commonEntity.result_code)) {
                    // Success stops the countdown at once and moves on, without waiting for the
                    // next five-second tick.
                    isDeviceLoginSuccess = true;
                    mHandler.removeCallbacks(mRunnable);
                    goToNextUI();
                } else {
                    isDeviceLoginSuccess = false;
                }
            }
        };
        // A failed request only clears the flag; the next five-second tick sends another login.
        errorListenerLogin = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgressImeadiatly(false);
                isDeviceLoginSuccess = false;
            }
        };
        // An empty string is used when no device code is stored.
        deviceCode = WelletApplication.getApplication().getSharedPreferencesHelper().getString("USER_DEVICE_CODE","") ;
        // The code is stored raw, so it is percent-encoded for the query.
        deviceCode = CreateUserFragmentStep5.encodeParam(deviceCode);

    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The wait for the scale ends with its screen.
        mHandler.removeCallbacks(mRunnable);
    }

    protected void showErrorDialog(){
        new SimpleMessageDialogOK(getActivity(), getString(R.string.device_authentication_failed_message), getString(R.string.device_authentication_failed_title)) {
            @Override
            public void onOKClicked() {
                onBackToSetting();
            }
        };
    }
    protected void onCancelClicked(){
        // The null check covers a cancel made before initData has created the handler and
        // runnable.
        if(mRunnable !=null && mHandler!=null) {
            mHandler.removeCallbacks(mRunnable);
        }
        onBackToSetting();
    }
    /**
     * popped keeps the back stack from being popped twice when cancel, the back key and the
     * timeout dialog's OK all lead here.
     */
    boolean popped = false;
    protected void onBackToSetting(){
        if(!popped) {
            FragmentManager fm = getActivity().getFragmentManager();
            fm.popBackStack();
            popped = true;
            mHandler.removeCallbacks(mRunnable);
        }
    }

    /**
     * The next screen gets this fragment's own level, not level + 1, unlike the child screen
     * opened from DeviceDataManagementFragment.
     */
    protected void goToNextUI(){
        BaseFragment fragment = new DeviceDataManagementFragment();
        fragment.setFragmentLevel(this.fragmentLevel);

        setFragment(getActivity(),fragment);
    }

    private Runnable mRunnable;
    private Response.Listener<CommonEntity> listenerLogin;
    private Response.ErrorListener errorListenerLogin;

    protected void deviceLogin(){
        // add parameter
        String url = String.format(ServerConfig.DEVICE_LOGIN, deviceCode,measureMoment);

        SimpleJSONRequest<CommonEntity> request = new SimpleJSONRequest<CommonEntity>(url, CommonEntity.class, null, listenerLogin, errorListenerLogin);
        // Each request is a single 5000 ms attempt with no retries; repeats come only from the
        // countdown's five-second ticks.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
        WelletApplication.getApplication().getRequestQueue().add(request);
        // The progress indicator is shown for every attempt, and both login listeners hide it.
        showProgressImeadiatly(true);
    }

    @Override
    public boolean onBackPressed() {
        onBackToSetting();
        return true;
    }
}
