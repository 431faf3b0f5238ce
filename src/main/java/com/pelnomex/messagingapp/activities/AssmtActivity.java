/*
 * Runs one member's attempt at an assessment or survey, or a read-only view of it for admins and
 * members whose record is completed. The model comes either as JSON in the intent or from an
 * AssmtProvider load; initateViews then requests the member record, and onAssmtMemberInfoSuccess
 * decides isAttempting and calls loadQuestions, which builds the number strip and the pager and
 * starts timing. Two runnables on one Handler share state: atsRunnable adds active time in 500 ms
 * steps while isRunning, and timerRunnable counts down the allowed time of time-restricted
 * assessments and ends the attempt at zero. Lifecycle, page-change and submit-dialog callbacks
 * flip isRunning, isPaused, isStarted and isFinished, fold the counted time into memberAssmtInfo,
 * persist it through persistAttempt and send usage events. startTimer must run before pauseTimer,
 * resumeTimer or finishTimer mean anything; finishTimer clears isStarted and sets isFinished.
 */
package com.pelnomex.messagingapp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.adapters.AssmtQuesNoAdapter;
import com.pelnomex.messagingapp.adapters.AssmtQuestionPagerAdapter;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.assessment.MemberAttemptQuestionFragment;
import com.pelnomex.messagingapp.fragments.assessment.SubmitDialogFragment;
import com.pelnomex.messagingapp.interfaces.AssmtInfoProvider;
import com.pelnomex.messagingapp.model.assessment.AdminAssmtInfo;
import com.pelnomex.messagingapp.model.assessment.AssmtModel;
import com.pelnomex.messagingapp.model.assessment.MemberAssmtInfo;
import com.pelnomex.messagingapp.model.assessment.MemberQuesInfo;
import com.pelnomex.messagingapp.model.assessment.QuesMeta;
import com.pelnomex.messagingapp.providers.AssmtProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Activity to handle the assessment module for android devices.
 * <p>
 * It has a {@link ViewPager} view to scroll the question pages. {@link AssmtQuestionPagerAdapter} is the
 * {@link ViewPager} adapter for the question fragments and {@link AssmtQuesNoAdapter} for the numbers displayed
 * in the bottom of the page
 * <p>
 * The system {@link Handler} is for timer mechanism
 */

