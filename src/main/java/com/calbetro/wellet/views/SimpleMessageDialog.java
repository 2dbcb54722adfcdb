package com.calbetro.wellet.views;

import android.content.Context;

import com.calbetro.welletbluetooth.R;

/**
 * The confirm twin of SimpleMessageDialogOK: the constructor builds and shows mDialog, OK calls
 * onOKClicked and closes it, Cancel only closes it.
 */
public abstract class SimpleMessageDialog extends SimpleMessageDialogOK {

	public SimpleMessageDialog(Context context, String mess, String title) {
		super(context, mess, title, R.layout.dialog_simple_message);
	}
}
