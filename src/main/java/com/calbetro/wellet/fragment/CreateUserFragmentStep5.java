/*
 * Shows a read-only summary of the new-user details carried in the fragment arguments and, when
 * the next button is pressed, sends them to the registration API as a POST with every parameter in
 * the query string. initData fills disabled EditTexts from the argument keys, and registNewUser
 * reads the same keys again. It maps unit names to numeric codes, converts each measurement to the
 * default unit through UnitUtil, and queues the request on the application's Volley queue. The
 * response listener hides the progress indicator and shows a dialog chosen by result_code.
 * encodeParam is shared with DeviceManagementFragment.
 */
package com.calbetro.wellet.fragment;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.CommonEntity;
import com.calbetro.wellet.utils.UnitUtil;
import com.calbetro.wellet.views.RoundedImageView;
import com.calbetro.welletbluetooth.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CreateUserFragmentStep5 extends BaseFragment {
    /**
     * The code checks result_code as a string: "200" means success, "101" gets its own notice, and
     * any other code, including a missing one, falls through to the generic error dialog.
     */
    private Response.Listener<CommonEntity> listenerRegist = new Response.Listener<CommonEntity>() {
        @Override
        public void onResponse(CommonEntity result) {
            showProgressImeadiatly(false);
            // This check comes after the progress indicator is hidden because a response can
            // arrive after the fragment has left its activity, and getString and showDialog below
            // need it attached.
            if (getActivity() == null || !isAdded())
                return;

            if ("200".equals(result.result_code)) {
                showDialog("Complete", getString(R.string.create_success_title), "OK", null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With flag 0, popBackStack removes only the entries above the one named
                        // "Level 1" and keeps that entry, so the user lands back on the screen
                        // that began the creation flow.
                        getFragmentManager().popBackStack("Level 1", 0);
                    }
                }, null);
            } else if ("101".equals(result.result_code)) {
                showDialog("Create New User", getString(R.string.create_mail_notice_1_title), "OK", null, null, null);
            } else {
                showDialog("Create New User", "API have error!", "OK", null, null, null);
            }
        }
    };
    /**
     * A failed request, such as a timeout or a non-2xx status, goes here instead of to
     * listenerRegist, so result_code is never read on this path.
     */
    private Response.ErrorListener errorListenerRegist = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            showProgressImeadiatly(false);
            showNetworkErroDialog();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_create_user_step5, null);
        return view;
    }

    @Override
    protected void findView() {
        super.findView();
        screenName.setText("Create");
        menuBtn.setBackgroundResource(R.drawable.common_ico_back);
        ((View)optionBtn.getParent()).setVisibility(View.INVISIBLE);
        ((View)userName.getParent()).setVisibility(View.INVISIBLE);

        // The step-5 fields only display values gathered on earlier steps, so they are disabled to
        // keep them from being edited here.
        view.findViewById(R.id.create_user_info_name).setEnabled(false);
        view.findViewById(R.id.create_user_info_nick_name).setEnabled(false);
        view.findViewById(R.id.create_user_info_birth).setEnabled(false);
        view.findViewById(R.id.create_user_info_gender).setEnabled(false);
        view.findViewById(R.id.create_user_info_weight).setEnabled(false);
        view.findViewById(R.id.create_user_info_waist).setEnabled(false);
        view.findViewById(R.id.create_user_info_height).setEnabled(false);
        view.findViewById(R.id.create_user_info_hips).setEnabled(false);
    }

    @Override
    protected void initData() {
        super.initData();

        ((EditText)view.findViewById(R.id.create_user_info_name)).setText(getArguments().getString("CREATE_NAME"));
        ((EditText)view.findViewById(R.id.create_user_info_nick_name)).setText(getArguments().getString("CREATE_NICKNAME"));
        // The month argument is zero-based, so one is added for display; year 1990, month 0 and
        // date 5 show as "1990/1/5".
        String birth = getArguments().getInt("CREATE_BIRTH_YEAR") + "/" + (getArguments().getInt("CREATE_BIRTH_MONTH") + 1) + "/" + getArguments().getInt("CREATE_BIRTH_DATE");
        ((EditText)view.findViewById(R.id.create_user_info_birth)).setText(birth);
        ((EditText)view.findViewById(R.id.create_user_info_gender)).setText(getArguments().getString("CREATE_GENDER", "male"));
        ((EditText)view.findViewById(R.id.create_user_info_weight)).setText(getArguments().getFloat("CREATE_WEIGHT") + " " + getArguments().getString("CREATE_WEIGHT_UNIT", "kg"));
        ((EditText)view.findViewById(R.id.create_user_info_waist)).setText(getArguments().getFloat("CREATE_WAIST") + " " + getArguments().getString("CREATE_WAIST_UNIT", "cm"));
        ((EditText)view.findViewById(R.id.create_user_info_height)).setText(getArguments().getFloat("CREATE_HEIGHT") + " " + getArguments().getString("CREATE_HEIGHT_UNIT", "cm"));
        ((EditText)view.findViewById(R.id.create_user_info_hips)).setText(getArguments().getFloat("CREATE_HIPS") + " " + getArguments().getString("CREATE_HIPS_UNIT", "cm"));

        // The image is requested only when a photo link was passed; otherwise the layout's default
        // image stays.
        String profileLink = getArguments().getString("CREATE_PHOTO_LINK", null);
        if (profileLink != null) {
            WelletApplication.getApplication().displayImage(
                    profileLink,
                    (RoundedImageView) view.findViewById(R.id.create_step5_profile_image));
        }

    }

    @Override
    protected void initAction() {
        super.initAction();
        view.findViewById(R.id.create_step5_next_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The back click is matched against menuBtn's parent view, not menuBtn itself.
        if (v == menuBtn.getParent()) {
            FragmentManager fm = getFragmentManager();
            fm.popBackStack();
        } else if( v.getId() == R.id.create_step5_next_btn){
            registNewUser();
        }else {
            super.onClick(v);
        }
    }

    /**
     * The URL is assembled in a fixed order: account fields, then profile fields, then unit codes,
     * and finally measurements converted with those same unit codes.
     */
    private void registNewUser() {
        // build url path
        String url = ServerConfig.API_REGIST_USER;

        // add parameter
        url += "?email=" + encodeParam(getArguments().getString("CREATE_USER_NAME"));
        url += "&password=" + encodeParam(getArguments().getString("CREATE_PASSWORD"));
        String rawName = getArguments().getString("CREATE_NAME");
        String name = "";
        // UTF-8 is a charset every Java platform must support, so this catch is not expected to
        // run; if it did, name would stay empty.
        try {
            name = URLEncoder.encode(rawName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        url += "&name=" + name;

        String gender;
        // Any gender value other than "male" is sent as "f".
        if ("male".equals(getArguments().getString("CREATE_GENDER", "male"))) {
            gender = "m";
        } else {
            gender = "f";
        }
        url += "&gender=" + gender;

        String month;
        // The birthday is sent as yyyyMMdd with zero padding; year 1990, month index 2 and date 7
        // give "19900307".
        if (getArguments().getInt("CREATE_BIRTH_MONTH") + 1 < 10) {
            month = "0"  +  (getArguments().getInt("CREATE_BIRTH_MONTH") + 1);
        } else {
            month = "" + (getArguments().getInt("CREATE_BIRTH_MONTH") + 1);
        }

        String day;
        if (getArguments().getInt("CREATE_BIRTH_DATE") < 10) {
            day = "0" + getArguments().getInt("CREATE_BIRTH_DATE");
        } else {
            day = "" + getArguments().getInt("CREATE_BIRTH_DATE");
        }

        String birth = getArguments().getInt("CREATE_BIRTH_YEAR") + month + day;
        url += "&birthday=" + birth;

        // encodeParam turns a missing photo link into the text "null" instead of dropping the
        // parameter.
        url += "&picture_url=" + encodeParam(getArguments().getString("CREATE_PHOTO_LINK", null));

        String rawNickname = getArguments().getString("CREATE_NICKNAME");
        String nickname = "";
        try {
            nickname = URLEncoder.encode(rawNickname, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        url += "&nickname=" + nickname;

        String rawDeviceCode = getArguments().getString("CREATE_DEVICE_CODE");
        String device_code = "";
        try {
            device_code = URLEncoder.encode(rawDeviceCode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        url += "&device_code=" + device_code;

        // corp_code and language are fixed values that do not come from the arguments.
        url += "&corp_code=" + "IMH00001";

        String unit;
        // Height unit codes are cm→0, ft→1 and anything else→2. Weight uses kg→0 and otherwise 1,
        // while waist and hips use cm→0 and otherwise 2.
        if ("cm".equals(getArguments().getString("CREATE_HEIGHT_UNIT", "cm"))) {
            unit = "0";
        } else if ("ft".equals(getArguments().getString("CREATE_HEIGHT_UNIT", "cm"))) {
            unit = "1";
        } else {
            unit = "2";
        }
        url += "&unit_height=" + unit;
        // The code string is parsed back to an int so the same code can be given to
        // convertUnitToDefault below.
        int unitHeight = Integer.valueOf(unit);

        if ("kg".equals(getArguments().getString("CREATE_WEIGHT_UNIT", "kg"))) {
            unit = "0";
        } else {
            unit = "1";
        }
        url += "&unit_weight=" + unit;
        int unitWeight = Integer.valueOf(unit);

        if ("cm".equals(getArguments().getString("CREATE_WAIST_UNIT", "cm"))) {
            unit = "0";
        } else {
            unit = "2";
        }
        url += "&unit_waist=" + unit;
        int unitWaist = Integer.valueOf(unit);

        if ("cm".equals(getArguments().getString("CREATE_HIPS_UNIT", "cm"))) {
            unit = "0";
        } else {
            unit = "2";
        }
        url += "&unit_hips=" + unit;
        int unitHips = Integer.valueOf(unit);

        url += "&language=" + "1";

        // Each measurement is converted from its entered unit code to the default unit. The result
        // is appended using its string form.
        url += "&body_height=" + UnitUtil.getInstant(getActivity()).convertUnitToDefault(UnitUtil.HEIGHT, getArguments().getFloat("CREATE_HEIGHT"), unitHeight);
        url += "&body_weight=" + UnitUtil.getInstant(getActivity()).convertUnitToDefault(UnitUtil.WEIGHT, getArguments().getFloat("CREATE_WEIGHT"), unitWeight);
        url += "&body_waist=" + UnitUtil.getInstant(getActivity()).convertUnitToDefault(UnitUtil.SIZE_WAIST, getArguments().getFloat("CREATE_WAIST"), unitWaist);
        url += "&body_hip=" + UnitUtil.getInstant(getActivity()).convertUnitToDefault(UnitUtil.SIZE, getArguments().getFloat("CREATE_HIPS"), unitHips);

        SimpleJSONRequest<CommonEntity> request = new  SimpleJSONRequest<CommonEntity>(
                Request.Method.POST,
                url,
                CommonEntity.class,
                null,
                listenerRegist,
                errorListenerRegist);
        // The progress indicator is shown after the request is queued, and both listeners hide it
        // again.
        WelletApplication.getApplication().getRequestQueue().add(request);
        showProgressImeadiatly(true);
    }

    /**
     * String.valueOf makes a null value into "null" before encoding. Spaces become "+" and
     * reserved characters are percent-escaped, so "a b@x" becomes "a+b%40x".
     */
    static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
