/*
 * Shows the privacy policy text fetched from the terms endpoint. initData requests the terms for
 * the app language. The success listener stores the response and displays the content entry of
 * type 2, and the error listener shows a network error dialog. The back control pops the screen.
 */
package com.calbetro.wellet.fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.TermServiceEntity;
import com.calbetro.welletbluetooth.R;

import java.util.Locale;

public class PolicyFragment extends BaseFragment {
	protected TermServiceEntity termService;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_policy, null);
		return view;
	}

	@Override
	protected void findView() {
		super.findView();
		screenName.setText("Private Policy");
		menuBtn.setBackgroundResource(R.drawable.common_ico_back);
		((View)optionBtn.getParent()).setVisibility(View.INVISIBLE);
		((View)userName.getParent()).setVisibility(View.INVISIBLE);
	}

	@Override
	protected void initData() {
		getTermService();
	}

	private void getTermService(){
		String lang = WelletApplication.getApplication().getLocale();
		// Maps the app's language code to the numeric id the terms endpoint takes: English 2,
		// Korean 1, Chinese 3, Japanese 4. Any other code is passed through unchanged.
		if (Locale.ENGLISH.getLanguage().equals(lang)) {
			lang = "2";
		} else if (Locale.KOREAN.getLanguage().equals(lang)) {
			lang = "1";
		} else if (Locale.CHINESE.getLanguage().equals(lang)) {
			lang = "3";
		} else if (Locale.JAPANESE.getLanguage().equals(lang)) {
			lang = "4";
		}
		// The id fills the format placeholder in API_TERM.
		String termUrl = String.format(ServerConfig.API_TERM, lang);
		SimpleJSONRequest<TermServiceEntity> termRequest = new SimpleJSONRequest<TermServiceEntity>(termUrl, TermServiceEntity.class, null, new Response.Listener<TermServiceEntity>(){

			@Override
			public void onResponse(TermServiceEntity response) {
				if(getActivity() == null || !isAdded()){
					return;
				}
				// Kept so getContentByType can look up its entries.
				termService = response;
				((TextView)view.findViewById(R.id.policy)).setText(getContentByType(2));
				
				// The spinner is hidden only after the attachment check passes.
				showProgressImeadiatly(false);
			}
		}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showProgressImeadiatly(false);
				showNetworkErroDialog();
			}
		});

		WelletApplication.getApplication().getRequestQueue().add(termRequest);
		showProgressImeadiatly(true);
	}

	
	
	/**
	 * Returns the detail of the first content entry with the given type, or an empty string when
	 * the response, its contents or a matching entry is missing.
	 */
	private String getContentByType(int type){
		if(termService != null){
			if(termService.contents != null){
				for(TermServiceEntity.Content ct: termService.contents){
					if(ct.type == type){
						return ct.detail;
					}
				}
			}
		}
		
		return "";
	}

	@Override
	protected void initAction() {
		super.initAction();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The terms and policy ids are matched but do nothing here.
		case R.id.stipulation_terms:
			
			break;
		case R.id.stipulation_policy:
			
			break;
		default:
			// The back control is the menu button's parent view; anything else goes to the base
			// handler.
			if (view == menuBtn.getParent()) {
				FragmentManager fm = getFragmentManager();
				fm.popBackStack();
			} else {
				super.onClick(view);
			}
			break;
		}

	}
}
