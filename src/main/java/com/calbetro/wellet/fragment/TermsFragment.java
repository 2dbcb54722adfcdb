/*
 * Shows the terms text, fetched from the server in the app's language, under a header with a back
 * control. initData queues a Volley request whose URL carries a language code. The response is
 * kept in termService, and the detail of its content with type 1 is put into the term text view. A
 * progress indicator stays up until a response or an error arrives.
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

public class TermsFragment extends BaseFragment {

	protected TermServiceEntity termService;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_terms, null);
		return view;
	}

	@Override
	protected void findView() {
		super.findView();
		screenName.setText("Terms Of User");
		menuBtn.setBackgroundResource(R.drawable.common_ico_back);
		((View) optionBtn.getParent()).setVisibility(View.INVISIBLE);
		((View) userName.getParent()).setVisibility(View.INVISIBLE);

	}

	@Override
	protected void initAction() {
		super.initAction();
	}
	
	@Override
	protected void initData() {
		getTermService();
	}
	
	private void getTermService(){
		String language = WelletApplication.getApplication().getLocale();
		
		// Known language codes are mapped to the numeric codes formatted into the URL: English 2,
		// Korean 1, Chinese 3 and Japanese 4. Any other locale string is formatted into the URL
		// unchanged.
		if(Locale.ENGLISH.getLanguage().equals(language)){
			language = "2";
		}else if(Locale.KOREAN.getLanguage().equals(language)){
			language = "1";
		}else if(Locale.CHINESE.getLanguage().equals(language)){
			language = "3";
		}else if(Locale.JAPANESE.getLanguage().equals(language)){
			language = "4";
		}
		String termUrl = String.format(ServerConfig.API_TERM, language);

		SimpleJSONRequest<TermServiceEntity> termRequest = new SimpleJSONRequest<TermServiceEntity>(termUrl,
				TermServiceEntity.class, null, new Response.Listener<TermServiceEntity>() {

					@Override
					public void onResponse(TermServiceEntity response) {
						// Responses that arrive after the fragment has detached are ignored,
						// because the code below uses the view and the activity.
						if (getActivity() == null || !isAdded())
							return;
						termService = response;
						((TextView)view.findViewById(R.id.term)).setText(getContentByType(1));
						showProgressImeadiatly(false);
					}

				}, new Response.ErrorListener() {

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
	 * Returns the detail of the first content whose type matches. It returns an empty string when
	 * the response, its content list or a match is missing.
	 */
	private String getContentByType(int type){
		if(termService == null || termService.contents == null)
			return "";
		for(TermServiceEntity.Content content : termService.contents){
			if(content.type == type)
				return content.detail;
		}
		return "";
	}

	@Override
	public void onClick(View v) {
		// The two stipulation ids do nothing here. Only the back control, matched by the menu
		// button's parent, pops the back stack, and other clicks go to the base handler.
		switch (v.getId()) {
		case R.id.stipulation_terms:
			
			break;
		case R.id.stipulation_policy:
			break;
		default:
			if(v == menuBtn.getParent())
			{
				FragmentManager fm = getFragmentManager();
				fm.popBackStack();
			}
			else
				super.onClick(v);
			break;
		}
	}

}
