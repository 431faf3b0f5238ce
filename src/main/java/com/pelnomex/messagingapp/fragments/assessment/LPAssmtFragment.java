/*
 * Renders the summary card for one assessment or survey, and launches either the attempt or, for
 * admins, the member report. Two loads start in onCreateView: the assessment or survey body, and
 * the current member's attempt record. Both success callbacks run into loadViews, which draws only
 * on its second call, so the card waits for both. Admins also listen to group totals in Firebase.
 * Lifecycle methods and footer clicks share isOpeningAssmt, isPaused and the base class's
 * visibility and start flags to report STARTED, PAUSED, RESUMED and FINISHED usage events.
 */
package com.pelnomex.messagingapp.fragments.assessment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.AssmtActivity;
import com.pelnomex.messagingapp.activities.AssmtMemberReportActivity;
import com.pelnomex.messagingapp.activities.PelnomexBaseActivity;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.base.LuContentFragment;
import com.pelnomex.messagingapp.model.assessment.AdminAssmtInfo;
import com.pelnomex.messagingapp.model.assessment.AssmtModel;
import com.pelnomex.messagingapp.model.assessment.MemberAssmtInfo;
import com.pelnomex.messagingapp.providers.AssmtProvider;
import com.pelnomex.messagingapp.providers.AssmtProvider.AssmtMemberInfoListener;
import com.pelnomex.messagingapp.providers.AssmtProvider.AssmtResultListener;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.providers.UsageHandler.CLICK_EVENT_TITLE;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.widgets.AssmtItemViewsHandler;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

/**
 * This is used to show info about assessment and result if member has attempted
 * assessment.
 * 
 *
 */
