/*
 * Shows the hair-loss result for the answers that Step1 passes as JSON under MEDICAL_DATA.
 * findView binds the text views and then parses the entity. calculateResult scores the questions,
 * picks a special result from the option ids of the special questions and a general result from
 * the total score, and fills the views. The restart button opens a fresh Step1 one fragment level
 * lower.
 */
package com.calbetro.wellet.fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calbetro.wellet.entities.HairTestEntity;
import com.calbetro.wellet.entities.HairTestMainTitleEntity;
import com.calbetro.wellet.entities.HairTestQuestionEntity;
import com.calbetro.wellet.entities.HairTestQuestionOptionEntity;
import com.calbetro.wellet.entities.HairTestResultEntity;
import com.calbetro.wellet.entities.HairTestSpecialResultEntity;
import com.calbetro.welletbluetooth.R;

import java.util.ArrayList;

public class MedicalTestHairLossFragmentStep2 extends BaseFragment {

	private HairTestEntity mHairTestEntity;
	private Bundle mBundle;
	private TextView mTvHairTestSpecialTitle;
	private TextView mTvHairTestGeneralTitle;
	private TextView mTvHairTestSpecialContent;
	private TextView mTvHairTestGeneralContent;
	private TextView mTvHairTestSpecialResultTitle;
	private TextView mTvHairTestGeneralResultTitle;
	private TextView mTvHairTestSpecialResultContent;
	private TextView mTvHairTestGeneralResultContent;
	private ArrayList<HairTestMainTitleEntity> mMainTitles;
	private ArrayList<HairTestSpecialResultEntity> mSpecialResults;
	private ArrayList<HairTestQuestionEntity> mQuestions;
	private ArrayList<HairTestResultEntity> mResults;
	private HairTestSpecialResultEntity mSpecialResult;
	private HairTestResultEntity mResult;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_medical_test_hair_loss_step2, null);
		// findView passes this to initData, which reads MEDICAL_DATA from it directly. The
		// fragment must therefore be opened with arguments, as Step1 does.
		mBundle = getArguments();

		return view;
	}

	@Override
	protected void findView() {
		super.findView();

		screenName.setText(getResources().getString(R.string.medical_loss_hair_self_test_title));

		menuBtn.setBackgroundResource(R.drawable.common_ico_back);
		((View) optionBtn.getParent()).setVisibility(View.INVISIBLE);
		((View) userName.getParent()).setVisibility(View.INVISIBLE);

		mTvHairTestSpecialTitle = (TextView) view.findViewById(R.id.tv_hair_test_special_title);
		mTvHairTestSpecialContent = (TextView) view.findViewById(R.id.tv_hair_test_special_content);
		mTvHairTestSpecialResultTitle = (TextView) view.findViewById(R.id.tv_hair_test_special_result_title);
		mTvHairTestSpecialResultContent = (TextView) view.findViewById(R.id.tv_hair_test_special_result_content);

		mTvHairTestGeneralTitle = (TextView) view.findViewById(R.id.tv_hair_test_general_title);
		mTvHairTestGeneralContent = (TextView) view.findViewById(R.id.tv_hair_test_general_content);
		mTvHairTestGeneralResultTitle = (TextView) view.findViewById(R.id.tv_hair_test_general_result_title);
		mTvHairTestGeneralResultContent = (TextView) view.findViewById(R.id.tv_hair_test_general_result_content);

		// Runs after the views are bound, because calculateResult ends by writing into them.
		initData(mBundle);

	}

	private void initData(Bundle arguments) {

		String hairTestData = arguments.getString("MEDICAL_DATA");

		Gson gson = new Gson();
		mHairTestEntity = gson.fromJson(hairTestData, HairTestEntity.class);

		if (mHairTestEntity != null) {
			mQuestions = mHairTestEntity.getQuestions();
			// With no questions nothing is scored, and the text views keep their layout contents.
			if (mQuestions != null && mQuestions.size() != 0) {
				calculateResult();
			}
		}

	}

	private void calculateResult() {
		mMainTitles = mHairTestEntity.getMainTitles();
		mSpecialResults = mHairTestEntity.getSpecialResults();
		mResults = mHairTestEntity.getResults();

		ArrayList<Integer> combinationForSpecialCase = new ArrayList<Integer>();

		for (int i = 0; i < mQuestions.size(); i++) {
			HairTestQuestionEntity question = mQuestions.get(i);
			// getOptions is iterated directly; Step1 removes questions without options before
			// passing the list on.
			for (HairTestQuestionOptionEntity option : question.getOptions()) {
				if (option.isSelected()) {
					// Options of special questions add only their ids to the special-case key, in
					// question order and then option order.
					if (question.isSpecial()) {
						combinationForSpecialCase.add(option.getId());
					} else {
						if (!question.isMultiChoice()) {
							// For single choice, the first selected option's score becomes the
							// question score and the option loop stops. Multi-choice adds every
							// selected option's score; for example, selected scores 2 and 3 add 5
							// to the question's current score.
							question.setScore(option.getScore());
							break;
						} else {
							question.increaseScore(option.getScore());
						}
					}
				}
			}
			// Each question's score as it stands after the option loop, special questions
			// included, is added to the test total.
			mHairTestEntity.increaseScore(question.getScore());
		}

		for (HairTestSpecialResultEntity specialResult : mSpecialResults) {
			// The collected id list is compared with each combination using equals. If several
			// match, the last one wins; if none matches, mSpecialResult stays null.
			if (specialResult.getCombinations().equals(combinationForSpecialCase)) {
				mSpecialResult = specialResult;
			}
		}

		// Starts from the first result, so mResults must not be empty. Each later entry whose
		// getMaxRange is at or below the total replaces it. For example, with thresholds 0, 10 and
		// 20 in that order, a total of 15 selects the entry with 10.
		mResult = mResults.get(0);
		for (HairTestResultEntity result : mResults) {
			if (mHairTestEntity.getScore() >= result.getMaxRange()) {
				mResult = result;
			}
		}
		updateResultView();
	}

	private void updateResultView() {
		// Without a matching special combination, the special result views keep whatever the
		// layout sets.
		if (mSpecialResult != null) {
			mTvHairTestSpecialResultTitle.setText(mSpecialResult.getTitle());
			mTvHairTestSpecialResultContent.setText(mSpecialResult.getContent());
		}

		// Entry 0 of the main titles heads the special section and entry 1 the general one, so the
		// JSON needs at least two.
		mTvHairTestSpecialTitle.setText(mMainTitles.get(0).getTitle());
		mTvHairTestGeneralTitle.setText(mMainTitles.get(1).getTitle());

		mTvHairTestSpecialContent.setText(mMainTitles.get(0).getContent());
		mTvHairTestGeneralContent.setText(mMainTitles.get(1).getContent());

		mTvHairTestGeneralResultTitle.setText(mResult.getTitle());
		mTvHairTestGeneralResultContent.setText(mResult.getContent());
	}

	@Override
	protected void initAction() {
		super.initAction();

		view.findViewById(R.id.skinage_test_restart_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == menuBtn.getParent()) {
			FragmentManager fm = getFragmentManager();
			fm.popBackStack();
		} else if (v.getId() == R.id.skinage_test_restart_btn) {
			BaseFragment fragment = new MedicalTestHairLossFragmentStep1();
			// One level lower than this result, which is the level Step1 had when it opened this
			// fragment.
			fragment.setFragmentLevel(fragmentLevel - 1);
			setFragment(getActivity(), fragment);
		} else {
			super.onClick(v);
		}
	}
}
