/*
 * Shows the hair-loss questionnaire. It loads the localized quiz JSON, keeps only the questions
 * that have options, lists them, and fills an age field from the stored user birthday. Option taps
 * arrive as local broadcasts; these update the shared mQuestions list and refresh the adapter, and
 * the receiver is registered only between onResume and onPause. When every question is marked
 * answered, the result button serializes the hair test to JSON and opens
 * MedicalTestHairLossFragmentStep2 with it under MEDICAL_DATA.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.calbetro.wellet.adapter.HairTestQuestionAdapter;
import com.calbetro.wellet.adapter.HairTestQuestionOptionAdapter;
import com.calbetro.wellet.common.UserManager;
import com.calbetro.wellet.entities.HairTestEntity;
import com.calbetro.wellet.entities.HairTestQuestionEntity;
import com.calbetro.wellet.entities.HairTestQuestionOptionEntity;
import com.calbetro.wellet.entities.MedicalTestEntity;
import com.calbetro.wellet.entities.UserInfoEntity;
import com.calbetro.wellet.utils.GeneralUtil;
import com.calbetro.wellet.utils.PrefsUtils;
import com.calbetro.welletbluetooth.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MedicalTestHairLossFragmentStep1 extends BaseFragment {

	private HairTestQuestionAdapter mHairTestQuestionAdapter;
	private ListView mListViewHairQuestion;
	private MedicalTestEntity mMedicalTestEntity;
	private HairTestEntity mHairTestEntity;
	private EditText mEtHairTestAge;
	private UserInfoEntity mUserInfo;
	/**
	 * One list is handed to the adapter constructor, changed by the broadcast receiver and checked
	 * by the result button. The selected flags on its questions and options are the only record of
	 * the answers.
	 */
	private ArrayList<HairTestQuestionEntity> mQuestions;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_medical_test_hair_loss_step1, null);
		return view;
	}

	@Override
	protected void initData() {
		super.initData();

		String lang = GeneralUtil.getMedicalLanguage();
		// The file name is the fixed prefix, then the string from getMedicalLanguage, then .json.
		// The skin-age questionnaire reads the same file.
		String json = GeneralUtil.readFromfile("medical_test/json_quizze" + lang + ".json", getActivity());

		Gson gson = new Gson();
		mMedicalTestEntity = gson.fromJson(json, MedicalTestEntity.class);
		mHairTestEntity = mMedicalTestEntity.getHairTest();

		mQuestions = mHairTestEntity.getQuestions();
		// This must run before the adapter is built, so that list rows and broadcast question
		// indices refer to the filtered list. Step2 also iterates the options of every question it
		// receives.
		removeEmptyQuestion();
		mHairTestQuestionAdapter = new HairTestQuestionAdapter(getActivity(), mQuestions);
		// mListViewHairQuestion is assigned in findView, so findView must have run before
		// initData.
		mListViewHairQuestion.setAdapter(mHairTestQuestionAdapter);

		mEtHairTestAge = (EditText) view.findViewById(R.id.et_hair_test_age);
		mUserInfo = UserManager.getInstance(getActivity()).getUserInfo();
		int age = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
		Date birthday;
		try {
			// The birthday is expected as yyyyMMdd. For example 19900315 gives year 1990, Calendar
			// month 2 (MONTH is zero-based, so March) and day 15, and these are passed to getAge
			// as read.
			birthday = sdf.parse(mUserInfo.results.user_birthday);
			Calendar calendar = (Calendar) Calendar.getInstance().clone();
			calendar.setTime(birthday);
			int yearOfBirthday = calendar.get(Calendar.YEAR);
			int monthOfBirthday = calendar.get(Calendar.MONTH);
			int dayOfBirthday = calendar.get(Calendar.DAY_OF_MONTH);
			age = GeneralUtil.getAge(yearOfBirthday, monthOfBirthday, dayOfBirthday);
		} catch (ParseException | NullPointerException e) {
			// an unparsable or missing birthday, or no stored user info, leaves the age at 0
		}
		mEtHairTestAge.setText(String.valueOf(age));
	}

	/**
	 * Removes, in place from mQuestions, each question whose options are null. A null or empty
	 * list is left as it is.
	 */
	private void removeEmptyQuestion() {
		if (mQuestions == null || mQuestions.size() == 0) {
			return;
		}
		ArrayList<Integer> emptyQuestionIndex = new ArrayList<Integer>();
		for (int i = 0; i < mQuestions.size(); i++) {
			HairTestQuestionEntity question = mQuestions.get(i);
			if (question.getOptions() == null) {
				emptyQuestionIndex.add(i);
			}
		}
		if (emptyQuestionIndex.size() != 0) {
			// remove from the back so earlier indices stay valid
			for (int i = emptyQuestionIndex.size() - 1; i >= 0; i--) {
				// The int cast selects remove(int index); an Integer argument would call
				// remove(Object) and look for an equal element instead. For example, indices [1,
				// 3] remove 3 first and then 1.
				mQuestions.remove((int) emptyQuestionIndex.get(i));
			}
		}
	}

	@Override
	protected void findView() {
		super.findView();

		screenName.setText(getResources().getString(R.string.medical_loss_hair_self_test_title));

		// Turns the menu button into a back button and hides the option and user-name containers.
		// onClick treats a click on the menu button's parent as back.
		menuBtn.setBackgroundResource(R.drawable.common_ico_back);
		((View) optionBtn.getParent()).setVisibility(View.INVISIBLE);
		((View) userName.getParent()).setVisibility(View.INVISIBLE);

		mListViewHairQuestion = (ListView) view.findViewById(R.id.lv_hair_test_question);
	}

	@Override
	protected void initAction() {
		super.initAction();

		view.findViewById(R.id.hairloss_test_result_view_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == menuBtn.getParent()) {
			FragmentManager fm = getFragmentManager();
			fm.popBackStack();
		} else if (v.getId() == R.id.hairloss_test_result_view_btn) {
			// Stores the filtered, answered list back into the entity, so the JSON passed on
			// carries the selection flags that Step2 scores.
			mHairTestEntity.setQuestions(mQuestions);
			if (!hasSelectedAll(mQuestions)) {
				Toast.makeText(getActivity(), getString(R.string.medical_you_must_answer_all_questions_title), Toast.LENGTH_LONG).show();
			} else {
				String hairTestDataJson = PrefsUtils.toJson(mHairTestEntity);
				BaseFragment fragment = new MedicalTestHairLossFragmentStep2();
				Bundle bundle = new Bundle();
				// Step2 reads this string from its arguments under the same key and deserializes
				// it as a HairTestEntity.
				bundle.putString("MEDICAL_DATA", hairTestDataJson);
				fragment.setArguments(bundle);
				// Step2's restart button uses fragmentLevel - 1, which brings a new Step1 back to
				// this fragment's level.
				fragment.setFragmentLevel(fragmentLevel + 1);
				setFragment(getActivity(), fragment);
			}
		} else {
			super.onClick(v);
		}

	}

	/**
	 * Relies on each question's own selected flag, which the receiver keeps up to date, rather
	 * than scanning the options. An empty list counts as all answered.
	 */
	private boolean hasSelectedAll(ArrayList<HairTestQuestionEntity> questions) {
		for (HairTestQuestionEntity question : questions) {
			if (!question.isSelected()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Applies one option tap. The extras give the question index, the option's position within
	 * that question and the new selected state; when missing, they default to 0, 0 and false.
	 */
	private BroadcastReceiver mUpdateQuestionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				int questionIndex = bundle.getInt(HairTestQuestionOptionAdapter.QUESTION_INDEX, 0);
				int listViewItemPosition = bundle.getInt(HairTestQuestionOptionAdapter.LIST_VIEW_ID_POSITION, 0);
				boolean isSelected = bundle.getBoolean(HairTestQuestionOptionAdapter.SELECTED_STATE, false);
				if (mQuestions.get(questionIndex).isMultiChoice()) {
					mQuestions.get(questionIndex).getOptions().get(listViewItemPosition).setSelected(isSelected);
					// When an option of a multi-choice question is unchecked, the question stays
					// answered only if another option is still checked. For example, with A and B
					// checked, unchecking A leaves it answered, and unchecking B afterwards clears
					// it.
					if (!isSelected) {
						mQuestions.get(questionIndex).setSelected(false);
						for (HairTestQuestionOptionEntity option : mQuestions.get(questionIndex).getOptions()) {
							if (option.isSelected()) {
								mQuestions.get(questionIndex).setSelected(true);
								break;
							}
						}
					} else {
						mQuestions.get(questionIndex).setSelected(true);
					}

				} else {
					// For single choice, every option is cleared first so that only the tapped one
					// ends up selected, whatever state the broadcast carried.
					for (int i = 0; i < mQuestions.get(questionIndex).getOptions().size(); i++) {
						mQuestions.get(questionIndex).getOptions().get(i).setSelected(false);
					}
					mQuestions.get(questionIndex).getOptions().get(listViewItemPosition).setSelected(true);
					mQuestions.get(questionIndex).setSelected(true);
				}
				// Redraws the rows so they show the changed flags.
				mHairTestQuestionAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// Paired with initReceiver in onResume, so each resume registers the receiver once and
		// each pause removes it. Taps broadcast while paused are not applied.
		releaseReceiver();
	}

	private void releaseReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateQuestionReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		initReceiver();
	}

	private void initReceiver() {
		// The action must equal the one used by the broadcasts sent for option changes, or no tap
		// reaches mQuestions.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateQuestionReceiver,
				new IntentFilter("com.calbetro.wellet.adapter.HairTestQuestionOptionAdapter.UPDATE_QUESTION"));
	}

}
