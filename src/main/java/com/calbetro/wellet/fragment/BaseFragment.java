/*
 * Supplies the shared behaviour of the app's screen fragments. Static helpers push a fragment into
 * the activity's container under a back-stack name derived from its level. The class also binds
 * the common header views and shows popups for errors and progress. onActivityCreated looks up the
 * header controls and makes this fragment the click listener on their parent containers. It then
 * calls findView, initData and initAction in that order, which subclasses override to look up
 * views, load data and attach listeners. Header clicks open the drawer, go back, or push the
 * history screen one level deeper. The progress dialog is a single instance found under one tag in
 * the activity's fragment manager, and a flag limits network error popups to one at a time.
 */
package com.calbetro.wellet.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.calbetro.wellet.activities.MainActivity;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.fragment.dialog.ErrorPopupFragment;
import com.calbetro.wellet.fragment.dialog.ProgressDialogFrament;
import com.calbetro.welletbluetooth.R;

public class BaseFragment extends Fragment implements View.OnClickListener {
    /**
     * The fragment's root view; subclasses assign it in onCreateView. Every lookup here runs on
     * it, so it must be set before onActivityCreated.
     */
    protected View view;
    protected RelativeLayout actionBar;
    protected RelativeLayout actionBarOverlay;
    protected TextView screenName;
    protected TextView userName;
    protected View menuBtn;
    protected View optionBtn;
    public TextView new_record_status;
    protected ShowcaseView showCase;
    /**
     * Read only by showProgressImeadiatly: while it is nonzero, a hide request leaves the dialog
     * up.
     */
    protected int totalRequest = 0;
    protected boolean isFirstCall = true;
    private static final String NOTICE_DIALOG_TAG = "NoticeDialogTag";
    public static final String PROGRESS_DIALOG_TAG = "ProgressDialogTag";
    /**
     * Depth of this screen; the default of 1 gives the name "Level 1", which the navigation
     * helpers treat as the root level.
     */
    protected int fragmentLevel = 1;
    protected ProgressDialogFrament progressDialogFrament;
    protected Handler mHandler;
    protected ImageLoader mImageLoader;
    private LinearLayout coachMark;
    /**
     * True from the moment a network error popup is shown until one of its buttons is pressed.
     */
    private boolean isShowError;

