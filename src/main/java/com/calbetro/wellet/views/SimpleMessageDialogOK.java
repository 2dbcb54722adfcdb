/*
 * Abstract message dialog. The constructor builds a separate full-screen mDialog with no title
 * from a layout, fills tv_mess and tv_title, and shows it at once. btn_ok calls the subclass's
 * onOKClicked and then dismisses, and the instance itself only carries mDialog.
 */
package com.calbetro.wellet.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import com.calbetro.welletbluetooth.R;

public abstract class SimpleMessageDialogOK extends Dialog {
	public Dialog mDialog;

	/**
	 * Runs on an OK click, before mDialog is dismissed.
	 */
	abstract public void onOKClicked();

	public SimpleMessageDialogOK(Context context, String mess, String title) {
		// The default layout must provide tv_mess, tv_title and btn_ok.
		this(context, mess, title, R.layout.dialog_simple_message_ok);
	}

	/** Builds and shows mDialog from the layout; a btn_cancel in it only closes the dialog. */
	protected SimpleMessageDialogOK(Context context, String mess, String title, int layout) {
		super(context);
		mDialog = new Dialog(context, android.R.style.Theme_Dialog);
		Window window = mDialog.getWindow();
		// A transparent window background, so only the layout draws.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setGravity(Gravity.CENTER);
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Window features must be requested before the setContentView call below.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(layout, null);
		((TextView) view.findViewById(R.id.tv_mess)).setText(mess);
		
		((TextView) view.findViewById(R.id.tv_title)).setText(title);

		view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onOKClicked();
				mDialog.dismiss();
			}
		});
		View cancel = view.findViewById(R.id.btn_cancel);
		if (cancel != null) {
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
		}
		mDialog.setContentView(view);
		// Back and outside touches do not close it; only its buttons do.
		mDialog.setCancelable(false);
		// Called from the constructor, so creating the object displays the dialog.
		mDialog.show();
	}
}
