/*
 * Shows a list of notices fetched from the server in the user's language, with a back button in
 * the header. onCreateView queues the request first, then builds the RecyclerView and its adapter.
 * The listener fills the adapter when a "200" reply arrives and otherwise shows the network error
 * dialog. The progress indicator is shown while the request runs and is hidden on either outcome.
 * findView and onClick adapt the shared header from BaseFragment.
 */
package com.calbetro.wellet.fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calbetro.wellet.adapter.VersionViewAdapter;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.NoticeInfoEntity;
import com.calbetro.welletbluetooth.R;

import java.util.List;
import java.util.Locale;

public class VersionFragment extends BaseFragment {
    RecyclerView mRecycleView;
    VersionViewAdapter mAdapter;
    List<NoticeInfoEntity.NoticeInfo> mNoticeList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The request is queued before the adapter exists. Volley delivers responses on the main
        // thread, so the listener can run only after this method has returned and mAdapter is set.
        callAPI();
        view = inflater.inflate(R.layout.fragment_version, null);
        mRecycleView = (RecyclerView) view.findViewById(R.id.version_view_recycler);
        mRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mAdapter = new VersionViewAdapter(getActivity(), view);
        mRecycleView.setAdapter(mAdapter);
        return view;
    }

    private void callAPI() {
        // Maps the app's locale code to a language code for the request: en gives "2", ko "1", zh
        // "3", ja "4", and any other language falls back to "1". For example, a Japanese setting
        // yields lang "4", and the URL is formatted with "2" and "4".
        String currentLanguage = WelletApplication.getApplication().getLocale();
        String lang = "1";
        if (Locale.ENGLISH.getLanguage().equals(currentLanguage)) {
            lang = "2";
        } else if (Locale.KOREAN.getLanguage().equals(currentLanguage)) {
            lang = "1";
        } else if (Locale.CHINESE.getLanguage().equals(currentLanguage)) {
            lang = "3";
        } else if (Locale.JAPANESE.getLanguage().equals(currentLanguage)) {
            lang = "4";
        }
        String url = String.format(ServerConfig.GET_NOTICE_LIST, "2", lang);
        SimpleJSONRequest<NoticeInfoEntity> request = new SimpleJSONRequest<NoticeInfoEntity>(url, NoticeInfoEntity.class, null, new Response.Listener<NoticeInfoEntity>() {
            @Override
            public void onResponse(NoticeInfoEntity response) {
                showProgressImeadiatly(false);
                if (response != null && "200".equals(response.result_code)) {
                    mNoticeList = response.notice_list;
                    mAdapter.assignData(mNoticeList);
                } else {
                    showNetworkErroDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                showProgressImeadiatly(false);
                showNetworkErroDialog();
            }
        });
        WelletApplication.getApplication().getRequestQueue().add(request);
        showProgressImeadiatly(true);
    }

    @Override
    protected void findView() {
        super.findView();
        screenName.setText("Version");
        // Turns the menu button into a back icon and hides the containers of the option button and
        // the user name, leaving the title.
        menuBtn.setBackgroundResource(R.drawable.common_ico_back);
        ((View) optionBtn.getParent()).setVisibility(View.INVISIBLE);
        ((View) userName.getParent()).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void initAction() {
        super.initAction();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
        // The comparison is against menuBtn's parent view, which is what this branch treats as the
        // back button; any other view goes to BaseFragment's handling.
        if (v == menuBtn.getParent()) {

            FragmentManager fm = getFragmentManager();
            fm.popBackStack();

        } else {
            super.onClick(v);
        }
    }
}
