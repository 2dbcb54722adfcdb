package com.calbetro.wellet.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import com.calbetro.welletbluetooth.R;

/**
 * The confirm twin of SimpleMessageDialogOK: the constructor builds and shows mDialog, OK calls
 * onOKClicked and closes it, Cancel only closes it.
 */
public abstract class SimpleMessageDialog extends Dialog {
	public Dialog mDialog;

	abstract public void onOKClicked();

	public SimpleMessageDialog(Context context, String mess, String title) {
		super(context);
		mDialog = new Dialog(context, android.R.style.Theme_Dialog);
		Window window = mDialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setGravity(Gravity.CENTER);
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_simple_message, null);
		((TextView) view.findViewById(R.id.tv_mess)).setText(mess);
		((TextView) view.findViewById(R.id.tv_title)).setText(title);

		view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onOKClicked();
				mDialog.dismiss();
			}
		});
		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		mDialog.setContentView(view);
		mDialog.setCancelable(false);
		mDialog.show();
	}
}
