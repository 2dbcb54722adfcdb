/*
 * Shows the signed-in user's profile, body measurements, device code and app settings across three
 * tabbed panels, lets each field be edited through picker dialogs, and saves the edits to the
 * server. getTotalUserInfo loads three shared objects from UserManager at creation, and initData
 * copies them into the views. The picker and chooser callbacks write edits back into those objects
 * and into the unit index fields, which callAPI reads when the save button is pressed. Saving runs
 * as a chain: a GET that registers units, then on success a POST of profile fields, whose listener
 * re-fetches measurement info and reloads the cached objects. A photo picked or taken comes back
 * through onActivityResult and is uploaded by a background task.
 */
package com.calbetro.wellet.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.UserManager;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.CommonEntity;
import com.calbetro.wellet.entities.MeasurementInfoEntity;
import com.calbetro.wellet.entities.UnitEntity;
import com.calbetro.wellet.entities.UploaPhotoEntity;
import com.calbetro.wellet.entities.UserBodyInfoEntity;
import com.calbetro.wellet.entities.UserInfoEntity;
import com.calbetro.wellet.fragment.dialog.ChooseItemsDialogFragment;
import com.calbetro.wellet.fragment.dialog.ChoosePhotoDialogFragment;
import com.calbetro.wellet.fragment.dialog.DatePickerFragment;
import com.calbetro.wellet.fragment.dialog.UserInfoPicker;
import com.calbetro.wellet.utils.LogUtil;
import com.calbetro.wellet.utils.UnitUtil;
import com.calbetro.wellet.utils.UploadImageHelper;
import com.calbetro.wellet.views.RoundedImageView;
import com.calbetro.wellet.views.SegmentedRadioGroup;
import com.calbetro.welletbluetooth.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class SettingFragment extends BaseFragment implements
        RadioGroup.OnCheckedChangeListener, DatePickerDialog.OnDateSetListener, ChooseItemsDialogFragment.ChooseItemsListener {
    public static Bitmap userPhotoBitmap = null;
    /**
     * Cached references taken from UserManager by getTotalUserInfo. The edit callbacks change them
     * in place, and callAPI reads them back when the user saves.
     */
    private UserInfoEntity userInfo;
    private UserBodyInfoEntity bodyInfo;
    private UnitEntity.UnitSet userUnit;
    /**
     * Set in onActivityResult and read later by UploadTask.doInBackground, which compares the
     * uploaded file against it to decide whether to delete that file.
     */
    private String selectedImagePath;
    /**
     * onActivityResult uses these two codes to tell a camera shot from a gallery pick. A gallery
     * pick carries its URI in the result intent, while a camera shot's URI comes from the
     * application.
     */
    public static final int TAKE_PHOTO_REQUEST_CODE = 2;
    public static final int CHOOSE_PHOTO_REQUEST_CODE = 1;
    /**
     * Shared-preferences key for the push checkbox. It reads as true when the key has never been
     * written.
     */
    public static final String PUSH_NOTIFY = "Push notification";

    /**
     * Set only by the waist and hip picker listeners. When true, callAPI derives the unit code
     * from unitWaist or unitHips rather than passing userUnit's stored code through.
     */
    private boolean isUpdateWaist = false;
    private boolean isUpdateHip = false;

    /**
     * Handles the response to the profile POST sent from callAPI. The progress indicator is hidden
     * before the attachment check, so it is cleared even if the fragment has gone. Both outcomes
     * show their dialog after a 400 ms delay.
     */
    private Response.Listener<CommonEntity> listener = new Response.Listener<CommonEntity>() {
        @Override
        public void onResponse(CommonEntity res) {
            showProgressImeadiatly(false);
            // A response can arrive after the fragment is detached, and showing a dialog then
            // would need an activity that no longer exists.
            if(getActivity() == null || !isAdded())
                return;
            if(res != null && "200".equals(res.result_code)){
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showDialog("Change User Information", "Successful!", "OK", null,
                                null, null);
                        // Falls back to 1 when no user sequence has been stored.
                        long user_seq = WelletApplication.getApplication()
                                .getSharedPreferencesHelper().getLong("USER_SEQ", 1);
                        SimpleJSONRequest<MeasurementInfoEntity> request = new SimpleJSONRequest<MeasurementInfoEntity>(String.format(ServerConfig.API_GET_MEASUREMENT_INFO, user_seq + ""),
                                MeasurementInfoEntity.class,
                                null, new Response.Listener<MeasurementInfoEntity>() {
                            @Override
                            public void onResponse(MeasurementInfoEntity response) {
                                // The attachment check is repeated because this response arrives
                                // even later than the outer one.
                                if(!isAdded() || getActivity() == null)
                                    return;
                                showProgressImeadiatly(false);
                                LogUtil.d("API_GET_MEASUREMENT_INFO",new Gson().toJson(response));
                                if (response != null && "200".equals(response.result_code)) {
                                    // Storing the fetched info and then reloading the three cached
                                    // fields means later edits start from the server's copy.
                                    UserManager.getInstance(getActivity()).setMeasurementInfo(response);
                                    //Update global var(bodyInfo,userUnit,userInfo)
                                    getTotalUserInfo();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LogUtil.d("Tester", "onErrorResponse");
                                showProgressImeadiatly(false);
                            }
                        });
                        // Queued inside the delayed runnable, so the measurement fetch starts 400
                        // ms after the success response, alongside the dialog.
                        WelletApplication.getApplication().getRequestQueue().add(request);
                    }
                },400);

            }else{
                // A null body or any result code other than "200" counts as failure.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showDialog("Change User Information", "Fail!", "OK", null,
                                null, null);
                    }
                },400);

            }
        }
    };
    /**
     * Covers transport or parse failures of the profile POST. It uses the same delayed "Fail!"
     * dialog as a non-200 reply.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            showProgressImeadiatly(false);
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDialog("Change User Information", "Fail!", "OK", null,
                            null, null);
                }
            },400);

        }
    };

    /**
     * Indexes into UnitUtil's unit-name arrays, which callAPI maps to server unit codes. initData
     * seeds weight and height from the stored units. Waist and hips change only when their pickers
     * report a value.
     */
    private int unitWeight = 0;
    private int unitHeight = 0;
    private int unitWaist = 0;
    private int unitHips = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent. The version label is set directly here.
        view = inflater.inflate(R.layout.fragment_setting, null);
        ((TextView)view.findViewById(R.id.fragment_setting_version_name)).setText("V.1.6.6");

        return view;
    }

    /**
     * Nothing is cached here. Each handler looks up its views with findViewById when it needs
     * them.
     */
    @Override
    protected void findView() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        screenName.setText(getString(R.string.action_settings));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // By onCreate the fragment is already attached, so getActivity() is available to
        // UserManager. Loading here means the cached objects exist before any view setup reads
        // them.
        getTotalUserInfo();
        super.onCreate(savedInstanceState);

    }

    /**
     * Called at creation and again after a successful measurement refresh, so the fields always
     * point at UserManager's latest objects.
     */
    private void getTotalUserInfo(){
        userInfo = UserManager.getInstance(getActivity()).getUserInfo();
        bodyInfo = UserManager.getInstance(getActivity()).getUserBodyInfo();
        userUnit = UserManager.getInstance(getActivity()).getUserUnit();
    }
    @Override
    protected void initAction() {
        ((SegmentedRadioGroup) view.findViewById(R.id.setting_segment)).setOnCheckedChangeListener(this);

        // The fragment is passed as the click listener, so every tap on these views goes through
        // onClick below.
        view.findViewById(R.id.setting_general_btn).setOnClickListener(this);
        view.findViewById(R.id.setting_userinfo_account_area).setOnClickListener(this);
        view.findViewById(R.id.setting_device_code_edit_btn).setOnClickListener(this);
        view.findViewById(R.id.setting_version).setOnClickListener(this);
        view.findViewById(R.id.setting_save_btn).setOnClickListener(this);
        view.findViewById(R.id.setting_unitary_transformation).setOnClickListener(this);
        view.findViewById(R.id.setting_data_resetting).setOnClickListener(this);
        view.findViewById(R.id.setting_stipulation).setOnClickListener(this);

        //Update UI information action
        view.findViewById(R.id.create_user_info_birth).setFocusable(false);
        view.findViewById(R.id.create_user_info_gender).setFocusable(false);
        view.findViewById(R.id.create_user_info_weight).setFocusable(false);
        view.findViewById(R.id.create_user_info_waist).setFocusable(false);
        view.findViewById(R.id.create_user_info_height).setFocusable(false);
        view.findViewById(R.id.create_user_info_hips).setFocusable(false);
        // These fields cannot take focus, so no keyboard opens for them. A tap reaches onClick
        // instead, which opens the matching picker.
        view.findViewById(R.id.create_user_info_birth).setOnClickListener(this);
        view.findViewById(R.id.create_user_info_gender).setOnClickListener(this);
        view.findViewById(R.id.create_user_info_weight).setOnClickListener(this);
        view.findViewById(R.id.create_user_info_waist).setOnClickListener(this);
        view.findViewById(R.id.create_user_info_height).setOnClickListener(this);
        view.findViewById(R.id.create_user_info_hips).setOnClickListener(this);
        view.findViewById(R.id.setting_user_profile_id).setOnClickListener(this);
        view.findViewById(R.id.setting_language).setOnClickListener(this);
        view.findViewById(R.id.setting_device_manager).setOnClickListener(this);
        ((CheckBox)view.findViewById(R.id.push_notification)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This listener is registered before the saved state is restored below. Restoring
                // therefore fires it once and writes the same value back.
                if(isChecked){
                    WelletApplication.getApplication().getSharedPreferencesHelper().setBoolean(PUSH_NOTIFY,true);
                }else{
                    WelletApplication.getApplication().getSharedPreferencesHelper().setBoolean(PUSH_NOTIFY,false);
                }
            }
        });
        ((CheckBox)view.findViewById(R.id.push_notification)).setChecked(WelletApplication.getApplication().getSharedPreferencesHelper().getBoolean(PUSH_NOTIFY,true));

    }
    /**
     * Records the picker's unit index for callAPI. The field shows the value in the picked unit,
     * while bodyInfo keeps the value converted to the default unit.
     */
    private UserInfoPicker.UserInfoPickerChange onUserInfoWeightPickerChangeListener = new UserInfoPicker.UserInfoPickerChange() {
        @Override
        public void onUserInfoPickerChange(int ones, int tens, int hundreds, int tenths, int selectedUnit) {
            unitWeight  = selectedUnit;
            // The digits are summed as integers before the string is built, so hundreds 1, tens 7,
            // ones 5 and tenths 3 give "175.3f", which parses to 175.3 in the unit at
            // index selectedUnit. The result is converted back to the default unit before it is
            // stored in bodyInfo.
            float value = Float.valueOf(hundreds*100 + tens*10+ ones+"."+tenths+"f");
            bodyInfo.userBody.user_weight =  UnitUtil.getInstant(getActivity()).convertUnitToDefault(UnitUtil.WEIGHT,value,selectedUnit);
            ((EditText)view.findViewById(R.id.create_user_info_weight)).setText(value+ " "+ UnitUtil.WEIGHT_UNIT[selectedUnit]);

        }
    };
    /**
     * Works like the weight listener. The label uses HEIGHT_UNIT[selectedUnit], and unitHeight
     * remembers the index for callAPI.
     */
    private UserInfoPicker.UserInfoPickerChange onUserInfoHeightPickerChangeListener = new UserInfoPicker.UserInfoPickerChange() {
        @Override
        public void onUserInfoPickerChange(int ones, int tens, int hundreds, int tenths, int selectedUnit) {
            unitHeight = selectedUnit;
            float value = Float.valueOf(hundreds*100 + tens*10+ ones+"."+tenths+"f");
            bodyInfo.userBody.user_height =  UnitUtil.getInstant(getActivity()).convertUnitToDefault(UnitUtil.HEIGHT,value,selectedUnit);
            ((EditText)view.findViewById(R.id.create_user_info_height)).setText(value + " "+ UnitUtil.HEIGHT_UNIT[selectedUnit]);
        }
    };
    /**
     * The picker's selectedUnit is ignored here; the unit comes from userUnit.waist. For example,
     * if userUnit.waist equals WAIST_INCH, unitWaist becomes 1 and callAPI later looks up
     * WAIST_UNIT[1].
     */
    private UserInfoPicker.UserInfoPickerChange onUserInfoWaistPickerChangeListener = new UserInfoPicker.UserInfoPickerChange() {
        @Override
        public void onUserInfoPickerChange(int ones, int tens, int hundreds, int tenths, int selectedUnit) {
            isUpdateWaist = true;
            int index = 0;
            if(userUnit.waist == UnitUtil.WAIST_INCH)
                index = 1;
            unitWaist = index;
            float value = Float.valueOf(hundreds*100 + tens*10+ ones+"."+tenths+"f");
            // The conversion is passed the stored unit code userUnit.waist, not the 0/1 index
            // computed above.
            bodyInfo.userBody.user_waist = UnitUtil.getInstant(getActivity()).convertUnitToDefault(UnitUtil.SIZE_WAIST,value,userUnit.waist);
            ((EditText)view.findViewById(R.id.create_user_info_waist)).setText(value + " "+ UnitUtil.getInstant(getActivity()).getUnitName(UnitUtil.SIZE_WAIST));
        }
    };
    /**
     * Mirrors the waist listener: it sets isUpdateHip and takes the unit from userUnit.hips rather
     * than from the picker.
     */
    private UserInfoPicker.UserInfoPickerChange onUserInfoHipsPickerChangeListener = new UserInfoPicker.UserInfoPickerChange() {
        @Override
        public void onUserInfoPickerChange(int ones, int tens, int hundreds, int tenths, int selectedUnit) {
            isUpdateHip = true;
            int index = 0;
            if(userUnit.hips == UnitUtil.HIPS_INCH)
                index = 1;
            unitHips = index;
            float value = Float.valueOf(hundreds*100 + tens*10+ ones+"."+tenths+"f");
            bodyInfo.userBody.user_hip =  UnitUtil.getInstant(getActivity()).convertUnitToDefault(UnitUtil.SIZE,value,userUnit.hips);
            ((EditText)view.findViewById(R.id.create_user_info_hips)).setText(value + " "+ UnitUtil.getInstant(getActivity()).getUnitName(UnitUtil.SIZE));
        }
    };

    /**
     * Cases that end in return never reach super.onClick. Cases that end in break fall through to
     * it: photo, language, device manager and the field pickers.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_user_profile_id:
                ChoosePhotoDialogFragment dialogPhoto = new ChoosePhotoDialogFragment();
                dialogPhoto.show(getFragmentManager(), getTransactionName());
                break;
            case R.id.setting_userinfo_account_area: {
                BaseFragment fragment = new ChangePasswordFragment();
                // Each sub-screen is given a level one deeper than this fragment before it is
                // shown.
                fragment.setFragmentLevel(fragmentLevel + 1);
                setFragment(getActivity(), fragment);
                return;
            }
            case R.id.setting_save_btn: {
                callAPI();
                return;
            }
            case R.id.setting_device_code_edit_btn: {
                BaseFragment fragment = new EditDeviceCodeFragment();
                fragment.setFragmentLevel(fragmentLevel + 1);
                setFragment(getActivity(), fragment);
                return;
            }
            case R.id.setting_version: {
                BaseFragment fragment = new VersionFragment();
                fragment.setFragmentLevel(fragmentLevel + 1);
                setFragment(getActivity(), fragment);
                return;
            }

            case R.id.setting_language: {
                BaseFragment fragment = new LanguageFragment();
                fragment.setFragmentLevel(fragmentLevel + 1);
                setFragment(getActivity(), fragment);
                break;
            }
            case R.id.setting_unitary_transformation: {
                BaseFragment fragment = new UnitaryTransformationFragment();
                fragment.setFragmentLevel(fragmentLevel + 1);
                setFragment(getActivity(), fragment);
                return;
            }
            case R.id.setting_device_manager: {
                BaseFragment fragment = new DeviceManagementFragment();
                fragment.setFragmentLevel(fragmentLevel + 1);
                setFragment(getActivity(), fragment);
                break;
            }
            case R.id.setting_data_resetting: {
                BaseFragment fragment = new DataResettingFragment();
                fragment.setFragmentLevel(fragmentLevel + 1);
                setFragment(getActivity(), fragment);
                return;
            }
            case R.id.setting_stipulation: {
                BaseFragment fragment = new StipulationFragment();
                fragment.setFragmentLevel(fragmentLevel + 1);
                setFragment(getActivity(), fragment);
                return;
            }


            case R.id.create_user_info_birth:
                // Birthdays are stored as yyyyMMdd strings. Calendar.MONTH is zero-based, which is
                // the same base onDateSet receives, so the picker opens on the stored date. If
                // parsing fails, the exception is swallowed and no picker opens.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
                try {
                    Date date = sdf.parse(userInfo.results.user_birthday);
                    Calendar cal = (Calendar) Calendar.getInstance().clone();
                    cal.setTime(date);

                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH);
                    int day = cal.get(Calendar.DATE);
                    DatePickerFragment mDatePicker;
                    mDatePicker = new DatePickerFragment(year, month, day);
                    mDatePicker.setOnDateSetListener(this);
                    mDatePicker.show(getFragmentManager(), "ProgressDialogTag");
                } catch (ParseException e) {
                }
                break;
            case R.id.create_user_info_gender:
                // The choice comes back through onItemsChoose. Only the labels "Male" and "Female"
                // are offered.
                ChooseItemsDialogFragment dialog = new ChooseItemsDialogFragment("Gender", new String[]{"Male", "Female"});
                dialog.setOnItemsChooseListener(this);
                dialog.show(getFragmentManager(), "SettingGender");
                break;

            case R.id.create_user_info_weight:
                UserInfoPicker chooseDialog = new UserInfoPicker(0, 9, 0, 9, new String[]{"kg", "lb"}, UnitUtil.WEIGHT);
                chooseDialog.setOnUserInfoPickerChangeListener(onUserInfoWeightPickerChangeListener);
                // The stored default-unit weight is converted to the user's unit, rounded to one
                // decimal, and split into whole and tenths parts. For example, 72.46 rounds to
                // 72.5, and setCurrentValue receives 72 and (int)(725.0) % 10 = 5.
                float weight = UnitUtil.getInstant(getActivity()).convertUnit(UnitUtil.WEIGHT, bodyInfo.userBody.user_weight);
                weight = UnitUtil.round(weight, 1);
                chooseDialog.setCurrentValue((int) weight , (int) (weight * 10)%10, userUnit.weight);
                chooseDialog.show(getFragmentManager(), "ProgressDialogTag");
                break;
            case R.id.create_user_info_height:
                UserInfoPicker chooseDialogHeight = new UserInfoPicker(0, 9, 0, 9, new String[]{"cm", "ft", "inch"}, UnitUtil.HEIGHT);
                chooseDialogHeight.setOnUserInfoPickerChangeListener(onUserInfoHeightPickerChangeListener);
                // Same split as weight: round to one decimal, then pass the integer part and the
                // tenths digit.
                float height = UnitUtil.getInstant(getActivity()).convertUnit(UnitUtil.HEIGHT, bodyInfo.userBody.user_height);
                height = UnitUtil.round(height, 1);
                chooseDialogHeight.setCurrentValue((int) height, (int) (height*10)%10, userUnit.height);
                chooseDialogHeight.show(getFragmentManager(), "ProgressDialogTag");
                break;
            case R.id.create_user_info_waist:
                // No unit names are passed for waist or hips. The listeners take the unit from
                // userUnit instead of from the picker.
                UserInfoPicker chooseDialogWaist = new UserInfoPicker(0, 9, 0, 9, null, UnitUtil.SIZE_WAIST);
                chooseDialogWaist.setOnUserInfoPickerChangeListener(onUserInfoWaistPickerChangeListener);
                float waist = UnitUtil.getInstant(getActivity()).convertUnit(UnitUtil.SIZE_WAIST, bodyInfo.userBody.user_waist);
                waist = UnitUtil.round(waist, 1);
                chooseDialogWaist.setCurrentValue((int) waist, (int) (waist*10)%10, userUnit.waist);
                chooseDialogWaist.show(getFragmentManager(), "ProgressDialogTag");
                break;
            case R.id.create_user_info_hips:
                UserInfoPicker chooseDialogHip = new UserInfoPicker(0, 9, 0, 9, null, UnitUtil.SIZE);
                chooseDialogHip.setOnUserInfoPickerChangeListener(onUserInfoHipsPickerChangeListener);
                float hip = UnitUtil.getInstant(getActivity()).convertUnit(UnitUtil.SIZE, bodyInfo.userBody.user_hip);
                hip = UnitUtil.round(hip, 1);
                chooseDialogHip.setCurrentValue((int) hip, (int)( hip * 10) % 10 , userUnit.hips);
                chooseDialogHip.show(getFragmentManager(), "ProgressDialogTag");
                break;
        }
        super.onClick(v);
    }
    //CALL API
    /*
     * API update height, weight, unit range seq
     * */
    private void callAPI() {
        // user_seq is a String here because the inner listener reuses it as the POST's user id. It
        // falls back to 1 when unset.
        String user_seq = WelletApplication.getApplication()
                .getSharedPreferencesHelper().getLong("USER_SEQ", 1) + "";
        String url = ServerConfig.API_REG_UNIT;
        String unit_height = "";
        // Height codes are 0 for cm, 1 for ft and 2 for anything else. unitHeight holds the stored
        // unit until the height picker listener changes it.
        if ("cm".equals(UnitUtil.HEIGHT_UNIT[unitHeight])) {
            unit_height = "0";
        } else if ("ft".equals(UnitUtil.HEIGHT_UNIT[unitHeight])) {
            unit_height = "1";
        } else {
            unit_height = "2";
        }
        String unit_weight = "";
        // Weight codes are 0 for kg and 1 for anything else. unitWeight holds the stored unit
        // until the weight picker listener changes it.
        if ("kg".equals(UnitUtil.WEIGHT_UNIT[unitWeight])) {
            unit_weight = "0";
        } else {
            unit_weight = "1";
        }

        // If the waist picker was used, "cm" gives "0" and anything else gives "2". Otherwise the
        // stored code is sent unchanged. For example, isUpdateWaist true with unitWaist 1 sends
        // "2" unless WAIST_UNIT[1] is "cm".
        String unit_waist = "";
        if (isUpdateWaist) {
            if ("cm".equals(UnitUtil.WAIST_UNIT[unitWaist])) {
                unit_waist = "0";
            } else {
                unit_waist = "2";
            }
        }else {
            unit_waist = userUnit.waist+"";
        }

        // Same rule as waist, using the hips flag, index and stored code.
        String unit_hips = "";
        if (isUpdateHip) {
            if ("cm".equals(UnitUtil.HIPS_UNIT[unitHips])) {
                unit_hips = "0";
            } else {
                unit_hips = "2";
            }
        }else {
            unit_hips = userUnit.hips +"";
        }
        // Arguments fill the unit URL in this order: user, height, weight, temperature, waist and
        // hips. Temperature always comes straight from the stored unit set, because this screen
        // never edits it.
        url = String.format(url, user_seq, unit_height, unit_weight, userUnit.temperature, unit_waist, unit_hips);
        // The profile POST below goes out only after this GET returns a "200" result. Any other
        // reply or error shows the network error dialog instead.
        SimpleJSONRequest<CommonEntity> request = new SimpleJSONRequest<CommonEntity>(Request.Method.GET, url, CommonEntity.class,
                null, new Response.Listener<CommonEntity>() {
            @Override
            public void onResponse(CommonEntity response) {
                showProgressImeadiatly(false);
                if (response != null && "200".equals(response.result_code)) {
                    //If successful update local object (userUnit)
                    updateUserUnit();
                    String url = ServerConfig.API_UPDATE_INFO;
                    String userId = user_seq;
                    // An empty name field falls back to the stored name. The value is then
                    // URL-encoded as UTF-8 (spaces become '+'), and an encoding failure sends an
                    // empty string.
                    String userName = ((EditText) view.findViewById(R.id.create_user_info_name)).getText().toString();
                    if (userName.equals("")) {
                        userName = userInfo.results.user_name;
                    }
                    String user_name = "";
                    try {
                        user_name = URLEncoder.encode(userName, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        user_name = "";
                    }

                    String user_nickname = ((EditText) view.findViewById(R.id.create_user_info_nick_name)).getText().toString();
                    if (user_nickname.equals("")) {
                        user_nickname = userInfo.results.user_nickname;
                    }
                    String nick_name = "";
                    try {
                        nick_name = URLEncoder.encode(user_nickname, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        nick_name = "";
                    }

                    // Gender is read from the field's text rather than from userInfo. "Female"
                    // maps to "f", and anything else, including an empty field, maps to "m".
                    String gender = ((EditText) view.findViewById(R.id.create_user_info_gender)).getText().toString();
                    if ("Female".equals(gender)) {
                        gender = "f";
                    } else {
                        gender = "m";
                    }

                    // The birthday and picture URL come from userInfo, which onDateSet and
                    // UploadTask update. A picked date or uploaded photo therefore reaches the
                    // server only when the user saves.
                    String birthday = userInfo.results.user_birthday;
                    String profile_img = userInfo.results.user_picture_url;
                    // These values are already in default units, because the picker listeners
                    // converted them before storing.
                    String height = bodyInfo.userBody.user_height + "";
                    String weight = bodyInfo.userBody.user_weight + "";
                    String waist = bodyInfo.userBody.user_waist + "";
                    String hip = bodyInfo.userBody.user_hip + "";
                    String langId = "" + LanguageFragment.getLanguageId(WelletApplication.getApplication().getLocale());
                    // All eleven profile fields are placed in the URL. The request body is null.
                    url = String.format(url, userId, user_name, gender, birthday, profile_img, nick_name, height, weight, waist, hip, langId);
                    SimpleJSONRequest<CommonEntity> request = new SimpleJSONRequest<CommonEntity>(Request.Method.POST, url,
                            CommonEntity.class, null,
                            listener, errorListener);
                    WelletApplication.getApplication().getRequestQueue().add(request);
                    // The progress indicator reappears for the POST. The listener or errorListener
                    // hides it again.
                    showProgressImeadiatly(true);

                } else {
                    showNetworkErroDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgressImeadiatly(false);
                showNetworkErroDialog();
            }
        });
        WelletApplication.getApplication().getRequestQueue().add(request);
        // Shown after queueing. Both callbacks above hide it before doing anything else.
        showProgressImeadiatly(true);
    }

    /**
     * Fetches the server's unit set and stores it in UserManager on a "200" result. The userUnit
     * field is not changed here; it is re-read when getTotalUserInfo runs after the measurement
     * fetch. The user sequence falls back to 0 here.
     */
    private void updateUserUnit() {
        long user_seq = WelletApplication.getApplication()
                .getSharedPreferencesHelper().getLong("USER_SEQ", 0);
        SimpleJSONRequest<UnitEntity> request = new SimpleJSONRequest<UnitEntity>(Request.Method.GET,
                ServerConfig.API_GET_UNIT + user_seq, UnitEntity.class, null, new Response.Listener<UnitEntity>() {
            @Override
            public void onResponse(UnitEntity response) {
                if (response != null && "200".equals(response.result_code)) {
                    UserManager.getInstance(getActivity()).setUserUnit(response.unitSet);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgressImeadiatly(false);
                showNetworkErroDialog();
            }
        });
        WelletApplication.getApplication().getRequestQueue().add(request);
    }

    @Override
    protected void initData() {

        // initData is split into three try blocks so that an exception in one group, such as a
        // missing field, does not stop the others from filling. Exceptions are swallowed.
        try {
            ((TextView)view.findViewById(R.id.setting_user_email)).setText(userInfo.results.user_email);
            ((EditText)view.findViewById(R.id.create_user_info_name)).setText(userInfo.results.user_name);
            ((EditText)view.findViewById(R.id.create_user_info_nick_name)).setText(userInfo.results.user_nickname);
            // Converts the stored yyyyMMdd birthday into the application's display format.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
            (((EditText)view.findViewById(R.id.create_user_info_birth))).setText(WelletApplication.getApplication().getSdf().format(sdf.parse(userInfo.results.user_birthday)));

            // Only "f" shows as Female. Any other value shows as Male.
            String gender = userInfo.results.user_gender.equals("f")?"Female":"Male";
            (((EditText)view.findViewById(R.id.create_user_info_gender))).setText(gender);
        } catch (Exception e) {
        }
        // Stored default-unit values are converted to the user's units for display. If any line in
        // this block throws, the two index assignments at its end are skipped, and unitWeight and
        // unitHeight keep their prior values, which start at 0.
        try {
            ((EditText)view.findViewById(R.id.create_user_info_weight)).setText(UnitUtil.getInstant(getActivity()).convertUnitStr(UnitUtil.WEIGHT,bodyInfo.userBody.user_weight) +" "+ UnitUtil.getInstant(getActivity()).getUnitName(UnitUtil.WEIGHT));
            ((EditText)view.findViewById(R.id.create_user_info_height)).setText(UnitUtil.getInstant(getActivity()).convertUnitStr(UnitUtil.HEIGHT,bodyInfo.userBody.user_height)+" "+ UnitUtil.getInstant(getActivity()).getUnitName(UnitUtil.HEIGHT));
            ((EditText)view.findViewById(R.id.create_user_info_waist)).setText(UnitUtil.getInstant(getActivity()).convertUnitStr(UnitUtil.SIZE_WAIST,bodyInfo.userBody.user_waist)+" "+ UnitUtil.getInstant(getActivity()).getUnitName(UnitUtil.SIZE_WAIST));
            ((EditText)view.findViewById(R.id.create_user_info_hips)).setText(UnitUtil.getInstant(getActivity()).convertUnitStr(UnitUtil.SIZE,bodyInfo.userBody.user_hip)+" "+ UnitUtil.getInstant(getActivity()).getUnitName(UnitUtil.SIZE));
            // Weight and height units start as the stored ones, so a save keeps them.
            unitWeight = userUnit.weight;
            unitHeight = userUnit.height;

        } catch (Exception e) {
        }

        try {
            // Shows the nickname in the header when user info exists. The date label shows today's
            // date as yyyy.MM.dd.
            if (userInfo != null)
                userName.setText(userInfo.results.user_nickname);
            ((TextView) view.findViewById(R.id.setting_date_id)).setText(DateFormat.format("yyyy.MM.dd", GregorianCalendar.getInstance()));
            String profileLink = userInfo.results.user_picture_url;
            // The profile image is loaded only when a picture URL is stored.
            if (profileLink != null) {
                WelletApplication.getApplication().displayImage(profileLink, (RoundedImageView) view.findViewById(R.id.setting_user_profile_id));
            }

            // Falls back to an empty label when no device code has been saved.
            String device_code = WelletApplication.getApplication().getSharedPreferencesHelper().getString("USER_DEVICE_CODE", "");
            ((TextView) view.findViewById(R.id.setting_device_code)).setText(device_code);

        } catch (Exception e) {
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.setting_userinfo_btn:
                view.findViewById(R.id.setting_userinfo_panel).setVisibility(View.VISIBLE);
                view.findViewById(R.id.setting_device_panel).setVisibility(View.GONE);
                view.findViewById(R.id.setting_general_panel).setVisibility(View.GONE);

                break;
            case R.id.setting_device_btn:
                view.findViewById(R.id.setting_userinfo_panel).setVisibility(View.GONE);
                view.findViewById(R.id.setting_device_panel).setVisibility(View.VISIBLE);
                view.findViewById(R.id.setting_general_panel).setVisibility(View.GONE);
                break;
            case R.id.setting_general_btn:
                view.findViewById(R.id.setting_userinfo_panel).setVisibility(View.GONE);
                view.findViewById(R.id.setting_device_panel).setVisibility(View.GONE);
                view.findViewById(R.id.setting_general_panel).setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, so 1 is added. Month and day are padded to two digits; for
        // example, 1990 with month 2 and day 5 becomes "19900305".
        String month = "" + (monthOfYear + 1);
        String day;
        if (month.length() == 1) {
            month = "0" + month;
        }
        if (dayOfMonth > 9) {
            day = dayOfMonth + "";
        } else {
            day = "0" + dayOfMonth;
        }
        // Written straight into userInfo, so callAPI sends the new birthday on the next save.
        userInfo.results.user_birthday = year + month + day;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        try {
            (((EditText) (this.view.findViewById(R.id.create_user_info_birth)))).setText(WelletApplication.getApplication().getSdf().format(sdf.parse(userInfo.results.user_birthday)));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemsChoose(int which, String item) {
        // "Female" maps to "f" and any other item to "m". callAPI reads the field text set below,
        // not this value.
        String gender = item.equals("Female") ? "f" : "m";
        userInfo.results.user_gender = gender;
        ((EditText) view.findViewById(R.id.create_user_info_gender)).setText(item);
    }

    //Avatar
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. A request code other than the two known ones leaves the URI
        // null before the path lookup.
        if (resultCode == Activity.RESULT_OK) {
            Uri selectedImageUri = null;
            if (requestCode == CHOOSE_PHOTO_REQUEST_CODE) {
                selectedImageUri = data.getData();
            } else if (requestCode == TAKE_PHOTO_REQUEST_CODE) {
                selectedImageUri = WelletApplication.getApplication().getFileUri();
            }

            // A null path means no upload starts, and the progress indicator is cleared.
            selectedImagePath = UploadImageHelper.getPath(getActivity(), selectedImageUri);
            if (selectedImagePath != null) {
                File file = new File(selectedImagePath);
                // The file returned by rotateBitmap is what gets uploaded, and doInBackground
                // deletes it after the attempt whether or not it succeeded, unless it is the
                // user's own file (rotateBitmap returns that when it fails).
                File tmpFile = CreateUserFragmentStep2.rotateBitmap(file, getActivity());
                UploadTask task = new UploadTask(tmpFile);
                task.execute();
            }else {
                showProgressImeadiatly(false);
            }
        }
    }


    /**
     * Uploads one image file as a multipart POST off the UI thread. onPreExecute shows progress,
     * doInBackground returns either the response body or an "Error" string, and onPostExecute
     * parses that result on the UI thread.
     */
    class UploadTask extends AsyncTask<Void, Void, String> {
        private File file;

        public UploadTask(File file) {
            this.file = file;
        }

        @Override
        protected void onPreExecute() {
            showProgressImeadiatly(true);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // A new HTTP/1.1 client is created for each upload and shut down after the attempt.
            HttpParams httpParams = new BasicHttpParams();
            httpParams.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
            HttpClient httpclient = new DefaultHttpClient(httpParams);
            String responeString;
            try {
                HttpPost httppost = new HttpPost(ServerConfig.API_UPLOAD);
                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                // The file goes in a part named "imgName" with the file name "profile.jpg".
                // URL-encoding leaves that name unchanged because it is plain ASCII.
                multipartEntityBuilder.addPart("imgName", new FileBody(file, ContentType.create("multipart/form-data"), URLEncoder.encode("profile.jpg", "UTF-8")));
                HttpEntity httpEntity = multipartEntityBuilder.build();
                httppost.setEntity(httpEntity);
                // The handler reads the response into a string, which getResponseString then
                // returns.
                CreateUserFragmentStep2.PhotoUploadResponseHandler handler = new CreateUserFragmentStep2.PhotoUploadResponseHandler();
                httpclient.execute(httppost, handler);
                responeString = handler.getResponseString();
            } catch (Exception e) {
                // Any failure becomes a string starting with "Error ", which onPostExecute checks
                // for.
                responeString = "Error " + e.getLocalizedMessage();
            }
            httpclient.getConnectionManager().shutdown();
            if (file != null && file.exists() && !file.equals(new File(selectedImagePath)))
                file.delete();
            return responeString;
        }

        @Override
        protected void onPostExecute(String result) {
            LogUtil.d("Tester", result);
            showProgressImeadiatly(false);
            // Any result containing "Error", including a server body that mentions it, is treated
            // as a failed upload.
            if (result.contains("Error")) {
                showDialog("Upload Profile Photo","Have fail!","OK",null,null,null);
            } else {
                try {
                    // A null or malformed JSON result throws inside this try and ends in the
                    // catch's failure dialog.
                    final UploaPhotoEntity response = new Gson().fromJson(result, UploaPhotoEntity.class);
                    if ("200".equals(response.result_code)) {
                        // The new URL is stored in userInfo so that the next save sends it. The
                        // image view is refreshed after a 1000 ms delay.
                        userInfo.results.user_picture_url = response.image_url;
                        Handler hanler = new Handler();
                        hanler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                WelletApplication.getApplication().displayImage(response.image_url, ((RoundedImageView) view.findViewById(R.id.setting_user_profile_id)));
                            }
                        }, 1000);
                    } else {
                        showDialog("Upload Profile Photo","Have fail!","OK",null,null,null);
                    }
                } catch (Exception e) {
                    showDialog("Upload Profile Photo","Have fail!","OK",null,null,null);
                }
            }
            super.onPostExecute(result);
        }
    }
}
