/*
 * Shows the stress self-test result from the JSON that step one passes as the MEDICAL_DATA
 * argument. After the views are looked up, the data is parsed. Each question's selected options
 * are counted into its yes total and into the test score, and a result entry is chosen by that
 * score. Three progress bars and the result note and text are then filled. The restart button
 * opens a fresh step one one level up.
 */
package com.calbetro.wellet.fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calbetro.wellet.entities.StressTestEntity;
import com.calbetro.wellet.entities.StressTestQuestionEntity;
import com.calbetro.wellet.entities.StressTestResultEntity;
import com.calbetro.welletbluetooth.R;

public class MedicalTestStressFragmentStep2 extends BaseFragment{
	private Bundle mBundle;
	private StressTestEntity mStressTestEntity;
	private ProgressBar mPbPhysicalTest, mPbBehavioralTest, mPbEmotionalTest;
	private TextView mTvStressTestResultContent;
	private TextView mTvStressTestResultNote;
	private StressTestResultEntity mStressTestResultEntity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_medical_test_stress_step2, null);
		// Arguments are kept here and read later in findView, after the views exist.
		mBundle = getArguments();
		return view;
	}
	
	@Override
	protected void findView() {
		super.findView();
		screenName.setText(getResources().getString(R.string.medical_stress_self_test_title));
		menuBtn.setBackgroundResource(R.drawable.common_ico_back);
		mPbPhysicalTest = (ProgressBar) view.findViewById(R.id.stress_test_physical);
		mPbBehavioralTest = (ProgressBar) view.findViewById(R.id.stress_test_behavioral);
		mPbEmotionalTest = (ProgressBar) view.findViewById(R.id.stress_test_emotional);
		mTvStressTestResultNote = (TextView)view.findViewById(R.id.tv_stress_test_result_note);
		mTvStressTestResultContent = (TextView)view.findViewById(R.id.tv_stress_test_result_content);
		
		((View)optionBtn.getParent()).setVisibility(View.INVISIBLE);
		((View)userName.getParent()).setVisibility(View.INVISIBLE);
		
		// Called last in findView so calculateResult can write to the views found above.
		initData(mBundle);
	}
	
	private void initData(Bundle bundle){
		String stressTestData = bundle.getString("MEDICAL_DATA");
		Gson gson = new Gson();
		
		// Gson returns null for a null string, so a missing argument leaves the views unfilled
		// instead of failing in calculateResult.
		mStressTestEntity = gson.fromJson(stressTestData, StressTestEntity.class);
		
		if(mStressTestEntity != null){
			calculateResult();
		}
	}
	
	private void calculateResult(){
		
		for(int i = 0; i < mStressTestEntity.getQuestions().size(); i++){
			StressTestQuestionEntity question = mStressTestEntity.getQuestions().get(i);
			for(int j = 0; j < question.getOptions().size(); j++){
				if(question.getOptions().get(j).isSelected()){
					// Each selected option adds one to the question's yes total.
					question.increaseYes();
				}
			}
			
			// The score is the sum of the yes totals over all questions.
			mStressTestEntity.increaseScore(question.getTotalYes());
		}
		
		
		// Start from the first result and take each later entry whose maxRange the score reaches;
		// the last such entry wins. Example: with maxRange values 0, 5 and 10 and a score of 7,
		// entry 1 matches and entry 2 does not, so entry 1 is shown.
		if(mStressTestEntity.getResults() != null && mStressTestEntity.getResults().size() != 0){
			mStressTestResultEntity = mStressTestEntity.getResults().get(0);
			
			for(int i = 1; i < mStressTestEntity.getResults().size(); i++){
				if(mStressTestEntity.getScore() >= mStressTestEntity.getResults().get(i).getMaxRange()){
					mStressTestResultEntity = mStressTestEntity.getResults().get(i);
				}
			}
			
			updateResultView();
		}
		
	}
	
	private void updateResultView(){
		// Expects at least three questions, read in order as physical, behavioral and emotional;
		// each bar's maximum is that question's option count and its progress is the yes total.
		mPbPhysicalTest.setMax(mStressTestEntity.getQuestions().get(0).getOptions().size());
		mPbBehavioralTest.setMax(mStressTestEntity.getQuestions().get(1).getOptions().size());
		mPbEmotionalTest.setMax(mStressTestEntity.getQuestions().get(2).getOptions().size());
		
		mPbPhysicalTest.setProgress(mStressTestEntity.getQuestions().get(0).getTotalYes());
		mPbBehavioralTest.setProgress(mStressTestEntity.getQuestions().get(1).getTotalYes());
		mPbEmotionalTest.setProgress(mStressTestEntity.getQuestions().get(2).getTotalYes());
		
		mTvStressTestResultNote.setText(mStressTestResultEntity.getNote());
		mTvStressTestResultContent.setText(mStressTestResultEntity.getContent());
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
			BaseFragment fragment = new MedicalTestStressFragmentStep1();
			// Restart goes back one level with a new step one, which reloads the questions from
			// the asset, so earlier choices are dropped.
			fragment.setFragmentLevel(fragmentLevel - 1); 
			setFragment(getActivity(), fragment);
		} else {
			super.onClick(v);
		}
	}
}
