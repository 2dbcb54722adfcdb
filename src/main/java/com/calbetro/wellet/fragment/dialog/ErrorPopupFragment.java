package com.calbetro.wellet.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Message dialog with a positive button and, when its title is given, a negative one. Each
 * button calls its listener, if any, and closes the dialog.
 */
@SuppressLint("ValidFragment")
public class ErrorPopupFragment extends DialogFragment {

    private final String title;
    private final String message;
    private final String positiveTitle;
    private final String negativeTitle;
    private final DialogInterface.OnClickListener positiveListener;
    private final DialogInterface.OnClickListener negativeListener;

    public ErrorPopupFragment() {
        this(null, null, null, null, null, null);
    }

    public ErrorPopupFragment(String title, String message, String positiveTitle,
            String negativeTitle, DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener) {
        this.title = title;
        this.message = message;
        this.positiveTitle = positiveTitle;
        this.negativeTitle = negativeTitle;
        this.positiveListener = positiveListener;
        this.negativeListener = negativeListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, it has lost its constructor's values and its listener: it closes.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(positiveTitle, positiveListener);
        if (title != null) {
            builder.setTitle(title);
        }
        if (negativeTitle != null) {
            builder.setNegativeButton(negativeTitle, negativeListener);
        }
        return builder.create();
    }
}
