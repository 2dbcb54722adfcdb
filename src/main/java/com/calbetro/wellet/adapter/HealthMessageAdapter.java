/*
 * Wraps ArrayAdapter for a list of message strings, passing the row layout, text view id and list
 * straight through.
 */
package com.calbetro.wellet.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class HealthMessageAdapter extends ArrayAdapter<String> {

	public HealthMessageAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
		super(context, resource, textViewResourceId, objects);

	}
	
}
