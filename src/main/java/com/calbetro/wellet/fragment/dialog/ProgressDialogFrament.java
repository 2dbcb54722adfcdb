/*
 * DialogFragment wrapper around an indeterminate ProgressDialog; callers show it and dismiss it
 * themselves.
 */
package com.calbetro.wellet.fragment.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * The spinning "Loading..." dialog shown while a request runs.
 */
public class ProgressDialogFrament extends DialogFragment {

    /**
     * Takes no arguments, so it does the same as the plain constructor.
     */
    public static ProgressDialogFrament newInstance() {
        return new ProgressDialogFrament();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Indeterminate, so it only spins and never shows a percentage.
        dialog.setIndeterminate(true);
        dialog.setMessage("Loading...");
        return dialog;
    }
}
