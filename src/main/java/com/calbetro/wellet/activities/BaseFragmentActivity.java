/*
 * Shared base for the app's activities. It shows and hides one progress dialog, which it finds by
 * a fixed tag, and it shows popups with up to two buttons. It also offers the back key to the
 * fragment in the container before the activity handles it. Subclasses call the dialog helpers and
 * inherit the back handling.
 */
package com.calbetro.wellet.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.calbetro.wellet.fragment.BaseFragment;
import com.calbetro.wellet.fragment.dialog.ErrorPopupFragment;
import com.calbetro.wellet.fragment.dialog.ProgressDialogFrament;
import com.calbetro.welletbluetooth.R;

public class BaseFragmentActivity  extends Activity{

	/**
	 * Tag under which the progress dialog is added and looked up, so a hide call finds the dialog
	 * a show call added. The popup in showDialog is added under the same tag.
	 */
	public static final String PROGRESS_DIALOG_TAG = "ProgressDialogTag";
	
	/**
	 * True adds the tagged dialog as non-cancelable, reusing one already in the manager. False
	 * dismisses it if it is added. Exceptions in either branch are caught and ignored.
	 */
	protected void showProgressImeadiatly(boolean showingDialog) {
		if (this != null) {
			ProgressDialogFrament dialog = (ProgressDialogFrament) getFragmentManager().findFragmentByTag(
					PROGRESS_DIALOG_TAG);
			if (showingDialog) {
				if (dialog == null) {
					dialog = ProgressDialogFrament.newInstance();
				}
				dialog.setCancelable(false);
				dialog.setCancelable(false);
				try {
					dialog.show(getFragmentManager(), PROGRESS_DIALOG_TAG);
					// Commits the add at once, so that a screen's lookup by the tag finds it instead of adding a second.
					getFragmentManager().executePendingTransactions();
				} catch (Exception e) {
				}
			} else {
				try {
					if (dialog.isAdded()) {
						dialog.dismiss();
					}
				} catch (Exception e) {
				}

			}
		}
	}

	protected void showDialog(String title, String message, String buttonPositivetitle,
			String buttonNegativetitle, final DialogInterface.OnClickListener listenerPositive,
			final DialogInterface.OnClickListener listenerNegative) {
		ErrorPopupFragment dialog = new ErrorPopupFragment(title, message, buttonPositivetitle,
				buttonNegativetitle, listenerPositive, listenerNegative);
		dialog.show(getFragmentManager(), PROGRESS_DIALOG_TAG);
	}

	/**
	 * neu xay ra network error
	 * */
	protected void showNetworkErroDialog() {
		// Only one button is wanted here: the negative title and both listeners are passed as
		// null.
		showDialog("Network Error!", "Please check your internet connection.", "OK", null, null, null);
	}

	@Override
	public void onBackPressed() {
		// The fragment gets the first say; when it returns true, the activity does nothing more.
		BaseFragment fragment = (BaseFragment) getFragmentManager().findFragmentById(R.id.container);
		if (fragment == null || !fragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			BaseFragment fragment = (BaseFragment) getFragmentManager().findFragmentById(
					R.id.container);
			// A key the fragment consumed stops here, and onKeyDown returns true without the
			// superclass seeing it.
			if (fragment != null && fragment.onBackPressed()) {
				break;
			}
			FragmentManager fm = getFragmentManager();
			// With one entry left the activity finishes, and the key still goes on to the
			// superclass handler.
			if (fm.getBackStackEntryCount() == 1) {
				finish();
			}
		}
			// falls through to the default handling

		default: {
			result = super.onKeyDown(keyCode, event);
		}
			break;
		}
		return result;
	}

}
