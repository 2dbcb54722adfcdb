package com.calbetro.wellet.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A screen that is a WebView showing its URL; pages it links to open in the same view. Made
 * without a URL, it stays blank.
 */
@SuppressLint("ValidFragment")
public class WebViewFragment extends BaseFragment {
	private String url;

	public WebViewFragment() {
	}

	public WebViewFragment(String url) {
		this.url = url;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		webView.setWebViewClient(new WebViewClient());
		if (url != null) {
			webView.loadUrl(url);
		}
		view = webView;
		return view;
	}
}
