/*
 * Polls the server for an unknown-entry list while this screen is visible, and offers three exits:
 * to the history screen, to home after switching off a stored check, or back. initData builds one
 * GET request whose two listeners share a Handler. retrieveData queues that same request again
 * whenever a delayed retry fires. A reply that is missing, not code "200" or has an empty list
 * schedules another attempt after 2 s, and a network error does so after 5 s. A reply with entries
 * ends the polling, and onDestroyView clears pending retries and cancels the request.
 */
package com.calbetro.wellet.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.UnknownKnownEntity;
import com.calbetro.welletbluetooth.R;

public class UnknowVerifyFragment extends BaseFragment {
    private Handler handler;
    private SimpleJSONRequest<UnknownKnownEntity> request;
    private Response.Listener<UnknownKnownEntity> listener = new Response.Listener<UnknownKnownEntity>() {
        @Override
        public void onResponse(UnknownKnownEntity response) {
            // The reply can arrive after the fragment has left its activity; it then does nothing
            // and no retry is scheduled.
            if (!isAdded() || getActivity() == null) {
                return;
            }
            if (response == null || !"200".equals(response.result_code) || response.list.size() == 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Visibility is checked when the retry fires, not when it was posted, so a
                        // screen hidden in the meantime stops the loop.
                        if (isVisible()) {
                            retrieveData();
                        }
                    }
                }, 2000);
            }
        }
    };
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Network failures wait longer than unusable replies before the next attempt: 5000 ms
            // against 2000 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isVisible()) {
                        retrieveData();
                    }
                }
            }, 5000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_unknown, null);
        return view;
    }

    @Override
    protected void findView() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void initAction() {
        view.findViewById(R.id.unknown_cancel_btn).setOnClickListener(this);
        view.findViewById(R.id.unknown_close_btn).setOnClickListener(this);
        view.findViewById(R.id.unknown_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        BaseFragment fragment;
        switch (v.getId()) {
            case R.id.unknown_btn:
                fragment = new HistoryFragment();
                // The history screen is opened one level deeper and learns through the fromUnknown
                // flag that it came from here.
                fragment.setFragmentLevel(fragmentLevel + 1);
                Bundle arg = new Bundle();
                arg.putBoolean("fromUnknown", true);
                fragment.setArguments(arg);
                BaseFragment.setFragment(getActivity(), fragment);
                break;
            case R.id.unknown_close_btn:
                // Storing false under CHECK_UNKNOW is what this button adds over the cancel
                // button, which only pops the back stack.
                WelletApplication.getApplication().getSharedPreferencesHelper().setBoolean("CHECK_UNKNOW", false);
                fragment = new HomeFragment();
                BaseFragment.setFragment(getActivity(), fragment);
                break;
            case R.id.unknown_cancel_btn:
                getFragmentManager().popBackStackImmediate();
                break;
            default:
                break;
        }
    }

    @Override
    protected void initData() {
        // Created before the first request is queued, because both listeners post their retries to
        // it.
        handler = new Handler();
        String url = String.format(ServerConfig.API_GET_UNKNOWN, "00001009025");
        // One request object serves every poll, and it is the same one onDestroyView cancels.
        request = new SimpleJSONRequest<UnknownKnownEntity>(Request.Method.GET, url, UnknownKnownEntity.class, null, listener, errorListener);
        retrieveData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The polling ends with the screen; initData starts it again with a new view.
        handler.removeCallbacksAndMessages(null);
        request.cancel();
    }

    private void retrieveData() {
        WelletApplication.getApplication().getRequestQueue().add(request);
    }
}
