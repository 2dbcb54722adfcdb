/*
 * Asks the server to email a temporary password to an address the user types. The submit button
 * has two modes, chosen by its label. Before a successful reply it validates the address and sends
 * the request. After a "200" reply the input area is swapped for the result area and the label
 * becomes "OK", so the next press pops the back stack. A "501" reply reveals the inform text and
 * keeps the input area. Other codes and network errors show the network error dialog.
 */
package com.calbetro.wellet.fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.CommonEntity;
import com.calbetro.welletbluetooth.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ForgotPasswordFragment extends BaseFragment {
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_forgot_password, null);
        return view;
    }

    protected void findView() {
        super.findView();
        screenName.setText("Forgotten");
        menuBtn.setBackgroundResource(R.drawable.common_ico_back);
        ((View) optionBtn.getParent()).setVisibility(View.INVISIBLE);
        ((View) userName.getParent()).setVisibility(View.INVISIBLE);
    }

    protected void initAction() {
        super.initAction();
        // The submit button routes to this fragment's onClick, which tells it apart from the back
        // arrow.
        view.findViewById(R.id.forgot_pw_submit_btn).setOnClickListener(this);
    }

    public void onClick(View v) {
        // The back arrow is matched through its parent view, and pressing it pops this screen.
        if (v == menuBtn.getParent()) {
            FragmentManager fm = getFragmentManager();
            fm.popBackStack();
        } else if (v.getId() == R.id.forgot_pw_submit_btn) {
            // The button's label is the only state: any text but "OK" means no successful request
            // has happened yet.
            if (!"OK".equals(((Button) view.findViewById(R.id.forgot_pw_submit_btn)).getText().toString())) {
                String email = ((EditText) view.findViewById(R.id.reset_password_by_mail)).getText().toString().replace(" ", "");
                if ("".equals(email)) {
                    showDialog("Email", "Please input email.", "OK", null, null, null);
                    return;
                }
                // If encoding throws, the raw address is sent instead.
                String encodedEmail = email;
                try {
                    encodedEmail = URLEncoder.encode(email, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                SimpleJSONRequest<CommonEntity> request = new SimpleJSONRequest<CommonEntity>(Method.GET,
                        String.format(ServerConfig.API_REQUEST_TEMP_PASSWORD_BY_MAIL, encodedEmail), CommonEntity.class, null,
                        new Response.Listener<CommonEntity>() {
                            @Override
                            public void onResponse(CommonEntity response) {
                                showProgressImeadiatly(false);
                                if (getActivity() == null || !isAdded()) {
                                    return;
                                }
                                if ("200".equals(response.result_code)) {
                                    // On success the input area is replaced by the result area,
                                    // and the "OK" label switches the button to its closing mode.
                                    view.findViewById(R.id.forgot_pw_input_area).setVisibility(View.GONE);
                                    view.findViewById(R.id.forgot_pw_result_area).setVisibility(View.VISIBLE);

                                    ((Button) view.findViewById(R.id.forgot_pw_submit_btn)).setText("OK");
                                } else if ("501".equals(response.result_code)) {
                                    // 501 only reveals the inform text; the button keeps its
                                    // label, so another submit is possible.
                                    view.findViewById(R.id.reset_password_inform).setVisibility(View.VISIBLE);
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
                // Hides the inform text from an earlier 501 before the new request goes out.
                view.findViewById(R.id.reset_password_inform).setVisibility(View.GONE);
                showProgressImeadiatly(true);
            } else if ("OK".equals(((Button) view.findViewById(R.id.forgot_pw_submit_btn)).getText().toString())) {
                // Second press after success: the button now just closes the screen.
                FragmentManager fm = getFragmentManager();
                fm.popBackStack();
            }
        } else {
            // Any other click falls through to BaseFragment's handling.
            super.onClick(v);
        }
    }

}
