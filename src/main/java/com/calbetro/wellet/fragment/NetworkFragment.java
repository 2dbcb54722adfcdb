/*
 * Web page screen; one constructor passes a URL to the parent, the other passes none.
 */
package com.calbetro.wellet.fragment;

import android.annotation.SuppressLint;

@SuppressLint("ValidFragment")
public class NetworkFragment extends WebViewFragment {
	public NetworkFragment(String url) {
		super(url);
	}
	
	public NetworkFragment(){
		
	}
}
