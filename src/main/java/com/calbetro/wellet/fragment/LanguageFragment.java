/*
 * Lets the user pick the app language from four check boxes and saves the choice to the server.
 * initData ticks the box that matches the app's current locale. onCheckedChanged then leaves only
 * the tapped box checked and stores its language code in currentLanguage. The save button posts
 * that code, as the number from getLanguageId, with the user sequence stored at login. On a 200
 * result the listener switches the application language and restarts the hosting activity.
 * getLanguageById maps a number back to its code.
 */
package com.calbetro.wellet.fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.CommonEntity;
import com.calbetro.welletbluetooth.R;

import java.util.Locale;

public class LanguageFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener{

	/**
	 * Two-letter code of the selected language. It starts as the app locale in initData and is
	 * replaced each time a box becomes checked.
	 */
	private String currentLanguage;
	private Response.Listener<CommonEntity> listener = new Response.Listener<CommonEntity>() {

		@Override
		public void onResponse(CommonEntity response) {
			// The response can arrive after the fragment has left its activity, so it is dropped
			// when there is nothing to update.
			if(getActivity()==null || !isAdded()){
				return;
			}

			showProgressImeadiatly(false);

			// Only result code 200 applies the change; any other response just hides the progress
			// indicator and keeps the old language.
			if(response!=null && "200".equals(response.result_code)){
				WelletApplication.getApplication().changeLang(currentLanguage);
				// Finishing and relaunching with the same intent rebuilds the activity, so its
				// screens load in the new language.
				getActivity().finish();
				getActivity().startActivity(getActivity().getIntent());
			}
		}
	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			showProgressImeadiatly(false);
			showNetworkErroDialog();
		}
	};
	
	/**
	 * Maps a language code to the server's number: en 2, ko 1, zh 3, ja 4. Any other value,
	 * including null, stays at 1, so "fr" is sent as Korean.
	 */
	public static int getLanguageId(String currentLanguage) {

		int languageId = 1;

		if (Locale.ENGLISH.getLanguage().equals(currentLanguage)) {
			languageId = 2;
		} else if (Locale.KOREAN.getLanguage().equals(currentLanguage)) {
			languageId = 1;
		} else if (Locale.CHINESE.getLanguage().equals(currentLanguage)) {
			languageId = 3;
		} else if (Locale.JAPANESE.getLanguage().equals(currentLanguage)) {
			languageId = 4;
		}
		return languageId;
	}
	
	/**
	 * Reverse of getLanguageId. Numbers outside 1 to 4 give the Korean code, which matches that
	 * method's fallback.
	 */
	public static String getLanguageById(int languageId) {

		String language = Locale.KOREAN.getLanguage();

		switch (languageId) {
		case 1:
			language = Locale.KOREAN.getLanguage();
			break;

		case 2:
			language = Locale.ENGLISH.getLanguage();
			break;

		case 3:
			language = Locale.CHINESE.getLanguage();
			break;
		case 4:
			language = Locale.JAPANESE.getLanguage();
			break;

		default:
			break;
		}
		return language;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_language, null);
		return view;
	}

	@Override
	protected void findView() {
		super.findView();
		screenName.setText("Language");
		// The menu button shows a back icon here, and onClick treats a click on its parent as
		// back. The option and user name containers become INVISIBLE, so they keep their layout
		// space.
		menuBtn.setBackgroundResource(R.drawable.common_ico_back);
		((View)optionBtn.getParent()).setVisibility(View.INVISIBLE);
		((View)userName.getParent()).setVisibility(View.INVISIBLE);
	}

	@Override
	protected void initAction() {
		super.initAction();
		view.findViewById(R.id.language_save_btn).setOnClickListener(this);
		((CheckBox)view.findViewById(R.id.language_english_btn)).setOnCheckedChangeListener(this);
		((CheckBox)view.findViewById(R.id.language_korean_btn)).setOnCheckedChangeListener(this);
		((CheckBox)view.findViewById(R.id.language_chinese_btn)).setOnCheckedChangeListener(this);
		((CheckBox)view.findViewById(R.id.language_japanese_btn)).setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.language_save_btn:
			// Reads the user sequence saved at login under LoginFragment.USER_SEQ, with 1 if none
			// is stored. It becomes the first format argument.
			String user_seq = WelletApplication.getApplication().getSharedPreferencesHelper().getLong(LoginFragment.USER_SEQ, 1) + "";
            // The second argument is the language number; a selection of ja, for example, sends 4.
            String url = String.format(ServerConfig.API_LANGUAGE, user_seq, getLanguageId(currentLanguage));
            SimpleJSONRequest<CommonEntity> request = new SimpleJSONRequest<CommonEntity>(Request.Method.POST, url, CommonEntity.class, null, listener, errorListener);
            WelletApplication.getApplication().getRequestQueue().add(request);
            // Both the success and the error listener hide this indicator again.
            showProgressImeadiatly(true);
			break;
		
		default:
			// The back icon's parent is not among the ids handled above, so it is matched by
			// reference and pops this fragment off the back stack.
			if(v == menuBtn.getParent()){
				FragmentManager fm = getFragmentManager();
				fm.popBackStack();
				return;
			}
			super.onClick(v);
			break;
		}
	}

	/**
	 * Unchecks and re-enables all four boxes. The unchecks reach onCheckedChanged with isChecked
	 * false, and that method ignores them.
	 */
	private void resetCheckbox(){
		((CheckBox)view.findViewById(R.id.language_english_btn)).setChecked(false);
		((CheckBox)view.findViewById(R.id.language_korean_btn)).setChecked(false);
		((CheckBox)view.findViewById(R.id.language_chinese_btn)).setChecked(false);
		((CheckBox)view.findViewById(R.id.language_japanese_btn)).setChecked(false);
		view.findViewById(R.id.language_english_btn).setEnabled(true);
		view.findViewById(R.id.language_korean_btn).setEnabled(true);
		view.findViewById(R.id.language_chinese_btn).setEnabled(true);
		view.findViewById(R.id.language_japanese_btn).setEnabled(true);
	}

	@Override
	protected void initData() {
		super.initData();
		// If the locale is none of the four codes, no box is checked, and a save would send 1 for
		// it.
		currentLanguage = WelletApplication.getApplication().getLocale();
		if(Locale.ENGLISH.getLanguage().equals(currentLanguage)){
			((CheckBox)view.findViewById(R.id.language_english_btn)).setChecked(true);
			// Disabling the checked box keeps the user from unchecking the only selection.
			view.findViewById(R.id.language_english_btn).setEnabled(false);
		}else if(Locale.KOREAN.getLanguage().equals(currentLanguage)){
			((CheckBox)view.findViewById(R.id.language_korean_btn)).setChecked(true);
			view.findViewById(R.id.language_korean_btn).setEnabled(false);
		}else if(Locale.CHINESE.getLanguage().equals(currentLanguage)){
			((CheckBox)view.findViewById(R.id.language_chinese_btn)).setChecked(true);
			view.findViewById(R.id.language_chinese_btn).setEnabled(false);
		}else if(Locale.JAPANESE.getLanguage().equals(currentLanguage)){
			((CheckBox)view.findViewById(R.id.language_japanese_btn)).setChecked(true);
			view.findViewById(R.id.language_japanese_btn).setEnabled(false);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only a box becoming checked changes the selection.
		if(isChecked){
			// Clearing every box, then re-checking and disabling the tapped one, makes the boxes
			// act like radio buttons.
			resetCheckbox();
			int viewID = buttonView.getId();
			switch (viewID) {
			case R.id.language_english_btn:
				((CheckBox)view.findViewById(R.id.language_english_btn)).setChecked(true);
				view.findViewById(R.id.language_english_btn).setEnabled(false);
				currentLanguage = Locale.ENGLISH.getLanguage();
				break;

			case R.id.language_korean_btn:
				((CheckBox)view.findViewById(R.id.language_korean_btn)).setChecked(true);
				view.findViewById(R.id.language_korean_btn).setEnabled(false);
				currentLanguage = Locale.KOREAN.getLanguage();
			break;
			case R.id.language_chinese_btn:
				((CheckBox)view.findViewById(R.id.language_chinese_btn)).setChecked(true);
				view.findViewById(R.id.language_chinese_btn).setEnabled(false);
				currentLanguage = Locale.CHINESE.getLanguage();
			break;
			case R.id.language_japanese_btn:
				((CheckBox)view.findViewById(R.id.language_japanese_btn)).setChecked(true);
				view.findViewById(R.id.language_japanese_btn).setEnabled(false);
				currentLanguage = Locale.JAPANESE.getLanguage();
			break;

			default:
				break;
			}
		}
	}
}