public class LPAssmtFragment extends LuContentFragment implements AssmtResultListener, ValueEventListener,
		AssmtMemberInfoListener {
	private final static String TAG = LPAssmtFragment.class.getSimpleName();
	/**
	 * Starts as an empty object so admin rows can draw totals before the first Firebase snapshot
	 * arrives.
	 */
	private AdminAssmtInfo adminAssmtInfo = new AdminAssmtInfo();
	private MemberAssmtInfo memberAssmtInfo;
	/**
	 * isOpeningAssmt is set when a footer button opens another screen, and makes onPause and
	 * onResume treat leaving and returning as finishing and restarting. isPaused marks an ordinary
	 * pause, so the next resume reports RESUMED.
	 */
	private boolean isOpeningAssmt, isPaused;
	private boolean isSurvey;
	private boolean isAdmin;
	private AssmtModel mAssmtModel;
	private AssmtItemViewsHandler mAssmtItemViewsHandler;
	private DatabaseReference fbaseDbRef;
	private AssmtProvider assmtProvider;
	private CLICK_EVENT_TITLE clickEventTitle;
	
	/**
	 * Gate for loadViews. It stays false until the first of the two loads reports, then stays true
	 * until a retry resets it, so any later call redraws at once.
	 */
	private boolean canLoadViews = false;
	/** Both loads may fail together: the alert is shown once until it is answered. */
	private boolean isErrorShowing;
	
	/**
	 * Retry repeats both loads, which meet again in loadViews.
	 */
	DialogInterface.OnClickListener reloadClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Closing the gate makes the next two successes draw together again, as on the first
			// load; the member record is refetched even if only the assessment failed.
			canLoadViews = isErrorShowing = false;
			loadAssmtInfo();
			assmtProvider.loadAssmtMemberInfo(nId, LPAssmtFragment.this);
		}
	};
	
	DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (getActivity() != null)
				getActivity().onBackPressed();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_lp_assmt, container, false);
		// The provider is created before the user check, so the retry listener and onResume always
		// find one.
		assmtProvider = AssmtProvider.newInstance(this);
		// Without a user model no load starts, the loader is never shown and the card stays empty.
		if (PelnomexApp.userModel() == null) {
			return layout;
		}
		isSurvey = getArguments().getBoolean("PARAM_IS_SURVEY");
		isAdmin = PelnomexApp.userModel().isAdmin();
		showLoader();
		loadAssmtInfo();
		assmtProvider.loadAssmtMemberInfo(nId, this);
		LinearLayout container_ll = layout.findViewById(R.id.ll_card_body);
		mAssmtItemViewsHandler = new AssmtItemViewsHandler(getActivity(), container_ll, isAdmin, isMockTest);
		// Admins watch the group's totals, which the backend updates as members' attempts are stored.
		if (isAdmin) {
			fbaseDbRef = PelnomexUtils.firebaseForAdminAssessmentInfo(groupId, nId);
			fbaseDbRef.addValueEventListener(this);
		}
		return layout;
	}
	
	private void loadAssmtInfo() {
		// Only the request differs; the provider was created with this fragment as its listener.
		if (isSurvey) {
			assmtProvider.loadSurvey(nId);
		} else {
			assmtProvider.loadAssessment(nId);
		}
	}
	
	@Override
	public void onCancelled(DatabaseError databaseError) {
	}
	
	@Override
	public void onDataChange(DataSnapshot dataSnapshot) {
		adminAssmtInfo = dataSnapshot.getValue() != null ? dataSnapshot.getValue(AdminAssmtInfo.class) : new AdminAssmtInfo();
		// Redrawn once the assessment is in; before that, loadViews picks the totals up.
		if (canLoadViews && mAssmtModel != null)
			loadViews();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		
		// Visibility changes are reported as STARTED or FINISHED only once nId is known, and the
		// event is sent before the base class records the new hint.
		if (nId != null) {
			if (isVisibleToUser) {
				sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
			} else {
				sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED);
			}
		}
		
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pauses are not reported while the page is hidden, while the activity is finishing, or
		// before the unit has started.
		if (getUserVisibleHint() == false || getActivity().isFinishing()) {
			return;
		}
		if (isStarted == false) {
			return;
		}
		// Leaving for the attempt or report screen ends the usage session instead of pausing it;
		// onResume starts a fresh session on return.
		if (isOpeningAssmt) {
			sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED);
		} else {
			sendLuEvent(UsageHandler.LU_EVENT_TITLE.PAUSED);
			isPaused = true;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (getUserVisibleHint() == false) {
			return;
		}
		if (isPaused) {
			sendLuEvent(UsageHandler.LU_EVENT_TITLE.RESUMED);
			isPaused = false;
		} else if (isOpeningAssmt) {
			isOpeningAssmt = false;
			isVisibleToUser = true;
			sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
			// The member may have started or finished an attempt on the other screen, so the
			// record is fetched again. The gate is already open, so its success redraws the card
			// immediately.
			assmtProvider.loadAssmtMemberInfo(nId, this);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (fbaseDbRef != null) {
			fbaseDbRef.removeEventListener(this);
		}
	}
	
	@Override
	public void onAssmtResultSuccess(AssmtModel mAssmtModel) {
		// Either load may finish first; whichever arrives second triggers the actual draw in
		// loadViews.
		this.mAssmtModel = mAssmtModel;
		loadViews();
	}
	
	@Override
	public void onAssmtMemberInfoSuccess(MemberAssmtInfo memberAssmtInfo) {
		this.memberAssmtInfo = memberAssmtInfo;
		loadViews();
	}
	
	@Override
	public void onAssmtResultError(VolleyError error) {
		hideLoader();
		error.printStackTrace();
		// The offline case is recognised only by this message, compared ignoring case. It leaves
		// the screen and shows the activity's offline alert instead of a retry prompt.
		if (error.getMessage() != null && error.getMessage().equalsIgnoreCase("Device Offline")) {
			getActivity().onBackPressed();
			((PelnomexBaseActivity)getActivity()).showOfflineAlert();
		} else if (!isErrorShowing) {
			isErrorShowing = true;
			PelnomexUtils.showNetworkErrorAlert(reloadClickListener, cancelClickListener);
		}
	}
	
	private void loadViews() {
		if (canLoadViews == true) {
			mAssmtItemViewsHandler.addHeaderView(isSurvey);
			if (isAdmin)
				loadViewsForAdmin();
			else
				loadViewsForMember();
			
			hideLoader();
			// STARTED is sent here only while the page is visible and the base class has not yet
			// marked the unit as started.
			if (isVisibleToUser && isStarted == false) {
				sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
			}
		} else {
			canLoadViews = true;
		}
	}
	
	private boolean haveQuestions() {
		// False when the assessment has not loaded or has no questions; every footer receives this
		// flag.
		return !(mAssmtModel == null || mAssmtModel.haveQuestions() == false);
	}
	
	private void loadViewsForAdmin() {
		// card body views
		mAssmtItemViewsHandler.addNoOfQuesView(mAssmtModel.getNoOfQuestions());
		// Admin rows depend on the type. Surveys show only completion against group size. Timed
		// assessments add the time limit, then completion and accuracy. Other assessments show
		// completion and accuracy.
		if (mAssmtModel.isSurvey()) {
			mAssmtItemViewsHandler.addNoOfUsersCompletedView(adminAssmtInfo.getCompletedBy(), PelnomexApp
					.getSelectedGroupModel().getMembersCount());
		} else if (mAssmtModel.isTimeRestricted()) {
			mAssmtItemViewsHandler.addMaxTimeView(PelnomexUtils.getTimeString(mAssmtModel.getAllowedTime()));
			mAssmtItemViewsHandler.addNoOfUsersCompletedView(adminAssmtInfo.getCompletedBy(), PelnomexApp
					.getSelectedGroupModel().getMembersCount());
			mAssmtItemViewsHandler.addAccuracyView(adminAssmtInfo.getAccuracy());
		} else {
			mAssmtItemViewsHandler.addNoOfUsersCompletedView(adminAssmtInfo.getCompletedBy(), PelnomexApp
					.getSelectedGroupModel().getMembersCount());
			mAssmtItemViewsHandler.addAccuracyView(adminAssmtInfo.getAccuracy());
		}
		
		// card footer views
		mAssmtItemViewsHandler.addFooterView(0, isSurvey, footerRightBtnClickListener, footerLeftBtnClickListener,
				haveQuestions());
		// Only the admin footer receives the left listener, which opens the member report; the
		// right button is logged as viewing an attempt.
		clickEventTitle = CLICK_EVENT_TITLE.VIEW_ATTEMPT;
	}
	
	/**
	 * Load views to show info based on assessment type and member's attempt.
	 */
	private void loadViewsForMember() {
		// Each member layout picks one of three states from memberAssmtInfo: null means no
		// attempt, not completed means resume, and completed means show the outcome.
		if (mAssmtModel.isSurvey()) {
			loadSurveyViewForMembers();
		}
		else if (mAssmtModel.isTimeRestricted())
			loadTimedAssmtViewForMembers();
		// Normal assessment
		else
			loadAssmtViewForMembers();
	}

	/**
	 * Load assessment views for member.
	 */
	private void loadAssmtViewForMembers() {
		// if member is not attempted
		if (memberAssmtInfo == null) {
			mAssmtItemViewsHandler.addNoOfQuesView(mAssmtModel.getNoOfQuestions());
			mAssmtItemViewsHandler.addInstructionView(isSurvey);
			mAssmtItemViewsHandler.addFooterView(R.string.btn_text_start, isSurvey, footerRightBtnClickListener, null,
					haveQuestions());
			clickEventTitle = CLICK_EVENT_TITLE.START_ATTEMPT;
		}
		// if member has attempted but not completed
		else if (memberAssmtInfo.isCompleted() == false) {
			mAssmtItemViewsHandler.addNoOfQuesAttemptedView(memberAssmtInfo.getQuesAttempted().size(), mAssmtModel
					.getNoOfQuestions());
			// Untimed assessments pass 0 as the time limit, while the timed layout passes the
			// allowed time.
			mAssmtItemViewsHandler.addTimeSpentView(memberAssmtInfo.getAts(), 0l);
			mAssmtItemViewsHandler.addInstructionView(isSurvey);
			mAssmtItemViewsHandler.addFooterView(R.string.btn_text_resume, isSurvey, footerRightBtnClickListener, null,
					haveQuestions());
			clickEventTitle = CLICK_EVENT_TITLE.RESUME_ATTEMPT;
		}
		// if member has completed assessment
		else {
			// The score is the number of correctly answered questions against the total, for
			// example 6 correct of 10 questions.
			mAssmtItemViewsHandler.addResultView(memberAssmtInfo.getQuesAnsweredCorrect().size(), mAssmtModel
					.getNoOfQuestions());
			mAssmtItemViewsHandler.addNoOfQuesAttemptedView(memberAssmtInfo.getQuesAttempted().size(), mAssmtModel
					.getNoOfQuestions());
			mAssmtItemViewsHandler.addTimeSpentView(memberAssmtInfo.getAts(), 0l);
			mAssmtItemViewsHandler.addFooterView(R.string.btn_text_view_attempts, isSurvey, footerRightBtnClickListener,
					null, haveQuestions());
			clickEventTitle = CLICK_EVENT_TITLE.VIEW_ATTEMPT;
		}
	}
	
	/**
	 * Load timed assessment views for member.
	 */
	private void loadTimedAssmtViewForMembers() {
		// if member is not attempted
		if (memberAssmtInfo == null) {
			mAssmtItemViewsHandler.addNoOfQuesView(mAssmtModel.getNoOfQuestions());
			mAssmtItemViewsHandler.addMaxTimeView(PelnomexUtils.getTimeString(mAssmtModel.getAllowedTime()));
			mAssmtItemViewsHandler.addInstructionView(isSurvey);
			mAssmtItemViewsHandler.addFooterView(R.string.btn_text_start, isSurvey, footerRightBtnClickListener, null,
					haveQuestions());
			clickEventTitle = CLICK_EVENT_TITLE.START_ATTEMPT;
		}
		// if member is attempted but not completed
		else if (memberAssmtInfo.isCompleted() == false) {
			mAssmtItemViewsHandler.addNoOfQuesAttemptedView(memberAssmtInfo.getQuesAttempted().size(), mAssmtModel
					.getNoOfQuestions());
			// The allowed time is passed alongside time spent here, unlike the untimed and survey
			// layouts, which pass 0.
			mAssmtItemViewsHandler.addTimeSpentView(memberAssmtInfo.getAts(), mAssmtModel.getAllowedTime());
			mAssmtItemViewsHandler.addInstructionView(isSurvey);
			mAssmtItemViewsHandler.addFooterView(R.string.btn_text_resume, isSurvey, footerRightBtnClickListener, null,
					haveQuestions());
			clickEventTitle = CLICK_EVENT_TITLE.RESUME_ATTEMPT;
		}
		// if member completed assessment
		else {
			mAssmtItemViewsHandler.addResultView(memberAssmtInfo.getQuesAnsweredCorrect().size(), mAssmtModel
					.getNoOfQuestions());
			mAssmtItemViewsHandler.addNoOfQuesAttemptedView(memberAssmtInfo.getQuesAttempted().size(), mAssmtModel
					.getNoOfQuestions());
			mAssmtItemViewsHandler.addTimeSpentView(memberAssmtInfo.getAts(), mAssmtModel.getAllowedTime());
			mAssmtItemViewsHandler.addFooterView(R.string.btn_text_view_attempts, isSurvey, footerRightBtnClickListener,
					null, haveQuestions());
			clickEventTitle = CLICK_EVENT_TITLE.VIEW_ATTEMPT;
		}
	}
	
	/**
	 * Load survey view for member.
	 */
	private void loadSurveyViewForMembers() {
		// if member is not attempted
		if (memberAssmtInfo == null) {
			mAssmtItemViewsHandler.addNoOfQuesView(mAssmtModel.getNoOfQuestions());
			mAssmtItemViewsHandler.addInstructionView(isSurvey);
			mAssmtItemViewsHandler.addFooterView(R.string.btn_text_start, isSurvey, footerRightBtnClickListener, null,
					haveQuestions());
			clickEventTitle = CLICK_EVENT_TITLE.START_ATTEMPT;
		}
		// if member is attempted but not completed
		else if (memberAssmtInfo.isCompleted() == false) {
			mAssmtItemViewsHandler.addNoOfQuesAttemptedView(memberAssmtInfo.getQuesAttempted().size(), mAssmtModel
					.getNoOfQuestions());
			mAssmtItemViewsHandler.addTimeSpentView(memberAssmtInfo.getAts(), 0l);
			mAssmtItemViewsHandler.addInstructionView(isSurvey);
			mAssmtItemViewsHandler.addFooterView(R.string.btn_text_resume, isSurvey, footerRightBtnClickListener, null,
					haveQuestions());
			clickEventTitle = CLICK_EVENT_TITLE.RESUME_ATTEMPT;
		}
		// member completed
		else {
			// A completed survey has no score, so a completion notice replaces the result and
			// attempted-count rows.
			mAssmtItemViewsHandler.addSurveyCompletedView();
			mAssmtItemViewsHandler.addFooterView(R.string.btn_text_view_attempts, isSurvey, footerRightBtnClickListener,
					null, haveQuestions());
			clickEventTitle = CLICK_EVENT_TITLE.VIEW_ATTEMPT;
		}
		
	}
	
	View.OnClickListener footerRightBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The click is logged before the attachment check, so it is recorded even when the
			// screen cannot be opened; mAssmtModel must already be loaded.
			UsageHandler.eventClickedOn(clickEventTitle, new Pair<String, String>("groupId",
					groupId), new Pair<String, String>("luNid", mAssmtModel.getId()),
					new Pair<String, String>("luType", mAssmtModel.getType()));
			if (isAdded() == false || getActivity() == null) {
				return;
			}
			Intent intent = new Intent(getActivity(), AssmtActivity.class);
			intent.putExtra("PARAM_ASSMT_INFO_JSON", mAssmtModel.toJson());
			intent.putExtra("PARAM_GROUP_ID", groupId);
			intent.putExtra("PARAM_IS_MOCK_TEST", isMockTest);
			startActivity(intent);
			// These flags make onPause send FINISHED instead of PAUSED, and make onResume send
			// STARTED and reload the member record on return.
			isOpeningAssmt = true;
			isVisibleToUser = false;
		}
	};
	View.OnClickListener footerLeftBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isAdded() == false || getActivity() == null) {
				return;
			}
			// This screen is reached only from the admin footer. It sets the same flags, so
			// returning also restarts the session and refreshes the card.
			Intent intent = new Intent(getActivity(), AssmtMemberReportActivity.class);
			intent.putExtra("PARAM_ASSMT_INFO_JSON", mAssmtModel.toJson());
			intent.putExtra("PARAM_GROUP_ID", groupId);
			startActivity(intent);
			isOpeningAssmt = true;
			isVisibleToUser = false;
		}
	};
}
