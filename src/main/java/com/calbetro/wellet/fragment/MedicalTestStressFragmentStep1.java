/*
 * Runs the first step of the stress self-test. It loads a localized question set from a bundled
 * JSON asset, shows it in a list and collects the user's option choices. Option toggles arrive as
 * local broadcasts from the option adapter. The receiver writes each toggle into the shared
 * question list and refreshes the list, and it is registered only between onResume and onPause. On
 * the result button the whole test entity, answers included, is turned into JSON and passed as an
 * argument to step two.
 */
package com.calbetro.wellet.fragment;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.calbetro.wellet.adapter.StressTestQuestionAdapter;
import com.calbetro.wellet.adapter.StressTestQuestionOptionAdapter;
import com.calbetro.wellet.entities.MedicalTestEntity;
import com.calbetro.wellet.entities.StressTestEntity;
import com.calbetro.wellet.entities.StressTestQuestionEntity;
import com.calbetro.wellet.entities.StressTestQuestionOptionEntity;
import com.calbetro.wellet.utils.GeneralUtil;
import com.calbetro.wellet.utils.PrefsUtils;
import com.calbetro.welletbluetooth.R;

import java.util.ArrayList;

public class MedicalTestStressFragmentStep1 extends BaseFragment {
	/**
	 * The adapter displays these same question entities, so flag changes made by the receiver
	 * appear after notifyDataSetChanged.
	 */
	private ArrayList<StressTestQuestionEntity> mQuestions;
	private StressTestEntity mStressTestEntity;
	private MedicalTestEntity mMedicalTestEntity;
	private ListView mListViewStressQuestion;
	private StressTestQuestionAdapter mStressTestQuestionAdapter;
	
	@Override
	protected void initData() {
		super.initData();
		
		// The language string goes between the base name and the .json extension, so each
		// supported language needs its own asset file.
		String lang = GeneralUtil.getMedicalLanguage();
		String json = GeneralUtil.readFromfile("medical_test/json_quizze" + lang +".json", getActivity());
		Gson gson = new Gson();
		mMedicalTestEntity = gson.fromJson(json, MedicalTestEntity.class);
		
		mStressTestEntity = mMedicalTestEntity.getStressTest();
		
		mQuestions = mStressTestEntity.getQuestions();
		
		mStressTestQuestionAdapter = new StressTestQuestionAdapter(getActivity(), mQuestions);
		
		// Uses the list view looked up in findView; if findView has not run yet, this call throws.
		mListViewStressQuestion.setAdapter(mStressTestQuestionAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered on every resume and removed on every pause, so selections are applied only
		// while the screen is in the foreground and the receiver is never registered twice.
		initReceiver();
	}
	
	private void initReceiver(){
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateQuestionReceiver, new IntentFilter("com.calbetro.wellet.adapter.StressTestQuestionOptionAdapter.UPDATE_QUESTION"));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		releaseReceiver();
	}
	
	private void releaseReceiver(){
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateQuestionReceiver);
	}
	/**
	 * Handles the option adapter's update broadcast; the action string in initReceiver must match
	 * the one the adapter sends.
	 */
	private BroadcastReceiver mUpdateQuestionReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();

			if(extras!=null){
				// Missing keys default to the first question, the first option and unselected.
				int questionIndex = extras.getInt(StressTestQuestionOptionAdapter.QUESTION_INDEX, 0);
				int listItemIndex = extras.getInt(StressTestQuestionOptionAdapter.LIST_VIEW_ID_POSITION, 0);
				boolean state = extras.getBoolean(StressTestQuestionOptionAdapter.SELECTED_STATE, false);
				
				// Both indexes come from the sender and must be inside the loaded lists, or get
				// throws IndexOutOfBoundsException.
				StressTestQuestionEntity question = mQuestions.get(questionIndex);
				StressTestQuestionOptionEntity option = question.getOptions().get(listItemIndex);
				option.setSelected(state);
				
				// Redraws the whole question list so the changed option shows its new state.
				mStressTestQuestionAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_medical_test_stress_step1, null);
		return view;
	}
	
	@Override
	protected void findView() {
		super.findView();
		screenName.setText(getResources().getString(
				R.string.medical_stress_self_test_title));
		menuBtn.setBackgroundResource(R.drawable.common_ico_back);
		((View)optionBtn.getParent()).setVisibility(View.INVISIBLE);
		((View)userName.getParent()).setVisibility(View.INVISIBLE);
		
		// Must be found here, before initData sets its adapter.
		mListViewStressQuestion = (ListView) view.findViewById(R.id.lv_stress_test_question);
	}
	
	@Override
	protected void initAction() {
		super.initAction();
		view.findViewById(R.id.stress_test_result_view_btn).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// The back control is the menu button's parent view; tapping it pops this screen off the
		// back stack.
		if (v == menuBtn.getParent()) {
			FragmentManager fm = getFragmentManager();
			fm.popBackStack();
		} else if (v.getId() == R.id.stress_test_result_view_btn) {/* View Result */
			// Write the edited questions back before serializing so step two sees every selection.
			mStressTestEntity.setQuestions(mQuestions);
			String stressTestDataJson = PrefsUtils.toJson(mStressTestEntity);
			
			BaseFragment fragment = new MedicalTestStressFragmentStep2();
			Bundle bundle = new Bundle();
			// Step two reads this exact key in its own initData.
			bundle.putString("MEDICAL_DATA", stressTestDataJson);
			fragment.setArguments(bundle);
			// Pushes the result screen one level deeper than this one.
			fragment.setFragmentLevel(fragmentLevel + 1);
			setFragment(getActivity(), fragment);
		} else {
			super.onClick(v);
		}
	}
}