    /**
     * Pops the topmost back-stack entry named like this fragment's level, along with every entry
     * above it. It then replaces the container's content and pushes the new fragment under that
     * same name. For example, with Level 1, Level 2, Level 3 on the stack, a level-2 fragment pops
     * Level 2 and Level 3, and the stack ends as Level 1, Level 2.
     */
    public static void setFragment(Activity parent, BaseFragment fragment) {
        if (parent != null) {

            FragmentManager fragmentManager = parent.getFragmentManager();
            if (fragmentManager.getBackStackEntryCount() != 0) {
                try {
                    // Failures here, such as a pop after the state has been saved, are swallowed,
                    // and the new transaction still goes ahead.
                    fragmentManager.popBackStackImmediate(fragment.getTransactionName()
                            , FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } catch (Exception e) {
                }
            }

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Uses a fade for this verify screen and for level 1; other levels slide, and the
            // right-hand animations play when they are popped.
            if (fragment instanceof UnknowVerifyFragment) {
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            } else {
                if (!"Level 1".equals(fragment.getTransactionName())) {
                    transaction.setCustomAnimations(R.animator.fragment_slide_left_enter,
                            R.animator.fragment_slide_left_exit,
                            R.animator.fragment_slide_right_enter,
                            R.animator.fragment_slide_right_exit);
                } else {
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                }
            }
            transaction.replace(R.id.container, fragment);
            transaction.addToBackStack(fragment.getTransactionName()).commit();
        }
    }

    /**
     * Same back-stack pop as setFragment, but add leaves the fragments below in the container
     * instead of removing them, and level 1 gets no animation at all.
     */
    public static void setFragmentNoClear(Activity parent, BaseFragment fragment) {
        if (parent != null) {
            FragmentManager fragmentManager = parent.getFragmentManager();
            if (fragmentManager.getBackStackEntryCount() != 0) {
                try {
                    fragmentManager.popBackStackImmediate(fragment.getTransactionName()
                            , FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } catch (Exception e) {
                }
            }

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (!"Level 1".equals(fragment.getTransactionName())) {
                transaction.setCustomAnimations(R.animator.fragment_slide_left_enter,
                        R.animator.fragment_slide_left_exit,
                        R.animator.fragment_slide_right_enter,
                        R.animator.fragment_slide_right_exit);
            }
            transaction.add(R.id.container, fragment);
            transaction.addToBackStack(fragment.getTransactionName()).commit();
        }

    }


    public interface NewRecordStatusListener {
        public void set_new_record_status(boolean new_record_status);

        public boolean get_new_record_status();
    }

    /**
     * Set only when attached to MainActivity; code that calls it checks the activity type first.
     */
    public BaseFragment.NewRecordStatusListener mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any MainActivity must implement NewRecordStatusListener; otherwise attach fails with a
        // ClassCastException naming the activity.
        if (activity instanceof MainActivity) {
            try {
                mCallback = (BaseFragment.NewRecordStatusListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " NewRecordStatusListener");
            }
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    public void onActivityCreated(Bundle savedInstanceState) {
        // Each header control is optional. Listeners go on its parent container, which onClick
        // then matches by comparing parents.
        menuBtn = view.findViewById(R.id.common_menu_id);
        if (menuBtn != null) {
            View parent = (View) menuBtn.getParent();
            parent.setOnClickListener(this);
        }
        screenName = (TextView) view.findViewById(R.id.common_screen_name_id);
        if (screenName != null) {
            View parent = (View) screenName.getParent();
            parent.setOnClickListener(this);
        }
        userName = (TextView) view.findViewById(R.id.common_user_name_id);
        if (userName != null) {
            // Shows the saved nickname, or an empty string if none is saved, until a subclass sets
            // another value.
            userName.setText(WelletApplication.getApplication().getSharedPreferencesHelper().getString("USER_NICK_NAME", ""));
            View parent = (View) userName.getParent();
            parent.setOnClickListener(this);
        }
        optionBtn = view.findViewById(R.id.common_option_id);
        if (optionBtn != null) {
            View parent = (View) optionBtn.getParent();
            parent.setOnClickListener(this);
        }
        new_record_status = (TextView) view.findViewById(R.id.common_new_record);
        if (getActivity() instanceof MainActivity) {
            if (new_record_status != null) {
                // The activity's stored flag decides whether the new-record badge shows on each
                // screen as it is created.
                if (mCallback.get_new_record_status()) {
                    new_record_status.setVisibility(View.VISIBLE);
                } else {
                    new_record_status.setVisibility(View.GONE);
                }
            }

        }

        // Views are found first and listeners attached last, so initData can use views from
        // findView, and listeners are attached only after the data is set.
        findView();
        initData();
        initAction();
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Requires onActivityCreated to have run on a layout that contains the common_new_record view,
     * since this field is only set there.
     */
    public void setNewRecordStatusVisible() {
        new_record_status.setVisibility(View.VISIBLE);
    }

    protected void initAction() {
    }

    protected void initData() {
    }

    protected void findView() {
        actionBar = (RelativeLayout) view.findViewById(R.id.common_actionbar);
        actionBarOverlay = (RelativeLayout) view.findViewById(R.id.common_actionbar_overlay);
        coachMark = (LinearLayout) view.findViewById(R.id.coach_mark_master_view);
    }

    public void setFragmentLevel(int level) {
        fragmentLevel = level;
    }

    /**
     * Names the back-stack entry. Fragments at the same level share the name, which is how the
     * helpers and back() find the entry to pop.
     */
    public String getTransactionName() {
        return "Level " + fragmentLevel;
    }

    @Override
    public void onClick(View v) {
        // v is a parent container, because the listeners were attached to the parents.
        if (menuBtn != null && v == menuBtn.getParent()) {
            // On a root screen inside MainActivity the menu opens the drawer; at any deeper level,
            // or in another activity, it acts as Back.
            if (getActivity() instanceof MainActivity && fragmentLevel == 1) {
                ((MainActivity) getActivity()).openDrawer();
            } else {
                getActivity().onBackPressed();
            }
        } else if (optionBtn != null && v == optionBtn.getParent()) {
            // The option control pushes the history screen one level below the current one.
            BaseFragment fragment = new HistoryFragment();
            fragment.setFragmentLevel(fragmentLevel + 1);
            setFragment(getActivity(), fragment);
        } else if (screenName != null && v == screenName.getParent()) {
            // Opens the drawer only when the activity layout has one; the cast then assumes the
            // activity is MainActivity.
            if ((getActivity().findViewById(R.id.drawer_layout)) != null) {
                ((MainActivity) getActivity()).openDrawer();
            }
        }

    }


    protected void showDialog(String title, String message,
                              String buttonPositivetitle, String buttonNegativetitle,
                              DialogInterface.OnClickListener listenerPositive,
                              DialogInterface.OnClickListener listenerNegative) {
        // Nothing is shown once the fragment is detached or has no fragment manager.
        if (getActivity() == null || !isAdded()
                || getFragmentManager() == null) {
            return;
        }
        ErrorPopupFragment popup = new ErrorPopupFragment(title, message, buttonPositivetitle, buttonNegativetitle,
                listenerPositive, listenerNegative);
        popup.show(getFragmentManager(), NOTICE_DIALOG_TAG);
    }

    protected void showNetworkErroDialog() {
        // While a network error popup is up, further failures show nothing more, such as those
        // from other requests that share one error listener.
        if (getActivity() == null || !isAdded() || isShowError) {
            return;
        }
        showDialog("Network Error", getResources().getString(R.string.common_error_content_title), "OK", null, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Either button clears the flag, so the next failure can show a popup again.
                isShowError = false;
            }
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                isShowError = false;
            }
        });
        isShowError = true;
    }

    protected void showEnterFieldErrorDialog() {
        showDialog(getString(R.string.create_enter_dialog_title),
                getString(R.string.create_enter_content_dialog_title), "OK", null, null, null);
    }

    /**
     * Shows or hides the shared progress dialog found under PROGRESS_DIALOG_TAG in the activity's
     * fragment manager; any failure during the lookup returns without a change.
     */
    protected void showProgressImeadiatly(boolean isShow) {
        if (getActivity() == null) {
            return;
        }
        ProgressDialogFrament progressFrament;
        try {
            progressFrament = (ProgressDialogFrament) getActivity().getFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
            // Hiding when no dialog exists does nothing.
            if (progressFrament == null && !isShow) {
                return;
            }
            if (!isShow) {
                // Dismisses only a dialog that has been added, and only while totalRequest is 0.
                if (progressFrament.isAdded() && totalRequest == 0) {
                    progressFrament.dismiss();
                }
                return;
            }
            if (progressFrament != null && progressFrament.getFragmentManager() != null) {
                // Already added, or being added, under the tag: adding it again would throw.
                return;
            }
        } catch (Exception e) {
            return;
        }
        // Reaching here means either no dialog was found or the one found has no manager, in which
        // case that same instance is shown again.
        if (progressFrament == null) {
            progressFrament = ProgressDialogFrament.newInstance();
        }
        progressFrament.setCancelable(false);
        progressFrament.setCancelable(false);
        // Any failure while showing, such as after the activity has saved its state, is swallowed
        // and no dialog appears.
        try {
            progressFrament.show(getActivity().getFragmentManager(), PROGRESS_DIALOG_TAG);
            // Added now, so that the next lookup by the tag finds it instead of adding a second.
            getActivity().getFragmentManager().executePendingTransactions();
        } catch (Exception e) {
        }
    }

    /**
     * Pops this fragment's level entry and everything above it; nothing happens when the back
     * stack is empty or no entry has that name.
     */
    protected void back() {
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        if (fragmentManager.getBackStackEntryCount() != 0) {
            try {
                fragmentManager.popBackStackImmediate(getTransactionName()
                        , FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds, but does not show, a full-screen dialog with no title on a transparent background,
     * holding the given layout; a touch outside its content closes it.
     */
    public Dialog prepareForCoachMark(int layout) {
        Dialog dialog = new Dialog(getActivity(), R.style.FullScreenDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Default for fragments that do not override it: false.
     */
    public boolean onBackPressed() {
        return false;
    }
}
