/*
 * Runs the login screen. It checks that email and password are filled in, sends a login request
 * and, on a 200 result, stores the device code and user sequence in shared preferences.
 * handleLoginSuccessful then saves the auto-login choice and fetches the user's units. When those
 * arrive it stores them in UserManager, opens the main activity and starts a body info request.
 * The progress dialog created in onClick is shared by the callbacks and stays open until the unit
 * request ends or an error is shown.
 */
package com.calbetro.wellet.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.calbetro.wellet.activities.LoginActivity;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.UserManager;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.LoginEntity;
import com.calbetro.wellet.entities.MedicalTestEntity;
import com.calbetro.wellet.entities.UnitEntity;
import com.calbetro.wellet.entities.UserBodyInfoEntity;
import com.calbetro.wellet.utils.GeneralUtil;
import com.calbetro.wellet.utils.LogUtil;
import com.calbetro.welletbluetooth.R;

public class LoginFragment extends BaseFragment {

	private EditText formEmail;
	private EditText formPassword;
	private Button btnLogin;
	private TextView txvError;
	private TextView txvForgotPassword;
	private CheckBox checkBoxAutoLogin;
	/**
	 * Shared preference keys. USER_SEQ is also read by the language screen to identify the user.
	 */
	public final static String USER_DEVICE_CODE = "USER_DEVICE_CODE";
	public final static String USER_SEQ = "USER_SEQ";
	private ProgressDialog progressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Adjust-resize lets the layout shrink, so the form stays visible above the soft keyboard.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		view = inflater.inflate(R.layout.fragment_login, null);
		return view;
	};

	@Override
	protected void initAction() {
		btnLogin.setOnClickListener(this);
		formEmail.addTextChangedListener(loginChangeListener);
		formPassword.addTextChangedListener(loginChangeListener);
		txvForgotPassword.setOnClickListener(this);
		view.findViewById(R.id.login_btn_create).setOnClickListener(this);
	}
	
	@Override
	protected void initData() {
		// Clears stored user state from any earlier session before the base initialisation runs.
		UserManager.getInstance(getActivity()).reset();
		super.initData();
	}

	@Override
	protected void findView() {
		formEmail = (EditText) view.findViewById(R.id.login_form_email_id);
		formPassword = (EditText) view
				.findViewById(R.id.login_form_password_id);
		btnLogin = (Button) view.findViewById(R.id.login_btn_login_id);
		txvError = (TextView) view.findViewById(R.id.login_txv_invalided);
		txvForgotPassword = (TextView) view.findViewById(R.id.login_txv_forgot_password);
		checkBoxAutoLogin = (CheckBox) view.findViewById(R.id.login_checkbox_auto);
		// Reads the bundled English quiz JSON and parses it into MedicalTestEntity with Gson. It
		// logs both the raw text and the re-serialised result.
		String json = GeneralUtil.readFromfile("medical_test/json_quizze_en.json", getActivity());
		LogUtil.d("json", json);
		Gson gson = new Gson();
		MedicalTestEntity test = gson.fromJson(json, MedicalTestEntity.class); 
		LogUtil.d("json", gson.toJson(test));
	}
	
	public void showCoachMarkForNetwork() {
	}

	private TextWatcher loginChangeListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// An edit in either field hides the previous error message.
			view.findViewById(R.id.login_txv_invalided).setVisibility(View.GONE);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private Response.Listener<LoginEntity> listener = new Response.Listener<LoginEntity>() {

		@Override
		public void onResponse(LoginEntity response) {
			if(getActivity()==null || !isAdded()){
				return;
			}
			// The values are saved first because handleLoginSuccessful reads USER_SEQ back from
			// preferences. On this path the dialog stays open.
			if(response!=null && "200".equals(response.result_code)){
				WelletApplication.getApplication().getSharedPreferencesHelper().setString(USER_DEVICE_CODE, response.userData.device_code);
				WelletApplication.getApplication().getSharedPreferencesHelper().setLong(USER_SEQ, response.userData.user_seq);
				handleLoginSuccessful();
			}else {
				txvError.setVisibility(View.VISIBLE);
				txvError.setText(getString(R.string.login_fail));
				progressDialog.dismiss();
			}
		}

	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			if(getActivity()==null || !isAdded()){
				return;
			}
			txvError.setVisibility(View.VISIBLE);
			txvError.setText(getString(R.string.login_login_fail_title));
			progressDialog.dismiss();
		}

	};

	private void handleLoginSuccessful() {
		// Stores whether the auto-login box was checked at the moment login succeeded.
		WelletApplication.getApplication().getSharedPreferencesHelper().setBoolean("AUTO_LOGIN", checkBoxAutoLogin.isChecked());
		// The default 0 applies only if nothing was saved; on this path the listener has just
		// stored the returned sequence.
		long user_seq = WelletApplication.getApplication().getSharedPreferencesHelper().getLong(USER_SEQ, 0);
		// The unit URL is the base path with the sequence appended, so sequence 42 gives
		// API_GET_UNIT followed by 42. Failures go to the shared errorListener, which shows the
		// error and closes the dialog.
		SimpleJSONRequest<UnitEntity> request = new SimpleJSONRequest<UnitEntity>(Request.Method.GET, ServerConfig.API_GET_UNIT + user_seq, UnitEntity.class, null, new Response.Listener<UnitEntity>() {

			@Override
			public void onResponse(UnitEntity response) {
				if(getActivity()==null || !isAdded()){
					return;
				}
				if(response!=null && "200".equals(response.result_code)){
					// Units are stored before the main activity opens.
					UserManager.getInstance(getActivity()).setUserUnit(response.unitSet);
					((LoginActivity)getActivity()).callMainActivity();
					progressDialog.dismiss();
					// The body info request is sent only after the units succeed, and nothing
					// waits for its result before the main activity is opened.
					SimpleJSONRequest<UserBodyInfoEntity> requestBodyInfo = new SimpleJSONRequest<UserBodyInfoEntity>(String.format(ServerConfig.API_GET_BODY_INFO, user_seq + ""), UserBodyInfoEntity.class, null, new Response.Listener<UserBodyInfoEntity>() {

						@Override
						public void onResponse(UserBodyInfoEntity response) {
							if(!isAdded() || getActivity()==null){
								return;
							}
							LogUtil.d("Duy", "onResponse");
							// A non-200 body info response is ignored, and a failed one is only
							// logged; login has already completed.
							if(response!=null && "200".equals(response.result_code)){
								UserManager.getInstance(getActivity()).setUserBodyInfo(response);
							}
						}
						
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							LogUtil.d("Duy", "onErrorResponse");
						}
					});
					WelletApplication.getApplication().getRequestQueue().add(requestBodyInfo);
				}else {
					txvError.setVisibility(View.VISIBLE);
					txvError.setText(getString(R.string.login_login_fail_title));
					progressDialog.dismiss();
				}
			}
		}, errorListener);

		WelletApplication.getApplication().getRequestQueue().add(request);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn_login_id:
			// These are exact empty-string checks, so a field holding only spaces passes and is
			// sent.
			if ("".equals(formEmail.getEditableText().toString())) {
				txvError.setVisibility(View.VISIBLE);
				txvError.setText(getString(R.string.login_login_fail_title));
				return;
			}
			if ("".equals(formPassword.getEditableText().toString())) {
				txvError.setVisibility(View.VISIBLE);
				txvError.setText(getString(R.string.login_login_fail_title));
				return;
			}

			// Both fields pass through CreateUserFragmentStep5.encodeParam before they are placed
			// into the API_LOGIN format.
			String url = String.format(ServerConfig.API_LOGIN,
					CreateUserFragmentStep5.encodeParam(formEmail.getEditableText().toString()),
					CreateUserFragmentStep5.encodeParam(formPassword.getEditableText().toString()));
			SimpleJSONRequest<LoginEntity> request = new SimpleJSONRequest<LoginEntity>(
					url, LoginEntity.class, null, listener, errorListener);
			WelletApplication.getApplication().getRequestQueue().add(request);
			progressDialog = ProgressDialog.show(getActivity(), null, "Loading...");
			// The dialog is non-cancelable, so only the response callbacks can close it.
			progressDialog.setCancelable(false);
			break;
		case R.id.login_txv_forgot_password:
			BaseFragment fragment = new ForgotPasswordFragment();
			// The new screen sits one level deeper than this one.
			fragment.setFragmentLevel(fragmentLevel+1);
			setFragment(getActivity(), fragment);
			break;
		case R.id.login_btn_create:
			fragment = new CreateUserFragmentStep1();
			// Clears the static photo shared with step 2 so a new sign-up starts without one; step
			// 1 also gets an empty argument bundle.
			CreateUserFragmentStep2.userPhotoBitmap = null;
			fragment.setArguments(new Bundle());
			fragment.setFragmentLevel(fragmentLevel+1);
			setFragment(getActivity(), fragment);
			break;

		default:
			break;
		}
	}
}
