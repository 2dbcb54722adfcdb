/*
 * Shows a tips screen with three tabs (exercise, health message and biological), switched by a
 * segmented radio group. The checked button picks the visible panel and sends a request for that
 * tab's data, built from a server endpoint plus the USER_SEQ value saved in shared preferences.
 * Each success listener returns early once the fragment is detached, hides the progress dialog,
 * and fills its adapter only when result_code is "200". All three share one error listener that
 * hides progress and shows the network error popup. The group's listener is attached in
 * initAction, which runs from the base onActivityCreated and again in onResume, and is removed in
 * onPause. The exercise list is fetched when the view is first set up, unless the arguments ask
 * for the health tab, which onActivityCreated then selects by simulating a click.
 */
package com.calbetro.wellet.fragment;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calbetro.wellet.adapter.BalanceTipBiologicalAdapter;
import com.calbetro.wellet.adapter.BalanceTipExerciseAdapter;
import com.calbetro.wellet.adapter.HealthMessageAdapter;
import com.calbetro.wellet.adapter.HealthWarningAdapter;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.UserManager;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.BiologicalEntity;
import com.calbetro.wellet.entities.ExerciseEntity;
import com.calbetro.wellet.entities.HealthMessageEntity;
import com.calbetro.wellet.views.SegmentedRadioGroup;
import com.calbetro.welletbluetooth.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;

public class BalanceTipFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {
    /**
     * Argument key that initData checks and onActivityCreated reads and then resets; a value equal
     * to HEALTH_MODE opens the health tab.
     */
    public static final String KEY_TIPS_MODE = null;
    public static final int HEALTH_MODE = 1;


