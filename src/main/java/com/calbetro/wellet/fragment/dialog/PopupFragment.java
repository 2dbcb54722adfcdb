/*
 * Full-screen popup that inflates a layout chosen by the caller and reports taps on a given list
 * of view ids. The caller passes the layout and ids to the constructor, and may register a
 * listener and preselect a radio button with setSelection before the popup is shown.
 * onActivityCreated makes the window background transparent and wires the clicks. A tap on a
 * listed view reports its id and closes the popup 200 ms later; a tap elsewhere on the root view
 * closes it at once.
 */
package com.calbetro.wellet.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.calbetro.welletbluetooth.R;

@SuppressLint("ValidFragment")
public class PopupFragment extends DialogFragment implements View.OnClickListener {
    public interface IPopupItemSelected {
        public void onPopupItemSelected(int id);
    }

    IPopupItemSelected onPopupItemSelected;
    int layoutID;
    /**
     * Ids are looked up in the inflated layout, and ids not present there are skipped.
     */
    private Integer[] listItemID;
    /**
     * -1 means no preselection.
     */
    private int selectedId = -1;
    protected View view;

    public PopupFragment() {
    }

    public PopupFragment(int layoutID, Integer[] listItemID) {
        this.layoutID = layoutID;
        this.listItemID = listItemID;
        // No frame: together with the transparent window background, only the inflated layout is
        // visible.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, it has lost its constructor's values and its listener: it closes.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    public void setOnPopupItemSelected(IPopupItemSelected _onPopupItemSelected) {
        onPopupItemSelected = _onPopupItemSelected;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(layoutID, container, false);
        findViews(view);
        return view;
    }

    /**
     * Hook for subclasses to look up their views once the layout is inflated; it is empty here.
     */
    protected void findViews(View view) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        initAction();
        super.onActivityCreated(savedInstanceState);
    }

    public void setSelection(int id) {
        selectedId = id;
    }

    protected void initAction() {
        // Only layouts that contain the trend_spinner_id RadioGroup take a preselection; others
        // ignore it.
        if (selectedId != -1) {
            if (view.findViewById(R.id.trend_spinner_id) != null) {
                ((RadioGroup) view.findViewById(R.id.trend_spinner_id)).check(selectedId);
            }
        }
        // The root view catches taps outside the listed items and closes the popup. A listed
        // item's own click listener handles taps on that item instead.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        if (listItemID != null) {
            for (int i = 0; i < listItemID.length; i++) {
                View itemView = view.findViewById(listItemID[i]);
                if (itemView != null) {
                    itemView.setOnClickListener(this);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Without a listener, taps on listed items neither report anything nor close the popup.
        if (onPopupItemSelected != null) {
            onPopupItemSelected.onPopupItemSelected(v.getId());
            // dismiss runs 200 ms after the listener returns, posted through a new Handler on the
            // current thread.
            Handler hanler = new Handler();
            hanler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 200);
        }

    }
}
