/*
 * Drives the first step of account creation: it collects an email, a password with its
 * confirmation and a device code, shows four server-supplied consent texts that expand and
 * collapse, and checks the entries before moving on. Each field's text is mirrored into the
 * fragment's arguments Bundle by a TextWatcher, and initData copies those values back into the
 * fields, so that Bundle is the shared state handed on to CreateUserFragmentStep2. Pressing Next
 * runs local checks in a fixed order, then an email check request and, only when that reports no
 * existing account, a device-code limit request whose result code picks the next fragment.
 */
package com.calbetro.wellet.fragment;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.CommonEntity;
import com.calbetro.wellet.entities.TermServiceEntity;
import com.calbetro.wellet.utils.Convert;
import com.calbetro.wellet.utils.EmailValidator;
import com.calbetro.wellet.utils.GeneralUtil;
import com.calbetro.wellet.utils.PasswordValidator;
import com.calbetro.wellet.utils.PrefsUtils;
import com.calbetro.wellet.views.ExpandAnimation;
import com.calbetro.welletbluetooth.R;

import java.util.Locale;

public class CreateUserFragmentStep1 extends BaseFragment implements View.OnTouchListener,
		CompoundButton.OnCheckedChangeListener {
	/**
	 * Keys into the arguments Bundle shared along the create-user steps; this fragment reads and
	 * writes only the user name, password, confirm password and device code keys.
	 */
	public static final String CREATE_PHOTO_LINK = "CREATE_PHOTO_LINK";
	public static final String CREATE_USER_NAME = "CREATE_USER_NAME";
	public static final String CREATE_PASSWORD = "CREATE_PASSWORD";
	public static final String CREATE_CONFIRM_PASSWORD = "CREATE_CONFIRM_PASSWORD";
	public static final String CREATE_DEVICE_CODE = "CREATE_DEVICE_CODE";
	public static final String CREATE_NAME = "CREATE_NAME";
	public static final String CREATE_NICKNAME = "CREATE_NICKNAME";
	public static final String CREATE_GENDER = "CREATE_GENDER";
	public static final String CREATE_HEIGHT = "CREATE_HEIGHT";
	public static final String CREATE_WEIGHT = "CREATE_WEIGHT";
	public static final String CREATE_WAIST = "CREATE_WAIST";
	public static final String CREATE_HIPS = "CREATE_HIPS";
	public static final String CREATE_BIRTH_DATE = "CREATE_BIRTH_DATE";
	public static final String CREATE_BIRTH_MONTH = "CREATE_BIRTH_MONTH";
	public static final String CREATE_BIRTH_YEAR = "CREATE_BIRTH_YEAR";
	public static final String CREATE_HEIGHT_UNIT = "CREATE_HEIGHT_UNIT";
	public static final String CREATE_WEIGHT_UNIT = "CREATE_WEIGHT_UNIT";
	public static final String CREATE_WAIST_UNIT = "CREATE_WAIST_UNIT";
	public static final String CREATE_HIPS_UNIT = "CREATE_HIPS_UNIT";

	/**
	 * Set by listenerCheckEmail from the last email check: true after result code "101", false
	 * after "200", unchanged for any other code. The Next path reads it right after that listener
	 * has run.
	 */
	private boolean isEmailExists = false;

	/**
	 * Null until the term request succeeds; while it or its contents list is null, the consent
	 * sections cannot be toggled and getContentByType returns an empty string.
	 */
	protected TermServiceEntity termService;

	private PasswordValidator validator;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Lets the window shrink when the soft keyboard opens instead of being covered by it.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		view = inflater.inflate(R.layout.fragment_create_user_step1, null);
		EditText editText = ((EditText) view
				.findViewById(R.id.create_device_code));
		// The AllCaps filter upper-cases device code letters as they are entered, e.g. "ab12"
		// becomes "AB12", so deviceCodeWatcher and checkLimitUser see the upper-cased text.
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.AllCaps();
		editText.setFilters(FilterArray);
		return view;
	}

	protected void findView() {
		super.findView();
		screenName.setText("Create");
		menuBtn.setBackgroundResource(R.drawable.common_ico_back);
		((View) optionBtn.getParent()).setVisibility(View.INVISIBLE);
		((View) userName.getParent()).setVisibility(View.INVISIBLE);
		// Each of the four consent checkboxes goes through GeneralUtil.increaseRectHit with the
		// same value 30; keep them in step if one is changed.
		GeneralUtil
				.increaseRectHit(view.findViewById(R.id.create_term_checkbox),
						30);
		GeneralUtil.increaseRectHit(
				view.findViewById(R.id.create_policy_checkbox), 30);
		GeneralUtil.increaseRectHit(
				view.findViewById(R.id.create_personal_checkbox), 30);
		GeneralUtil.increaseRectHit(
				view.findViewById(R.id.create_sensitive_checkbox), 30);

		showCoachMarkForCreateAccount();
	}

	/**
	 * Shows the device-code coach mark until it has been tapped once: the preference flag stays
	 * false until the overlay is tapped, so the mark appears on every findView before that.
	 */
	public void showCoachMarkForCreateAccount() {
		// check show for create account
		boolean showed = PrefsUtils.getBoolean(getActivity(),
				PrefsUtils.PREFS_GUIDE_DEVICE_CODE, false);
		if (!showed) {

			final Dialog dialog = prepareForCoachMark(R.layout.coach_mark_device_code);
			View masterView = dialog.findViewById(R.id.coach_mark_master_view);
			masterView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The flag is stored only on this tap, not when the dialog is shown, so only
					// tapping the overlay marks the guide as seen.
					dialog.dismiss();
					PrefsUtils.storeBoolean(getActivity(),
							PrefsUtils.PREFS_GUIDE_DEVICE_CODE, true);
				}
			});
			dialog.show();
		}
	}

	/**
	 * Animates the consent section from the current height of its text view down to the converted
	 * height of 0 dp, then tags the scroll view false so the next click expands it. Does nothing
	 * while the terms are not loaded, leaving the tag as it was.
	 */
	private void collapseView(View expandableView, View contextView) {
		if (termService != null && termService.contents != null) {
			int finalHeight = Convert.convertDpToPixel(0, getActivity());
			int initialHeight = contextView.getHeight();
			ExpandAnimation mAnimation = new ExpandAnimation(initialHeight,
					finalHeight, expandableView);
			mAnimation.setDuration(1000);
			view.startAnimation(mAnimation);
			expandableView.setTag(false);
		}
	}

	/**
	 * Mirror of collapseView: animates from 0 dp up to the height of the text view over 1000 ms
	 * and tags the scroll view true. The animation is started on the root view but is built for
	 * expandableView.
	 */
	private void expandView(View expandableView, View contextView) {
		if (termService != null && termService.contents != null) {
			int initialHeight = Convert.convertDpToPixel(0, getActivity());
			int finalHeight = contextView.getHeight();
			ExpandAnimation mAnimation = new ExpandAnimation(initialHeight,
					finalHeight, expandableView);
			mAnimation.setDuration(1000);
			Log.e("Dev", "" + (finalHeight - initialHeight) / 2);
			view.startAnimation(mAnimation);
			expandableView.setTag(true);
		}
	}

	/**
	 * Wires the Next button, the four section headers and the four checkboxes to this fragment,
	 * and attaches one TextWatcher per field so each edit is written to the arguments Bundle.
	 */
	protected void initAction() {
		super.initAction();
		view.findViewById(R.id.create_step1_next_btn).setOnClickListener(this);
		((EditText) view.findViewById(R.id.create_user_name))
				.addTextChangedListener(userNameWatcher);
		((EditText) view.findViewById(R.id.create_password))
				.addTextChangedListener(passwordWatcher);
		((EditText) view.findViewById(R.id.create_confirm_password))
				.addTextChangedListener(confirmPasswordWatcher);
		((EditText) view.findViewById(R.id.create_device_code))
				.addTextChangedListener(deviceCodeWatcher);

		// Losing focus on the email field sends a server check through the shared listeners, which
		// show or hide error_message; regaining focus hides the message until the next check
		// answers.
		view.findViewById(R.id.create_user_name).setOnFocusChangeListener(
				new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean isHasFocus) {
						if (!isHasFocus) {
							checkEmailValid(((EditText) view.findViewById(R.id.create_user_name))
									.getText().toString());
						} else {
							view.findViewById(R.id.error_message).setVisibility(
									View.GONE);
						}

					}
				});
		// After the back key the focus listener is removed, so any later focus loss no longer
		// starts an email request; returning false leaves the key event unconsumed so it keeps its
		// normal handling.
		view.findViewById(R.id.create_user_name).setOnKeyListener(
				new View.OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							view.findViewById(R.id.create_user_name)
									.setOnFocusChangeListener(null);
						}
						return false;
					}
					
				});
		
		view.findViewById(R.id.create_term_click).setOnClickListener(this);
		view.findViewById(R.id.create_policy_click).setOnClickListener(this);
		view.findViewById(R.id.create_personal_click).setOnClickListener(this);
		view.findViewById(R.id.create_sensitive_click).setOnClickListener(this);

		((CheckBox) view.findViewById(R.id.create_term_checkbox))
				.setOnCheckedChangeListener(this);
		((CheckBox) view.findViewById(R.id.create_policy_checkbox))
				.setOnCheckedChangeListener(this);
		((CheckBox) view.findViewById(R.id.create_personal_checkbox))
				.setOnCheckedChangeListener(this);
		((CheckBox) view.findViewById(R.id.create_sensitive_checkbox))
				.setOnCheckedChangeListener(this);
	}

	/**
	 * Each of the four watchers writes the whole current text under its key after every change, so
	 * the Bundle holds the field's latest text; getArguments() must be non-null or the first edit
	 * throws.
	 */
	private TextWatcher userNameWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			getArguments().putString(CREATE_USER_NAME, s.toString());
		}
	};

	private TextWatcher passwordWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			getArguments().putString(CREATE_PASSWORD, s.toString());
		}
	};
	private TextWatcher confirmPasswordWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			getArguments().putString(CREATE_CONFIRM_PASSWORD, s.toString());
		}
	};

	private TextWatcher deviceCodeWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			getArguments().putString(CREATE_DEVICE_CODE, s.toString());
		}
	};

	/**
	 * Copies saved values back into the fields when present; setText fires the watchers, which
	 * write the same string back into the Bundle. A missing key leaves the field as inflated.
	 */
	protected void initData() {
		super.initData();
		String email = getArguments().getString(CREATE_USER_NAME);
		if (email != null) {
			((EditText) view.findViewById(R.id.create_user_name))
					.setText(email);
		}

		String password = getArguments().getString(CREATE_PASSWORD);
		if (password != null) {
			((EditText) view.findViewById(R.id.create_password))
					.setText(password);
		}

		String confirmPassword = getArguments().getString(CREATE_CONFIRM_PASSWORD);
		if (confirmPassword != null) {
			((EditText) view.findViewById(R.id.create_confirm_password))
					.setText(confirmPassword);
		}

		String deviceCode = getArguments().getString(CREATE_DEVICE_CODE);
		if (deviceCode != null) {
			((EditText) view.findViewById(R.id.create_device_code))
					.setText(deviceCode);
		}

		// The term request is sent each time initData runs, and termService is replaced when it
		// answers.
		getTermService();

		validator = new PasswordValidator();
	}

	/**
	 * Maps the app locale to the numeric code the term API expects, e.g. "ko" becomes "1" and "en"
	 * becomes "2"; any other language string is put into the URL unchanged.
	 */
	private void getTermService() {
		String lang = WelletApplication.getApplication().getLocale();
		if (Locale.ENGLISH.getLanguage().equals(lang)) {
			lang = "2";
		} else if (Locale.KOREAN.getLanguage().equals(lang)) {
			lang = "1";
		} else if (Locale.CHINESE.getLanguage().equals(lang)) {
			lang = "3";
		} else if (Locale.JAPANESE.getLanguage().equals(lang)) {
			lang = "4";
		}

		String url = String.format(ServerConfig.API_TERM, lang);
		SimpleJSONRequest<TermServiceEntity> req = new SimpleJSONRequest<TermServiceEntity>(
				url, TermServiceEntity.class, null,
				new Response.Listener<TermServiceEntity>() {
					@Override
					public void onResponse(TermServiceEntity response) {
						// The response can arrive after the fragment has left its activity;
						// returning here keeps it from touching a detached view and leaves
						// termService unset.
						if (getActivity() == null || !isAdded()) {
							return;
						}
						// Content types 1 to 4 fill the terms, policy, personal and sensitive
						// sections in that order; a type absent from the response leaves its
						// section empty.
						termService = response;
						((TextView) view
								.findViewById(R.id.create_term_content_value))
								.setText(getContentByType(1));

						((TextView) view
								.findViewById(R.id.create_policy_content_value))
								.setText(getContentByType(2));

						((TextView) view
								.findViewById(R.id.create_personal_content_value))
								.setText(getContentByType(3));

						((TextView) view
								.findViewById(R.id.create_sensitive_content_value))
								.setText(getContentByType(4));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						showNetworkErroDialog();
					}
				});

		WelletApplication.getApplication().getRequestQueue().add(req);
	}

	/**
	 * Returns the detail of the first content whose type matches, searching in list order; returns
	 * "" when nothing matches or the terms are not loaded.
	 */
	private String getContentByType(int type) {
		if (termService != null && termService.contents != null) {
			for (TermServiceEntity.Content item : termService.contents) {
				if (item.type == type) {
					return item.detail;
				}
			}
		}
		return "";
	}

	/**
	 * Handles the back control, the Next button and the four section headers; Next returns early,
	 * while header clicks and any other id fall through to super.onClick.
	 */
	@Override
	public void onClick(View v) {
		// menuBtn is compared by its parent, so the clickable area is the parent view; a click
		// there pops the top back stack entry.
		if (v == menuBtn.getParent()) {
			FragmentManager fmn = getFragmentManager();
			fmn.popBackStack();
		} else {
			switch (v.getId()) {
			// Checks run in a fixed order and stop at the first failure, each showing its own
			// dialog: empty email, bad email format, empty password, empty confirmation, mismatch,
			// empty device code, then each unchecked consent box from terms to sensitive. Only
			// when all pass is a request sent.
			case R.id.create_step1_next_btn:
				// goto step 2
				String email = ((EditText) view
						.findViewById(R.id.create_user_name)).getText()
						.toString();

				// Only an exactly empty string counts as missing here; a string of spaces goes on
				// to the format check.
				if ("".equals(email)) {// null email
					showEnterFieldErrorDialog();
				} else if (!EmailValidator.validate(email)) {
					showDialog(null, "Email Format is not correct", "OK", null,
							null, null);
				} else {
					// password

					if ("".equals(((EditText) view
							.findViewById(R.id.create_password)).getText()
							.toString())) {
						showEnterFieldErrorDialog();
					} else {
						if ("".equals(((EditText) view
								.findViewById(R.id.create_confirm_password))
								.getText().toString())) {
							showEnterFieldErrorDialog();
						} else {
							// password not match
							if (!((EditText) view
									.findViewById(R.id.create_password))
									.getText()
									.toString()
									.equals(((EditText) view
											.findViewById(R.id.create_confirm_password))
											.getText().toString())) {
								// The comparison is exact and case-sensitive, e.g. "Abc1" and
								// "abc1" do not match.
								showDialog(null, "Confirm password is not match.", "OK",
										null, null, null);
							} else {
								// device code
								if (((EditText) view
										.findViewById(R.id.create_device_code))
										.getText().toString().equals("")) {
									showEnterFieldErrorDialog();

								} else {
									// term of service
									if (!((CheckBox) view
											.findViewById(R.id.create_term_checkbox))
											.isChecked()) {
										// All four consent boxes share the same dialog text, so
										// the message does not say which box is unchecked.
										showDialog("Agree to disclamer", getString(R.string.create_please_read_title), "OK",
												null, null, null);
									}else {
										// policy
										if (!((CheckBox) view
												.findViewById(R.id.create_policy_checkbox))
												.isChecked()) {
											showDialog("Agree to disclamer", getString(R.string.create_please_read_title), "OK",
													null, null, null);
										} else {
											// personal
											if (!((CheckBox) view
													.findViewById(R.id.create_personal_checkbox))
													.isChecked()) {
												showDialog("Agree to disclamer", getString(R.string.create_please_read_title), "OK",
														null, null, null);
											} else {
												// sensitive
												if (!((CheckBox) view
														.findViewById(R.id.create_sensitive_checkbox))
														.isChecked()) {
													showDialog("Agree to disclamer", getString(R.string.create_please_read_title), "OK",
															null, null, null);
												} else {
													// go to next screen

													checkEmailValid(((EditText) view
															.findViewById(R.id.create_user_name)).getText().toString(), new Response.Listener<CommonEntity>() {
														// The shared listener runs first so that
														// isEmailExists reflects this response before it is
														// read; a code other than "101" or "200" leaves the
														// earlier value in place.
														@Override
														public void onResponse(CommonEntity response) {
															listenerCheckEmail.onResponse(response);
															if(isEmailExists) {
																showDialog(null, "Email address is already in use", "OK", null, null, null);
															} else {
																// The device code is taken from the Bundle, which
																// deviceCodeWatcher keeps in line with the field,
																// not from the EditText directly.
																checkLimitUser(getArguments().getString(CREATE_DEVICE_CODE));											}
														}
													}, new Response.ErrorListener() {
														@Override
														public void onErrorResponse(VolleyError error) {
													// Errors go to the shared handler, which hides the
													// progress indicator and shows the network error
													// dialog; the limit check is not started.
													errorListenerCheckEmail.onErrorResponse(error);
												}
											});
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// Returning here keeps the Next click from reaching the toggle switch and
				// super.onClick.
				return;
			}

			
			
			switch (v.getId()) {

			// The four cases differ only in ids: a null or FALSE tag on the scroll view means
			// collapsed, so the section expands and the arrow turns up; a TRUE tag collapses it
			// and turns the arrow down.
			case R.id.create_term_click:
				if (termService == null || termService.contents == null) {
					// Returning before the terms load skips super.onClick as well as the toggle.
					return;
				}
				// Comparing with == works because setTag(false) boxes the value to the shared
				// Boolean.FALSE instance; a null tag is the state before the first click.
				if (view.findViewById(R.id.create_term_content_scroll).getTag() == null
						|| view.findViewById(R.id.create_term_content_scroll)
								.getTag() == Boolean.FALSE) {
					expandView(
							view.findViewById(R.id.create_term_content_scroll),
							view.findViewById(R.id.create_term_content_value));
					view.findViewById(R.id.create_term_arrow)
							.setBackgroundResource(R.drawable.common_ico_up_gray);
				} else {
					collapseView(
							view.findViewById(R.id.create_term_content_scroll),
							view.findViewById(R.id.create_term_content_value));
					view.findViewById(R.id.create_term_arrow)
							.setBackgroundResource(
									R.drawable.common_ico_down_gray);
				}
				break;
			case R.id.create_policy_click:
				if (termService == null || termService.contents == null) {
					return;
				}
				if (view.findViewById(R.id.create_policy_content_scroll)
						.getTag() == null
						|| view.findViewById(R.id.create_policy_content_scroll)
								.getTag() == Boolean.FALSE) {
					expandView(
							view.findViewById(R.id.create_policy_content_scroll),
							view.findViewById(R.id.create_policy_content_value));
					view.findViewById(R.id.create_policy_arrow)
							.setBackgroundResource(R.drawable.common_ico_up_gray);
				} else {
					collapseView(
							view.findViewById(R.id.create_policy_content_scroll),
							view.findViewById(R.id.create_policy_content_value));
					view.findViewById(R.id.create_policy_arrow)
							.setBackgroundResource(
									R.drawable.common_ico_down_gray);
				}
				break;
			case R.id.create_personal_click:
				if (termService == null || termService.contents == null) {
					return;
				}
				if (view.findViewById(R.id.create_personal_content_scroll)
						.getTag() == null
						|| view.findViewById(R.id.create_personal_content_scroll)
								.getTag() == Boolean.FALSE) {
					expandView(
							view.findViewById(R.id.create_personal_content_scroll),
							view.findViewById(R.id.create_personal_content_value));
					view.findViewById(R.id.create_personal_arrow)
							.setBackgroundResource(R.drawable.common_ico_up_gray);
				} else {
					collapseView(
							view.findViewById(R.id.create_personal_content_scroll),
							view.findViewById(R.id.create_personal_content_value));
					view.findViewById(R.id.create_personal_arrow)
							.setBackgroundResource(
									R.drawable.common_ico_down_gray);
				}
				break;
			case R.id.create_sensitive_click:
				if (termService == null || termService.contents == null) {
					return;
				}
				if (view.findViewById(R.id.create_sensitive_content_scroll)
						.getTag() == null
						|| view.findViewById(R.id.create_sensitive_content_scroll)
								.getTag() == Boolean.FALSE) {
					expandView(
							view.findViewById(R.id.create_sensitive_content_scroll),
							view.findViewById(R.id.create_sensitive_content_value));
					view.findViewById(R.id.create_sensitive_arrow)
							.setBackgroundResource(R.drawable.common_ico_up_gray);
				} else {
					collapseView(
							view.findViewById(R.id.create_sensitive_content_scroll),
							view.findViewById(R.id.create_sensitive_content_value));
					view.findViewById(R.id.create_sensitive_arrow)
							.setBackgroundResource(
									R.drawable.common_ico_down_gray);
				}
				break;

			default:
				break;
			}
			// Reached for the header clicks and any unlisted id, so every click other than Next
			// and the back control also reaches the base class handler.
			super.onClick(v);

		}
	}

	private void checkEmailValid(String email, Response.Listener<CommonEntity> listener, Response.ErrorListener errorListener) {
		if (email != null
				&& !email.replace(" ", "").equals("")) {
			email = email.replace(" ", "");

			if (!EmailValidator.validate(email)) {
				showDialog(null, "Email Format is not correct", "OK", null, null, null);
			} else {
				// The stripped email goes through CreateUserFragmentStep5.encodeParam before being
				// formatted into API_CHECK_EMAIL; the response goes to whichever listeners the
				// caller supplied.
				SimpleJSONRequest<CommonEntity> req = new SimpleJSONRequest<CommonEntity>(
						Request.Method.GET,
						String.format(ServerConfig.API_CHECK_EMAIL, CreateUserFragmentStep5.encodeParam(email)),
						CommonEntity.class, null, listener, errorListener);

				WelletApplication.getApplication().getRequestQueue().add(req);
				// The progress indicator is shown after queuing; the shared success listener hides
				// it while the fragment is still added, and the shared error listener hides it in
				// every case.
				showProgressImeadiatly(true);
			}
		}
	}

	/**
	 * Check used on focus loss: it only updates isEmailExists and the inline error message,
	 * without moving to another step.
	 */
	private void checkEmailValid(String email) {
		checkEmailValid(email, listenerCheckEmail, errorListenerCheckEmail);
	}

	/**
	 * Shared result handler: "101" shows the inline notice and sets isEmailExists, "200" hides it
	 * and clears the flag. Any other code changes neither, though the progress indicator is still
	 * hidden.
	 */
	private Response.Listener<CommonEntity> listenerCheckEmail = new Response.Listener<CommonEntity>() {
		@Override
		public void onResponse(CommonEntity response) {
			if (getActivity() == null || !isAdded()) {
				return;
			}
			showProgressImeadiatly(false);
			if ("101".equals(response.result_code)) {
				view.findViewById(R.id.error_message).setVisibility(
						View.VISIBLE);
				((TextView) view.findViewById(R.id.error_message))
						.setText(getResources().getString(
								R.string.create_mail_notice_1_title));
				isEmailExists = true;
			} else if ("200".equals(response.result_code)) {
				view.findViewById(R.id.error_message).setVisibility(View.GONE);
				isEmailExists = false;
			}

		}
	};
	/**
	 * Result of the device-code limit check: "200" moves on to CreateUserFragmentStep2, "102"
	 * offers to open device management, and any other code only hides the progress indicator.
	 */
	private Response.Listener<CommonEntity> listenerCheckLimitUser = new Response.Listener<CommonEntity>() {
		@Override
		public void onResponse(CommonEntity response) {
			if (getActivity() == null || !isAdded()) {
				return;
			}
			showProgressImeadiatly(false);
			if ("102".equals(response.result_code)) {
				showDialog(getString(R.string.create_account_fail_title),
						getString(R.string.create_account_fail_content_title),
						"OK",
						"Cancel", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only the positive button acts; the device code from the Bundle
								// is saved under "USER_DEVICE_CODE" before
								// DeviceManagementFragment opens one level deeper.
								if (which == DialogInterface.BUTTON_POSITIVE) {
									WelletApplication
											.getApplication()
											.getSharedPreferencesHelper()
											.setString(
													"USER_DEVICE_CODE",
													getArguments()
															.getString(
																	CreateUserFragmentStep1.CREATE_DEVICE_CODE));
									BaseFragment fragment = new DeviceManagementFragment();
									fragment.setFragmentLevel(fragmentLevel + 1);
									setFragment(getActivity(), fragment);

								}

							}
						}, null);
			} else if ("200".equals(response.result_code)) {
				// The same arguments Bundle, holding everything entered here, is handed to step 2,
				// and the fragment level goes up by one, as for the device management screen.
				BaseFragment fragment = new CreateUserFragmentStep2();
				fragment.setArguments(getArguments());
				fragment.setFragmentLevel(fragmentLevel + 1);
				setFragment(getActivity(), fragment);
			}

		}
	};

	/**
	 * As in checkEmailValid, spaces are removed first, e.g. "AB 12" is sent as "AB12", and a null
	 * or all-space code sends nothing and shows no progress.
	 */
	private void checkLimitUser(String deviceCode) {
		if (deviceCode != null
				&& !deviceCode.replace(" ", "").equals("")) {
			deviceCode = deviceCode.replace(" ", "");

			SimpleJSONRequest<CommonEntity> req = new SimpleJSONRequest<CommonEntity>(
					Request.Method.GET,
					String.format(ServerConfig.API_CHECK_LIMIT_USER, CreateUserFragmentStep5.encodeParam(deviceCode)),
					CommonEntity.class, null, listenerCheckLimitUser, errorListenerCheckLimitUser);

			WelletApplication.getApplication().getRequestQueue().add(req);
			showProgressImeadiatly(true);
		}
	}

	/**
	 * Both error listeners do the same thing and, unlike the success listeners, do not check
	 * whether the fragment is still added.
	 */
	private Response.ErrorListener errorListenerCheckEmail = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			showProgressImeadiatly(false);
			showNetworkErroDialog();
		}
	};
	private Response.ErrorListener errorListenerCheckLimitUser = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			showProgressImeadiatly(false);
			showNetworkErroDialog();
		}
	};

	/**
	 * For the main scroll view it clears the disallow-intercept request on the parent of each
	 * consent scroll view; for any view it then clears it on the main scroll view's parent.
	 * Returning false leaves the touch unconsumed so the touched view still receives it.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.create_main_scroll:
			view.findViewById(R.id.create_term_content_scroll).getParent()
					.requestDisallowInterceptTouchEvent(false);
			view.findViewById(R.id.create_policy_content_scroll).getParent()
					.requestDisallowInterceptTouchEvent(false);
			view.findViewById(R.id.create_personal_content_scroll).getParent()
					.requestDisallowInterceptTouchEvent(false);
			view.findViewById(R.id.create_sensitive_content_scroll).getParent()
					.requestDisallowInterceptTouchEvent(false);
			break;

		default:
			break;
		}
		view.findViewById(R.id.create_main_scroll).getParent()
				.requestDisallowInterceptTouchEvent(false);
		return false;
	}

	/**
	 * Toggling any of the four consent checkboxes hides the soft keyboard; the checked state
	 * itself is read only when Next is pressed.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		GeneralUtil.hideKeyboard(getActivity());

	}
}