    /**
     * Shared by all three requests and not guarded by isAdded; it relies on the base helpers,
     * which return early when there is no activity or the fragment is detached.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            showProgressImeadiatly(false);
            showNetworkErroDialog();
        }
    };
    private Response.Listener<HealthMessageEntity> listenerHealthMessage = new Response.Listener<HealthMessageEntity>() {
        @Override
        public void onResponse(HealthMessageEntity response) {
            // A response can arrive after the user has left the screen; without this check the
            // view lookups below would run on a detached fragment.
            if (getActivity() != null && isAdded()) {
                showProgressImeadiatly(false);
                // Any other code, or a null body, leaves the panel as it was and shows no error.
                if (response != null && "200".equals(response.result_code)) {
                    // The single detail string is wrapped in a one-item list so it shows as one
                    // row of the list view.
                    ArrayList<String> messages = new ArrayList<String>();
                    messages.add(response.healthMsg.health_info_detail);
                    HealthMessageAdapter adapter = new HealthMessageAdapter(getActivity(), R.layout.health_message_item, R.id.health_meassage_value_id, messages);
                    ListView todayMessage = (ListView) BalanceTipFragment.this.view.findViewById(R.id.balance_tip_today_message_list);
                    todayMessage.setAdapter(adapter);
                    // A new warning adapter is made for each response, replacing whatever list the
                    // previous response set.
                    HealthWarningAdapter warnAdapter = new HealthWarningAdapter();
                    warnAdapter.setHealthWarns(response.healthWarn);
                    ListView balance_tip_health_message_warn = (ListView) BalanceTipFragment.this.view.findViewById(R.id.balance_tip_health_message_warn_id);
                    balance_tip_health_message_warn.setAdapter(warnAdapter);
                }
            }
        }
    };
    private Response.Listener<ExerciseEntity> listenerExercise = new Response.Listener<ExerciseEntity>() {
        @Override
        public void onResponse(ExerciseEntity response) {
            if (getActivity() != null && isAdded()) {
                showProgressImeadiatly(false);
                if (response != null && "200".equals(response.result_code)) {
                    // Sorts the response list in place by startTime ascending before handing that
                    // same list to the adapter; for example, start times 30, 10, 20 become 10, 20,
                    // 30.
                    Collections.sort(response.list, new ExerciseSortComparator());
                    // The adapter created in initData is reused, so only its data changes and
                    // notifyDataSetChanged redraws the list it is attached to.
                    exerciseAdapter.setData(response.list);
                    exerciseAdapter.notifyDataSetChanged();
                }
            }
        }
    };
    private Response.Listener<BiologicalEntity> listenerBiological = new Response.Listener<BiologicalEntity>() {
        @Override
        public void onResponse(BiologicalEntity response) {
            if (getActivity() != null && isAdded()) {
                showProgressImeadiatly(false);
                if (response != null && "200".equals(response.result_code)) {
                    // Same ordering as the exercise list: by startTime, ascending.
                    Collections.sort(response.list, new BioSortComparator());
                    biologicalAdapter.setData(response.list);
                    biologicalAdapter.notifyDataSetChanged();
                }
            }
        }
    };
    /**
     * Kept across view rebuilds, so the exercise rows are still there when the fragment returns
     * from the back stack.
     */
    private BalanceTipExerciseAdapter exerciseAdapter;
    /**
     * Recreated on every initData, so the biological list stays empty until its tab is selected
     * again.
     */
    private BalanceTipBiologicalAdapter biologicalAdapter;
    /**
     * Cleared at the end of the first initData, so initData sends the exercise request only on the
     * first view setup.
     */
    private boolean isFirstCallAPI = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored in the base class's view field, which every lookup here and in BaseFragment
        // searches.
        view = inflater.inflate(R.layout.fragment_balance_tip, null);
        return view;
    }

    /**
     * Overrides the base lookup with nothing, so actionBar, actionBarOverlay and coachMark stay
     * null for this fragment.
     */
    @Override
    protected void findView() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs findView, initData and initAction first, so the tab listener is already attached
        // before the click below.
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null && getArguments().getInt(KEY_TIPS_MODE, 0) == HEALTH_MODE) {
            // The click checks the health button, which fires onCheckedChanged to show the health
            // panel and send the health request; initData has skipped the exercise request for
            // this case.
            view.findViewById(R.id.balance_tip_health_btn).performClick();
            // Resets the mode so that a later rebuild of the view, such as a return from the back
            // stack, does not switch to the health tab again.
            getArguments().putInt(KEY_TIPS_MODE, 0);
        }
        screenName.setText(getString(R.string.balancetip_menu_title));
    }

    @Override
    protected void initAction() {
        // Called from the base onActivityCreated and again from onResume; the second call just
        // replaces the listener with the same one.
        SegmentedRadioGroup segmentText = (SegmentedRadioGroup) view.findViewById(R.id.balance_tip_segment);
        segmentText.setOnCheckedChangeListener(this
        );
    }


    /**
     * Reattaches the group listener that onPause removed.
     */
    public void onResume() {
        super.onResume();
        initAction();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Clicks on this id are ignored; every other click goes to the base header handling.
            case R.id.trend_current_info_type:
                break;
            default:
                super.onClick(v);
        }

    }

    @Override
    public void onPause() {
        // Removing the listener keeps check changes made while paused from switching panels or
        // sending requests.
        SegmentedRadioGroup segmentText = (SegmentedRadioGroup) view.findViewById(R.id.balance_tip_segment);
        segmentText.setOnCheckedChangeListener(null);
        super.onPause();

    }

    @Override
    protected void initData() {
        // Called from BaseFragment.onActivityCreated before initAction, so the adapters exist
        // before any tab can be selected. A rebuilt view gets the exercise adapter it had, with its
        // list, since the exercise request is sent only on the first run.
        if (exerciseAdapter == null) {
            exerciseAdapter = new BalanceTipExerciseAdapter(getActivity());
        }
        exerciseAdapter.setMeasurementInfo(UserManager.getInstance(getActivity()).getMeasurementInfo());
        exerciseAdapter.setUserInfo(UserManager.getInstance(getActivity()).getUserInfo());
        ListView ex_listview = (ListView) view.findViewById(R.id.balance_tip_exercise_listview);
        ex_listview.setAdapter(exerciseAdapter);
        biologicalAdapter = new BalanceTipBiologicalAdapter();
        ListView bio_listview = (ListView) view.findViewById(R.id.balance_tip_biological_listview);
        bio_listview.setAdapter(biologicalAdapter);
        if (UserManager.getInstance(getActivity()).getUserInfo() != null) {
            userName.setText(UserManager.getInstance(getActivity()).getUserInfo().results.user_nickname);
        }
        TextView mTextDate = (TextView) view.findViewById(R.id.balance_tip_date_id);
        mTextDate.setText(DateFormat.format("yyyy.MM.dd", GregorianCalendar.getInstance()));
        view.findViewById(R.id.balance_tip_exercise_panel).setVisibility(View.VISIBLE);
        view.findViewById(R.id.balance_tip_health_panel).setVisibility(View.GONE);
        view.findViewById(R.id.balance_tip_biological_panel).setVisibility(View.GONE);
        if (isFirstCallAPI) {
            if (getArguments() == null || getArguments().getInt(KEY_TIPS_MODE, 0) != HEALTH_MODE) {
                callExcercise();
            }
        }
        isFirstCallAPI = false;
    }


    private void callHealthMessage() {
        // USER_SEQ falls back to 1 when nothing is saved; the id is appended directly to the
        // endpoint string.
        long id = WelletApplication.getApplication().getSharedPreferencesHelper().getLong("USER_SEQ", 1l);
        SimpleJSONRequest<HealthMessageEntity> request = new SimpleJSONRequest<HealthMessageEntity>(ServerConfig.API_HEALTH_MESSAGE + id
                , HealthMessageEntity.class, null, listenerHealthMessage, errorListener);
        WelletApplication.getApplication().getRequestQueue().add(request);
        // The progress dialog is shown after queueing; the matching listener or the shared error
        // listener hides it when the reply arrives.
        showProgressImeadiatly(true);
    }

    private void callExcercise() {
        long id = WelletApplication.getApplication().getSharedPreferencesHelper().getLong("USER_SEQ", 1l);
        SimpleJSONRequest<ExerciseEntity> request = new SimpleJSONRequest<ExerciseEntity>(ServerConfig.API_EXERCISE + id
                , ExerciseEntity.class, null, listenerExercise, errorListener);
        WelletApplication.getApplication().getRequestQueue().add(request);
        showProgressImeadiatly(true);
    }

    private void callBio() {
        long id = WelletApplication.getApplication().getSharedPreferencesHelper().getLong("USER_SEQ", 1l);
        SimpleJSONRequest<BiologicalEntity> request = new SimpleJSONRequest<BiologicalEntity>(ServerConfig.API_BIOLOGICAL + id
                , BiologicalEntity.class, null, listenerBiological, errorListener);
        WelletApplication.getApplication().getRequestQueue().add(request);
        showProgressImeadiatly(true);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each tab shows its own panel, hides the other two, and sends a new request on every
        // selection, so returning to a tab fetches its data again.
        switch (checkedId) {
            case R.id.balance_tip_exercise_btn:
                // The checked state is read again, so only a button that is now checked acts.
                boolean isSelected = ((RadioButton) view.findViewById(R.id.balance_tip_exercise_btn)).isChecked();
                if (isSelected) {
                    view.findViewById(R.id.balance_tip_exercise_panel).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.balance_tip_health_panel).setVisibility(View.GONE);
                    view.findViewById(R.id.balance_tip_biological_panel).setVisibility(View.GONE);
                    callExcercise();

                }
                break;
            case R.id.balance_tip_health_btn:
                boolean isTodaySelected = ((RadioButton) view.findViewById(R.id.balance_tip_health_btn)).isChecked();
                if (isTodaySelected) {
                    view.findViewById(R.id.balance_tip_exercise_panel).setVisibility(View.GONE);
                    view.findViewById(R.id.balance_tip_health_panel).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.balance_tip_biological_panel).setVisibility(View.GONE);
                    callHealthMessage();
                }
                break;
            case R.id.balance_tip_biologycal_btn:
                boolean isBioSelected = ((RadioButton) view.findViewById(R.id.balance_tip_biologycal_btn)).isChecked();

                if (isBioSelected) {
                    view.findViewById(R.id.balance_tip_exercise_panel).setVisibility(View.GONE);
                    view.findViewById(R.id.balance_tip_health_panel).setVisibility(View.GONE);
                    view.findViewById(R.id.balance_tip_biological_panel).setVisibility(View.VISIBLE);
                    callBio();
                }
                break;
            // An id of -1 from a cleared group, or any other id, changes nothing.
            default:
                break;
        }
    }

    /**
     * Orders biological records by startTime ascending; if either element is null, the pair counts
     * as equal.
     */
    private static class BioSortComparator implements Comparator<BiologicalEntity.Biological> {

        @Override
        public int compare(BiologicalEntity.Biological lhs, BiologicalEntity.Biological rhs) {
            if (lhs != null && rhs != null) {
                if (lhs.startTime > rhs.startTime) {
                    return 1;
                } else if (lhs.startTime < rhs.startTime) {
                    return -1;
                } else {
                    return 0;
                }
            }
            return 0;
        }
    }

    /**
     * Same rule for exercise info: ascending startTime, and a null on either side compares as 0.
     */
    private static class ExerciseSortComparator implements Comparator<ExerciseEntity.Info> {

        @Override
        public int compare(ExerciseEntity.Info lhs, ExerciseEntity.Info rhs) {
            if (lhs != null && rhs != null) {
                if (lhs.startTime > rhs.startTime) {
                    return 1;
                } else if (lhs.startTime < rhs.startTime) {
                    return -1;
                } else {
                    return 0;
                }
            }
            return 0;
        }
    }
}
