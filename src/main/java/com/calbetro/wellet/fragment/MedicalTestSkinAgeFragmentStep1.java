/*
 * Shows the skin-age questionnaire from the skin test part of the localized quiz JSON, listed
 * through SkinTestQuestionAdapter. The result button takes the adapter's current data as the
 * answers and checks that every question is marked selected. If so, it passes the skin test as
 * JSON under MEDICAL_DATA to MedicalTestSkinAgeFragmentStep2 one level deeper; otherwise it shows
 * a toast.
 */
package com.calbetro.wellet.fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.calbetro.wellet.adapter.SkinTestQuestionAdapter;
import com.calbetro.wellet.entities.MedicalTestEntity;
import com.calbetro.wellet.entities.SkinTestEntity;
import com.calbetro.wellet.entities.SkinTestQuestionEntity;
import com.calbetro.wellet.utils.GeneralUtil;
import com.calbetro.wellet.utils.LogUtil;
import com.calbetro.wellet.utils.PrefsUtils;
import com.calbetro.welletbluetooth.R;

import java.util.ArrayList;

public class MedicalTestSkinAgeFragmentStep1 extends BaseFragment {

	private SkinTestQuestionAdapter mSkinTestQuestionAdapter;
	private ListView mListViewSkinQuestion;
	private MedicalTestEntity mMedicalTestEntity;
	private SkinTestEntity mSkinTestEntity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_medical_test_skinage_step1, null);
		return view;
	}

	@Override
	protected void findView() {
		super.findView();

		screenName.setText(getResources().getString(R.string.medical_skin_age_self_test_title));

		menuBtn.setBackgroundResource(R.drawable.common_ico_back);
		((View) optionBtn.getParent()).setVisibility(View.INVISIBLE);
		((View) userName.getParent()).setVisibility(View.INVISIBLE);

		mListViewSkinQuestion = (ListView) view.findViewById(R.id.lv_skin_test_question);

	}

	@Override
	protected void initData() {
		super.initData();

		String lang = GeneralUtil.getMedicalLanguage();
		// Same file as the hair test, chosen by the language string; only its skin test part is
		// used here.
		String json = GeneralUtil.readFromfile("medical_test/json_quizze" + lang + ".json", getActivity());

		Gson gson = new Gson();
		mMedicalTestEntity = gson.fromJson(json, MedicalTestEntity.class);
		mSkinTestEntity = mMedicalTestEntity.getSkinTest();

		mSkinTestQuestionAdapter = new SkinTestQuestionAdapter(getActivity(), mSkinTestEntity.getQuestions());
		// mListViewSkinQuestion is assigned in findView, so findView must run before initData.
		mListViewSkinQuestion.setAdapter(mSkinTestQuestionAdapter);
	}

	@Override
	protected void initAction() {
		super.initAction();

		view.findViewById(R.id.skinage_test_result_view_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == menuBtn.getParent()) {
			FragmentManager fm = getFragmentManager();
			fm.popBackStack();
		} else if (v.getId() == R.id.skinage_test_result_view_btn) {
			// The adapter's data is taken as the current answers and stored in the entity before
			// the check and the serialization, so Step2 receives the selection flags.
			mSkinTestEntity.setQuestions(mSkinTestQuestionAdapter.getData());
			LogUtil.d("mSkinTestQuestionAdapter.getData()", PrefsUtils.toJson(mSkinTestQuestionAdapter.getData()));
			if (!hasSelectedAll(mSkinTestEntity.getQuestions())) {
				Toast.makeText(getActivity(), getString(R.string.medical_you_must_answer_all_questions_title), Toast.LENGTH_LONG).show();
			} else {
				String skinTestDataJson = PrefsUtils.toJson(mSkinTestEntity);
				BaseFragment fragment = new MedicalTestSkinAgeFragmentStep2();
				Bundle bundle = new Bundle();
				bundle.putString("MEDICAL_DATA", skinTestDataJson);
				fragment.setArguments(bundle);
				// Step2's restart button subtracts one again, so a new Step1 comes back at this
				// level.
				fragment.setFragmentLevel(fragmentLevel + 1);
				setFragment(getActivity(), fragment);
			}
		} else {
			super.onClick(v);
		}
	}

	/**
	 * Checks only each question's own selected flag, not its options. An empty list passes.
	 */
	private boolean hasSelectedAll(ArrayList<SkinTestQuestionEntity> questions) {
		for (SkinTestQuestionEntity question : questions) {
			if (!question.isSelected()) {
				return false;
			}
		}
		return true;
	}

}
