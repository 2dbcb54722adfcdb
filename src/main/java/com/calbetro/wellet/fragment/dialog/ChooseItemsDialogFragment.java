/*
 * Single-choice list dialog. It is built with an optional title and the item labels, and reports
 * the tapped position and its label to the listener set through setOnItemsChooseListener. Without
 * a listener, a tap only closes the dialog.
 */
package com.calbetro.wellet.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

@SuppressLint("ValidFragment")
public class ChooseItemsDialogFragment extends DialogFragment {
    private ChooseItemsListener onItemsChooseListener;
    private String itemsList[];
    private String title;

    public ChooseItemsDialogFragment() {
    }

    @SuppressLint("ValidFragment")
    public ChooseItemsDialogFragment(String title, String[] itemsList) {
        this.title = title;
        this.itemsList = itemsList;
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
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null title gives a dialog with no title row.
        if (title != null)
            builder.setTitle(title);
        builder.setItems(itemsList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (onItemsChooseListener != null) {
                    // which is the position in itemsList, so itemsList[which] is the label the
                    // user tapped.
                    onItemsChooseListener.onItemsChoose(which, itemsList[which]);
                }
            }
        });
        return builder.create();
    }
    public interface ChooseItemsListener {
        void onItemsChoose(int which, String selectedItem);
    }

    public void setOnItemsChooseListener(ChooseItemsListener listener) {
        this.onItemsChooseListener = listener;
    }
}