public class AssmtActivity extends PelnomexBaseActivity implements AssmtInfoProvider, ValueEventListener,
        ViewPager.OnPageChangeListener, SubmitDialogFragment.SubmitDialogInterface, AssmtProvider.AssmtResultListener,
        AssmtProvider.AssmtMemberInfoListener {

    private static final String TAG = AssmtActivity.class.getSimpleName();

    // Constants
    private final int ATS_TIMER_DELAY = 500;
    /**
     * Countdown tick in milliseconds; timerRunnable subtracts exactly this amount per displayed
     * tick, so the shown time and the deducted time stay in step.
     */
    private final int RESTRICT_TIMER_DELAY = 1000;

    // Views & ViewHolders
    private TextView tvTitle;
    private TextView tvTimer;
    private Button btnSubmit;
    private ViewPager questionsViewPager;
    private RecyclerView quesNoRecyclerView;

    /**
     * onPageSelected compares against this, so a jump from a number circle, which sets it before
     * moving the pager, is not logged a second time as a swipe.
     */
    private int currentQuestionPosition = 0;

    private AssmtProvider assmtProvider;
    // Handle to manage the timer events
    private Handler handler;
    private AdminAssmtInfo adminAssmtInfo;
    private AssmtModel mAssmtModel;
    /**
     * msgId and chatId are read from the intent only on the chat path in loadAssmtDataAPI; on the
     * resources path they keep these initial values.
     */
    private String groupId, msgId = "", chatId = "";
    /**
     * isAttempting is decided in onAssmtMemberInfoSuccess and gates persistence, usage events and
     * the timer and submit button.
     */
    private boolean isAdmin, isAttempting, isMockTest;
    /**
     * isPaused marks a pause by lifecycle or dialog so onResume and dialogSubmitCancelled know to
     * restart timing.
     */
    private boolean isPaused;
    /**
     * isStarted spans from startTimer to finishTimer; onPause and onDestroy use it to decide
     * whether a FINISHED event is still owed.
     */
    private boolean isStarted;
    /**
     * isRunning alone gates time accrual in both runnables; pausing and resuming only flip this
     * flag.
     */
    private boolean isRunning;
    /**
     * Set by finishTimer so onResume and clickedOk do not restart or refinish an ended attempt.
     */
    private boolean isFinished;
    /**
     * True while the submit dialog holds the pause, so onResume does not restart timing behind an
     * open dialog.
     */
    private boolean isDialogShowing;

    // Time counters and timestamps of the current attempt
    private long atsForEvent;
    /**
     * atsForEvent covers one started span for the usage event and is reset only by startTimer;
     * atsForAssmtInfo is drained into memberAssmtInfo by updateAtsInAssmtInfo, so it holds only
     * time since the last fold.
     */
    private long atsForAssmtInfo;
    /**
     * startTime is stamped by startTimer and endTime by finishTimer; both go out with the
     * ATTEMPTED event.
     */
    private long startTime;
    private long endTime;
    /**
     * Milliseconds left on a time-restricted attempt, set once in setupTimer from allowed time
     * minus time already stored in the record.
     */
    private long remainingTime;
    private AssmtQuesNoAdapter quesNoAdapter;
    private AssmtQuestionPagerAdapter questionPagerAdapter;
    private MemberAssmtInfo memberAssmtInfo;
    private DatabaseReference fbaseDbRef;
    /**
     * RESOURCES when the model arrived as intent JSON, CHAT when it was loaded by id; sent with
     * each usage event.
     */
    private Constants.LU_SOURCE_TYPE luSourceType;
    /**
     * Last question record reported by onQuestionInfoUpdated; each persist sends it alongside
     * memberAssmtInfo.
     */
    private MemberQuesInfo currentQuesInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assmt);
        // Created on the main thread, so both timer runnables run there and may touch views
        // directly.
        handler = new Handler();
        assmtProvider = AssmtProvider.newInstance(this);
        currentQuestionPosition = 0;
        Intent intent = getIntent();
        groupId = intent.getStringExtra("PARAM_GROUP_ID");
        isMockTest = intent.getBooleanExtra("PARAM_IS_MOCK_TEST", false);
        tvTitle = findViewById(R.id.tv_title);
        tvTimer = findViewById(R.id.tv_timer);
        btnSubmit = findViewById(R.id.btn_submit);
        questionsViewPager = findViewById(R.id.questions_view_pager);
        // Page changes go to onPageSelected, which logs swipes and persists per question.
        questionsViewPager.addOnPageChangeListener(this);
        quesNoRecyclerView = findViewById(R.id.rv_ques_numbers);
        quesNoRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Without a user model neither branch runs, so no assessment is loaded.
        if (PelnomexApp.userModel() != null) {
            isAdmin = PelnomexApp.userModel().isAdmin();
            if (intent.hasExtra("PARAM_ASSMT_INFO_JSON")) {
                luSourceType = Constants.LU_SOURCE_TYPE.RESOURCES;
                String assmtJson = intent.getStringExtra("PARAM_ASSMT_INFO_JSON");
                // Resources path: the model is decoded with the app's Gson and initateViews
                // requests the member record straight away.
                mAssmtModel = PelnomexApp.gson().fromJson(assmtJson, AssmtModel.class);
                initateViews();
            } else {
                luSourceType = Constants.LU_SOURCE_TYPE.CHAT;
                // Chat path: the model is fetched asynchronously and onAssmtResultSuccess
                // continues to initateViews.
                loadAssmtDataAPI();
            }
        }
    }

    /**
     * Like isSurvey, this reads mAssmtModel directly and so expects the model to be loaded
     * already.
     */
    public boolean isTimeRestricted() {
        return mAssmtModel.isTimeRestricted();
    }

    @Override
    public boolean isSurvey() {
        return mAssmtModel.isSurvey();
    }

    @Override
    public QuesMeta getQuestion(int index) {
        // Returns null until the model is loaded or when it has no questions.
        if (mAssmtModel != null && !mAssmtModel.getQuestions().isEmpty()) {
            return mAssmtModel.getQuestion(index);
        }
        return null;
    }

    @Override
    public MemberAssmtInfo getMemberAssmtInfo() {
        return memberAssmtInfo;
    }

    /**
     * Loads the assessment or survey given in the intent extras
     */
    private void loadAssmtDataAPI() {
        // The loader stays up until onAssmtResultSuccess or onAssmtResultError hides it.
        showLoader();
        Intent intent = getIntent();
        boolean isSurvey = intent.getBooleanExtra("PARAM_IS_SURVEY", false);
        String assessId = intent.getStringExtra("PARAM_CONTENT_NID");
        msgId = intent.getStringExtra("PARAM_MSG_ID");
        chatId = intent.getStringExtra("PARAM_CHAT_ID");
        // The survey flag picks the provider call; the result comes back to this activity's
        // AssmtResultListener callbacks.
        if (isSurvey) {
            assmtProvider.loadSurvey(assessId);
        } else {
            assmtProvider.loadAssessment(assessId);
        }
    }

    private void initateViews() {
        // Logs the page view with the group, content id and content type.
        pageLoaded(new Pair<>("groupId", groupId), new Pair<>("luNid", mAssmtModel.getId()),
                new Pair<>("luType", mAssmtModel.getType()));
        setTitle(mAssmtModel.getName());
        // The reply lands in onAssmtMemberInfoSuccess, which decides attempt or view mode.
        assmtProvider.loadAssmtMemberInfo(mAssmtModel.getId(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // isFinishing is checked so a closing activity is not logged as paused; it records the
        // finish here, before the screen below resumes and reloads the attempt.
        if (isStarted && !isPaused && !isFinished && !isFinishing()) {
            // pauseTimer folds the counted time into the record and persists it before the screen
            // goes away.
            pauseTimer();
            isPaused = true;
            sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.PAUSED);
        } else if (isStarted && isFinishing()) {
            finishQuestionFragmentTimer();
            finishTimer(); // activity closed
            sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.FINISHED);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a lifecycle pause is undone here; a pause held by the open submit dialog waits for
        // dialogSubmitCancelled.
        if (isPaused && !isDialogShowing && !isFinished) {
            resumeTimer();
            isPaused = false;
            sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.RESUMED);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fbaseDbRef != null) {
            fbaseDbRef.removeEventListener(this);
        }
        // Reached only if no earlier path called finishTimer, e.g. destruction without a finishing
        // onPause.
        if (isStarted) {
            finishTimer(); // activity closed
            sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.FINISHED);
        }
        // Stops both self-reposting loops so they no longer run against a destroyed activity.
        handler.removeCallbacks(timerRunnable); // removing all pending callbacks
        handler.removeCallbacks(atsRunnable);
    }

    public Constants.LU_SOURCE_TYPE getLuSourceType() {
        return luSourceType;
    }

    public String getChatId() {
        return chatId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void onSubmit(View view) {
        sendClickEvent(UsageHandler.CLICK_EVENT_TITLE.SUBMIT, null);
        // Showing the dialog calls back into dialogShowed, which pauses timing while it is open.
        SubmitDialogFragment fragment = SubmitDialogFragment.newSubmitInstance(isSurvey(), isMockTest);
        fragment.setDialogInterface(this);
        fragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Called first from onAssmtMemberInfoSuccess and again after each answer; the null checks make
     * the first call build the adapters and start timing, and later calls only refresh the strip
     * and the submit button.
     */
    private void loadQuestions() {
        if (quesNoAdapter == null) {
            setupTimer();
            quesNoAdapter = new AssmtQuesNoAdapter(this);
            quesNoRecyclerView.setAdapter(quesNoAdapter);
        } else {
            quesNoAdapter.notifyDataSetChanged();
        }
        if (!isAdmin) {
            // Submit turns on once every question has an attempt record, e.g. 10 questions and 10
            // attempted; timed attempts had it enabled already in setupTimer.
            if (mAssmtModel.getNoOfQuestions() == memberAssmtInfo.getQuesAttempted().size()) {
                btnSubmit.setEnabled(true);
            }
        }
        if (questionPagerAdapter == null) {
            questionPagerAdapter = new AssmtQuestionPagerAdapter(getSupportFragmentManager(), this, groupId);
            questionsViewPager.setAdapter(questionPagerAdapter);
            // Timing and the STARTED event begin once, when the pager is first set up.
            startTimer();
            sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.STARTED);
        }
    }

    private void setupTimer() {
        // Only a member who is attempting sees the submit button and, for timed assessments, the
        // countdown.
        if (!isAdmin && isAttempting) {
            btnSubmit.setVisibility(View.VISIBLE);
            if (mAssmtModel.isTimeRestricted()) {
                tvTimer.setVisibility(View.VISIBLE);
                btnSubmit.setEnabled(true);
                // Example: 600000 ms allowed minus 120000 ms already stored gives 480000 ms, shown
                // as 00:08:00 on the first tick.
                remainingTime = mAssmtModel.getAllowedTime() - memberAssmtInfo.getAts();
                handler.postDelayed(timerRunnable, RESTRICT_TIMER_DELAY);
            }
        }
    }

    /**
     * Runnable to calculate the {@link AssmtActivity#atsForEvent} and {@link AssmtActivity#atsForAssmtInfo}
     * seperately
     */
    Runnable atsRunnable = new Runnable() {
        @Override
        public void run() {
            // While paused the loop keeps reposting without adding, so paused time is skipped; six
            // running ticks add 3000 ms to each counter.
            if (isRunning) {
                atsForEvent += ATS_TIMER_DELAY;
                atsForAssmtInfo += ATS_TIMER_DELAY;
            }
            // Only finishTimer and onDestroy remove this runnable.
            handler.postDelayed(atsRunnable, ATS_TIMER_DELAY);
        }
    };

    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRunning) {
                if (remainingTime > 0) {
                    // Whole hours, then minutes minus whole hours, then seconds minus whole
                    // minutes: 3725000 ms gives 01:02:05.
                    String remainingTimerForText = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(remainingTime),
                            TimeUnit.MILLISECONDS.toMinutes(remainingTime) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainingTime)),
                            TimeUnit.MILLISECONDS.toSeconds(remainingTime) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainingTime)));
                    tvTimer.setText(remainingTimerForText);
                    // Reposted before the subtraction, so each tick shows the value before
                    // deducting its second.
                    handler.postDelayed(timerRunnable, RESTRICT_TIMER_DELAY);
                    remainingTime -= RESTRICT_TIMER_DELAY;

                } else { // end the exam
                    // At zero the record is marked completed, the open question is closed and
                    // persisted, timing ends, and the submit dialog is shown with an extra true
                    // argument; no repost happens, so the countdown stops.
                    memberAssmtInfo.setCompeted();
                    finishQuestionFragmentTimer();
                    notifyMemberAssmtInfoChanged();
                    finishTimer(); // timer finished
                    sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.FINISHED);
                    SubmitDialogFragment fragment = SubmitDialogFragment.newSubmitInstance(isSurvey(), true, isMockTest);
                    fragment.setDialogInterface(AssmtActivity.this);
                    fragment.show(getSupportFragmentManager(), "");

                }
            } else {
                // While paused the countdown polls every second without deducting time.
                handler.postDelayed(timerRunnable, RESTRICT_TIMER_DELAY);
            }
        }
    };

    @Override
    public void setTitle(CharSequence title) {
        // Mirrors the title into the custom title view as well as the window title; the view part
        // is skipped until tvTitle is found.
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
        super.setTitle(title);
    }

    @Override
    public int getQuestionCount() {
        // Zero until the model is loaded.
        if (mAssmtModel != null) {
            return mAssmtModel.getNoOfQuestions();
        }
        return 0;
    }

    @Override
    public boolean isUserAdmin() {
        return isAdmin;
    }

    @Override
    public boolean isAttempting() {
        return isAttempting;
    }

    @Override
    public void onQuestionSelected(int quesPos, boolean fromCircle) {
        // quesPos must be a valid question index, since the id is read before any branch.
        String questionId = mAssmtModel.getQuestion(quesPos).getId();
        if (fromCircle) {
            currentQuestionPosition = quesPos;
            sendClickEvent(UsageHandler.CLICK_EVENT_TITLE.QUESTION_CIRCLE, questionId);
            questionsViewPager.setCurrentItem(quesPos, false);
        } else { // from swipe
            // Swipe direction comes from the previous position; an unchanged position sends no
            // click event.
            if (quesPos > currentQuestionPosition) {
                sendClickEvent(UsageHandler.CLICK_EVENT_TITLE.NEXT_QUESTION, questionId);
            } else if (quesPos < currentQuestionPosition) {
                sendClickEvent(UsageHandler.CLICK_EVENT_TITLE.PREVIOUS_QUESTION, questionId);
            }
            currentQuestionPosition = quesPos;
        }
        quesNoAdapter.setSelectedPosition(quesPos);
        // Each question change folds the counted time into the record and persists it.
        updateAtsInAssmtInfo();
        notifyMemberAssmtInfoChanged();
    }

    private void updateAtsInAssmtInfo() {
        // Admins have no attempt record to update.
        if (isAdmin) return;
        memberAssmtInfo.addAts(atsForAssmtInfo);
        // Draining the counter keeps the same milliseconds from being added twice.
        atsForAssmtInfo = 0;
    }

    /**
     * Called from all question fragments, if user attempted the question
     *
     * @param questionId
     * @param isCorrect
     */
    public void onQuestionAnswered(String questionId, boolean isCorrect) {
        if (isAdmin) return;
        // Reloading afterwards refreshes the number strip and may enable the submit button.
        memberAssmtInfo.updateQuestionAnswered(questionId, isCorrect);
        loadQuestions();
    }

    /**
     * Called when a question type changes its values to notify the main activity
     *
     * @param quesInfo
     */
    public void onQuestionInfoUpdated(MemberQuesInfo quesInfo) {
        // The question left is stored before the next one's record takes its place.
        if (currentQuesInfo != null && currentQuesInfo != quesInfo)
            notifyMemberAssmtInfoChanged();
        // Remembered so the next persist carries this question's record.
        currentQuesInfo = quesInfo;
    }

    public void onCloseClicked(View view) {
        // Routed through back handling so the finishing branch of onPause records the end of the
        // attempt.
        onBackPressed();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Skips the change that onQuestionSelected already recorded for a circle jump.
        if (currentQuestionPosition != position) {
            onQuestionSelected(position, false);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void startTimer() {
        // Both counters restart from zero, so a restart after inactivity reports only the new
        // span.
        atsForEvent = atsForAssmtInfo = 0;
        isRunning = isStarted = true;
        isFinished = false;
        startTime = PelnomexUtils.currentTimeStamp();
        // resumeFromInactivity relies on this, since finishTimer removed the previous atsRunnable.
        handler.postDelayed(atsRunnable, ATS_TIMER_DELAY);
    }

    public void inactivityDetected() {
        // Ends timing and reports FINISHED, which also sends ATTEMPTED.
        finishTimer(); // inactivity
        sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.FINISHED);
    }

    public void resumeFromInactivity() {
        startTimer(); // inactivity resumed
        sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.STARTED);
    }

    private void pauseTimer() {
        // isPaused is set by the callers, not here.
        if (isAdmin) return;
        isRunning = false;
        // Each pause stamps the end time, so the stored record holds the last active moment.
        memberAssmtInfo.setEndTime(PelnomexUtils.currentTimeStamp());
        updateAtsInAssmtInfo();
        notifyMemberAssmtInfoChanged();
    }

    private void notifyMemberAssmtInfoChanged() {
        // Only an attempting member writes; admins and view mode persist nothing.
        if (!isAdmin && isAttempting) {
            assmtProvider.persistAttempt(mAssmtModel.getId(), memberAssmtInfo, currentQuesInfo);
        }
        Log.e("persistAttempt", "Assmt Info");
        if (currentQuesInfo != null)
            Log.e("persistAttempt", "Ques Info: " + currentQuesInfo.getId());
    }

    private void resumeTimer() {
        // Both runnables are still posted while paused, so flipping the flag is enough to resume.
        isRunning = true;
    }

    private void finishTimer() {
        // For admins the flags stay unchanged and nothing is stamped.
        if (isAdmin) return;
        isRunning = false;
        isStarted = false;
        isFinished = true;
        endTime = PelnomexUtils.currentTimeStamp();
        // Only the accrual loop is removed; resumeFromInactivity posts it again through
        // startTimer.
        handler.removeCallbacks(atsRunnable); // removing callbacks
        memberAssmtInfo.setEndTime(PelnomexUtils.currentTimeStamp());
        updateAtsInAssmtInfo();
        notifyMemberAssmtInfoChanged();
    }

    /**
     * Helper method to send all usage events for the assessment
     *
     * @param eventTitle
     */
    private void sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE eventTitle) {
        // View mode sends no usage events.
        if (!isAttempting) return; // don't send usages for viewAttempt
        // Only ATTEMPTED carries start and end times, active time and completion.
        if (eventTitle == UsageHandler.ASSMT_EVENT_TITLE.ATTEMPTED) {
            UsageHandler.eventAssmtSurveyAttempted(isSurvey(), eventTitle, mAssmtModel.getId(),
                    memberAssmtInfo.getQuesAnsweredCorrect(),
                    memberAssmtInfo.getQuesAttempted(), groupId, luSourceType, chatId, msgId, startTime, endTime,
                    atsForEvent, memberAssmtInfo.isCompleted());
        } else {
            UsageHandler.eventAssmtSurveyInteraction(isSurvey(), eventTitle, mAssmtModel.getId(),
                    memberAssmtInfo.getQuesAnsweredCorrect(),
                    memberAssmtInfo.getQuesAttempted(), groupId, luSourceType, chatId, msgId);
            if (eventTitle == UsageHandler.ASSMT_EVENT_TITLE.FINISHED) {
                // An attempted event is also sent along with the finished event
                sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.ATTEMPTED);
            }
        }
    }

    /*Callbacks from the SubmitDialogFragment, when a dialog is shown.
    * The assmt & survey timer is paused*/
    @Override
    public void dialogShowed() {
        // Pauses only a started attempt that is not already paused; isDialogShowing then keeps
        // onResume from restarting it.
        if (isStarted && !isPaused) {
            isDialogShowing = true;
            // The visible question's own timer is paused along with the activity's.
            pauseResumeQuestionFragment(true);
            pauseTimer();
            isPaused = true;
            sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.PAUSED);
        }
    }

    @Override
    public void dialogSubmitCancelled() {
        sendClickEvent(UsageHandler.CLICK_EVENT_TITLE.CANCEL_SUBMIT, null);
        // Clears the dialog hold and restarts timing for both the question fragment and the
        // activity.
        isDialogShowing = false;
        pauseResumeQuestionFragment(false);
        resumeTimer();
        isPaused = false;
        sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.RESUMED);
    }

    public boolean isDialogShowing() {
        return isDialogShowing;
    }

    private void pauseResumeQuestionFragment(boolean pause) {
        // Calls the lifecycle methods directly on the pager's visible fragment, and only when it
        // is a MemberAttemptQuestionFragment.
        Fragment fragment = questionPagerAdapter.getPrimaryFragment();
        if (fragment != null && fragment instanceof MemberAttemptQuestionFragment) {
            if (pause) {
                fragment.onPause();
            } else {
                fragment.onResume();
            }
        }
    }

    private void finishQuestionFragmentTimer() {
        // Lets the visible question close its own record before the attempt is persisted.
        Fragment fragment = questionPagerAdapter.getPrimaryFragment();
        if (fragment != null && fragment instanceof MemberAttemptQuestionFragment) {
            ((MemberAttemptQuestionFragment) fragment).finishQuestion();
        }
    }

    @Override
    public void dialogResultCancelled() {
        sendClickEvent(UsageHandler.CLICK_EVENT_TITLE.CANCEL_RESULT, null);
        // Finishing leads to onPause, whose finishing branch ends timing if it is still started.
        finish();
    }

    @Override
    public void clickedOk() {
        sendClickEvent(UsageHandler.CLICK_EVENT_TITLE.OK_SUBMIT, null);
        // The guard skips a second finish when the countdown has already ended the attempt.
        if (isStarted && !isFinished) {
            memberAssmtInfo.setCompeted();
            finishQuestionFragmentTimer();
            notifyMemberAssmtInfoChanged();
            finishTimer(); // exam finished via submit button
            sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.FINISHED);
        }
        // The result dialog gets total, attempted and correct counts, the stored time and the
        // allowed time.
        SubmitDialogFragment fragment = SubmitDialogFragment.newResultInstance(isSurvey(),
                mAssmtModel.getNoOfQuestions(), memberAssmtInfo.getQuesAttempted().size(),
                memberAssmtInfo.getQuesAnsweredCorrect().size(), memberAssmtInfo.getAts(),
                mAssmtModel.getAllowedTime(), isMockTest);
        fragment.setDialogInterface(this);
        fragment.show(getSupportFragmentManager(), "");
    }

    @Override
    public void clickedViewAttempt() {
        sendClickEvent(UsageHandler.CLICK_EVENT_TITLE.VIEW_ATTEMPT_RESULT, null);
        Intent i = new Intent(this, AssmtActivity.class);
        // Relaunches with the same extras; once the stored record is completed, the new instance
        // opens with isAttempting false.
        i.putExtras(getIntent().getExtras());
        finish();
        startActivity(i);
    }

    private void sendClickEvent(UsageHandler.CLICK_EVENT_TITLE eventTitle, @Nullable String questionId) {
        // Question-level clicks also carry the question id and whether this is an attempt or a
        // view.
        if (questionId != null) {
            UsageHandler.eventClickedOn(eventTitle, new Pair<>("groupId", groupId),
                    new Pair<>("luNid", mAssmtModel.getId()), new Pair<>("luType", mAssmtModel.getType()),
                    new Pair<>("questionId", questionId), new Pair<>("intent", isAttempting ? "attempt" : "viewAttempt"));
        } else {
            UsageHandler.eventClickedOn(eventTitle, new Pair<>("groupId", groupId),
                    new Pair<>("luNid", mAssmtModel.getId()), new Pair<>("luType", mAssmtModel.getType()));
        }
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {

    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }

    @Override
    public void onAssmtResultSuccess(AssmtModel assmtModel) {
        // Chat path continues here once the model arrives.
        this.mAssmtModel = assmtModel;
        initateViews();
        hideLoader();
    }

    @Override
    public void onAssmtMemberInfoSuccess(MemberAssmtInfo memberAssmtInfo) {
        // An existing record means attempting only while it is not completed. With no record this
        // is a member's first attempt, so a new one is created and persisted at once; an admin
        // only views.
        if (memberAssmtInfo != null) {
            this.memberAssmtInfo = memberAssmtInfo;
            // A completed record opens in view mode.
            isAttempting = !this.memberAssmtInfo.isCompleted();
        } else {
            // The new record holds the content id, its parent and the current time.
            this.memberAssmtInfo = new MemberAssmtInfo(mAssmtModel.getId(), mAssmtModel.getMeta().getParent(),
                    PelnomexUtils.currentTimeStamp());
            isAttempting = !isAdmin;
            if (!isAdmin)
                assmtProvider.persistAttempt(mAssmtModel.getId(), this.memberAssmtInfo, null);
        }
        // Either branch leads here to build the adapters and, when attempting, start timing.
        loadQuestions();
    }

    /**
     * Retry action for the network error alert.
     */
    final DialogInterface.OnClickListener clickOnReload = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Reload the assessment data, or only the attempt when the assessment is already here
            if (mAssmtModel != null)
                assmtProvider.loadAssmtMemberInfo(mAssmtModel.getId(), AssmtActivity.this);
            else
                loadAssmtDataAPI();
        }
    };
    /**
     * Cancelling the error alert closes the screen.
     */
    final DialogInterface.OnClickListener clickOnCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            finish();
        }
    };

    @Override
    public void onAssmtResultError(VolleyError error) {
        hideLoader();
        error.printStackTrace();
        // A "Device Offline" message, in any letter case, shows the offline alert; any other error
        // shows the retry and cancel alert.
        if (error.getMessage() != null && error.getMessage().equalsIgnoreCase("Device Offline")) {
            showOfflineAlert();
        } else {
            PelnomexUtils.showNetworkErrorAlert(clickOnReload, clickOnCancelListener);
        }
    }

}
