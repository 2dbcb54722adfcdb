/*
 * Shows the skin-age result for the test that Step1 passes as JSON. Each question votes for the
 * position of its first selected option. The position with the most votes picks the result whose
 * age id is that position plus one, whose title and note are then shown while the matching age
 * badge is enlarged. The restart button opens a new Step1 one level lower.
 */
package com.calbetro.wellet.fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calbetro.wellet.entities.SkinTestEntity;
import com.calbetro.wellet.entities.SkinTestQuestionEntity;
import com.calbetro.wellet.entities.SkinTestResultEntity;
import com.calbetro.welletbluetooth.R;

import java.util.ArrayList;

public class MedicalTestSkinAgeFragmentStep2 extends BaseFragment {

	private SkinTestEntity mSkinTestEntity;
	private Bundle mBundle;
	private TextView mTvResultNote;
	private TextView mTvResultTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_medical_test_skinage_step2, null);
		mBundle = getArguments();

		return view;
	}

	@Override
	protected void findView() {
		super.findView();

		screenName.setText(getResources().getString(R.string.medical_skin_age_self_test_title));

		menuBtn.setBackgroundResource(R.drawable.common_ico_back);
		((View) optionBtn.getParent()).setVisibility(View.INVISIBLE);
		((View) userName.getParent()).setVisibility(View.INVISIBLE);

		mTvResultNote = (TextView) view.findViewById(R.id.tv_skin_test_result_note);
		mTvResultTitle = (TextView) view.findViewById(R.id.tv_skin_test_result_title);

		// Without arguments nothing is parsed, and the views keep their layout contents.
		if (mBundle != null) {
			initData(mBundle);
		}
	}

	@Override
	protected void initAction() {
		super.initAction();

		view.findViewById(R.id.skinage_test_restart_btn).setOnClickListener(this);
	}

	private void initData(Bundle arguments) {
		String skinData = arguments.getString("MEDICAL_DATA");

		Gson gson = new Gson();
		mSkinTestEntity = gson.fromJson(skinData, SkinTestEntity.class);

		if (mSkinTestEntity != null) {
			calculateResult();
		}
	}

	private void calculateResult() {

		ArrayList<SkinTestQuestionEntity> questions = mSkinTestEntity.getQuestions();
		// One counter per option position, so only option positions 0 to 2 can be counted.
		int[] resultId = new int[3];
		for (int j = 0; j < 3; j++) {
			resultId[j] = 0;
		}

		for (SkinTestQuestionEntity question : questions) {
			for (int i = 0; i < question.getOptions().size(); i++) {
				if (question.getOptions().get(i).isSelected()) {
					// Only the first selected option of each question votes.
					resultId[i] = resultId[i] + 1;
					break;
				}
			}
		}

		int maxVotes = Math.max(resultId[0], Math.max(resultId[1], resultId[2]));
		int ageId = 0;
		// Ties go to the lowest position. For example, counts [2, 2, 1] pick position 0, and
		// counts [1, 2, 1] pick position 1, which becomes ageId 2 below.
		for (int k = 0; k < 3; k++) {
			if (resultId[k] == maxVotes) {
				ageId = k;
				break;
			}
		}
		// Positions 0 to 2 map to age ids 1 to 3, which are matched against the results and used
		// for the badge choice.
		ageId++;
		SkinTestResultEntity ageResult = null;
		ArrayList<SkinTestResultEntity> results = mSkinTestEntity.getResults();
		for (SkinTestResultEntity result : results) {
			if (result.getAgeId() == ageId) {
				ageResult = result;
				break;
			}
		}

		// If no result carries this age id, nothing is shown or enlarged.
		if (ageResult != null) {
			mTvResultTitle.setText(ageResult.getTitle());
			mTvResultNote.setText(ageResult.getNote());

			RelativeLayout skinResult;
			if (ageId == 1) {
				skinResult = (RelativeLayout) view.findViewById(R.id.rl_skin_test_result_age_20);
			} else if (ageId == 2) {
				skinResult = (RelativeLayout) view.findViewById(R.id.rl_skin_test_result_age_30);
			} else {
				skinResult = (RelativeLayout) view.findViewById(R.id.rl_skin_test_result_age_40);
			}
			// enlarge the badge of the resulting age group
			skinResult.getLayoutParams().width = (int) (skinResult.getLayoutParams().width * 1.2);
			// Both sides are scaled by the same factor; for example, a 100-pixel badge becomes 120
			// pixels. The cast drops any fraction.
			skinResult.getLayoutParams().height = (int) (skinResult.getLayoutParams().height * 1.2);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == menuBtn.getParent()) {
			FragmentManager fm = getFragmentManager();
			fm.popBackStack();
		} else if (v.getId() == R.id.skinage_test_restart_btn) {
			BaseFragment fragment = new MedicalTestSkinAgeFragmentStep1();
			// One level lower than this result, back to the level Step1 had when it opened this
			// fragment.
			fragment.setFragmentLevel(fragmentLevel - 1);
			setFragment(getActivity(), fragment);
		} else {
			super.onClick(v);
		}
	}
}
