/*
 * Shows one assessment question for a member to answer and measures how long the member actively
 * spends on it. onCreate reads the group id, question metadata and question number from the
 * arguments and asks AssmtProvider for the member's saved attempt. Once that attempt has arrived
 * and the page is visible, loadQuesInfo creates a blank record if needed, starts the timer and
 * binds the option list. A single Handler runs two runnables: one adds elapsed time while the
 * session runs, and one counts idle seconds until it ends the session with a dialog. Visibility
 * changes, pause, resume and finishQuestion start, pause or finish the session; pausing and
 * finishing write the counted time into MemberQuesInfo, pass that record to AssmtActivity and log
 * usage events.
 */
package com.pelnomex.messagingapp.fragments.assessment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.AssmtActivity;
import com.pelnomex.messagingapp.adapters.MemberAttemptOptionAdapter;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.interfaces.AssmtQuesProvider;
import com.pelnomex.messagingapp.model.assessment.AdminQuesInfo;
import com.pelnomex.messagingapp.model.assessment.MemberQuesInfo;
import com.pelnomex.messagingapp.model.assessment.QuesMeta;
import com.pelnomex.messagingapp.providers.AssmtProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.widgets.AssmtQuesNoView;
import com.pelnomex.messagingapp.utils.widgets.AssmtQuestionView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * The option adapter reads options through the AssmtQuesProvider methods and reports taps back
 * through onOptionSelected. The saved attempt arrives through QuestMemberInfoListener.
 */
public class MemberAttemptQuestionFragment extends QuestionFragment implements ValueEventListener, AssmtQuesProvider,
        AssmtProvider.QuestMemberInfoListener {
    private static final String TAG = MemberAttemptQuestionFragment.class.getSimpleName();

    private AssmtProvider assmtProvider;
    private QuesMeta mQuesMeta;
    private DatabaseReference fbaseDbRef;

    private String groupId;
    private int quesNo;
    private RecyclerView rvOptions;
    private AssmtQuestionView questionView;
    private MemberAttemptOptionAdapter memberAttemptOptionAdapter;
    private MemberQuesInfo memberQuesInfo;

    private boolean isRunning;
    private boolean isStarted;
    private boolean isPaused;
    private boolean isFinished;
    private boolean isAssmtFinished;

    /**
     * Each tick adds exactly this many milliseconds, so the measured time moves in half-second
     * steps.
     */
    private final int TIMER_DELAY = 500;
    /**
     * Each inactivity tick counts one second in inactiveTimeInSecs.
     */
    private final int INACTIVITY_TIMER_DELAY = 1000;
    private long startTime;
    private long endTime;
    /**
     * This counter is added to the record and reset to zero on every pause and finish.
     */
    private long atsForQuesInfo; // milliseconds
    /**
     * Only startTimer resets this counter, so it covers the whole session across pauses and is
     * what the ATTEMPTED event reports.
     */
    private long atsForEvent; // milliseconds
    /**
     * Counts seconds since the last restartInactivityTimer or stopInactivityTimer. Both of those
     * reset it to zero.
     */
    private int inactiveTimeInSecs;
    private boolean isInactivityDialogShowing;

    /**
     * These hold the answer and correctness from when the session started, so the ATTEMPTED event
     * can report them next to the current answer.
     */
    private ArrayList<String> prevSelectedOption;
    private boolean isPrevCorrect;

    private boolean isVisibleToUser; // Fragment is visible to user
    private Handler handler;
    /**
     * Time is added only while isRunning is true. A paused session keeps ticking but adds nothing.
     */
    private Runnable atsRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRunning) {
                atsForEvent += TIMER_DELAY;
                atsForQuesInfo += TIMER_DELAY;
            }

            // The runnable always reposts itself. Only the removeCallbacks call in finishTimer
            // stops it.
            handler.postDelayed(atsRunnable, TIMER_DELAY);
        }
    };

    private Runnable inactivityTimerRunnable = new Runnable() {
        @Override
        public void run() {
            inactiveTimeInSecs++;
            // Example: with a limit of 60 seconds, the 60th tick calls inactivityDetected and does
            // not repost, so the countdown stops.
            if (inactiveTimeInSecs >= PelnomexApp.appConfig().getDialogSettings().getWsInactivityTimeIntervalInSecs())
                inactivityDetected();
            else
                handler.postDelayed(inactivityTimerRunnable, INACTIVITY_TIMER_DELAY);

            Log.e("InActivity", mQuesMeta.getId() + " Secs: " + inactiveTimeInSecs);
        }
    };

    private boolean canLoadData;

    /**
     * Returns null while the fragment is not attached to an activity.
     */
    private AssmtActivity assmtActivity() {
        if (getActivity() != null)
            return (AssmtActivity) getActivity();

        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();

        assmtProvider = AssmtProvider.newInstance();

        // The fragment must be created with arguments holding these three keys. mQuesMeta, parsed
        // from the JSON here, backs every option getter and the provider request.
        groupId = getArguments().getString("PARAM_GROUP_ID");
        mQuesMeta = QuesMeta.fromJson(getArguments().getString("PARAM_ASSMT_QUES_INFO_JSON"));
        quesNo = getArguments().getInt("PARAM_ASSMT_QUES_NO");

        // The saved attempt is requested before any view exists. onQuestMemberInfoResult loads it
        // only if the page is visible by then.
        getQuestionMemberInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_assmt_attempt, container, false);
        rvOptions = view.findViewById(R.id.rv_options);
        rvOptions.setLayoutManager(new LinearLayoutManager(getActivity()));

        questionView = view.findViewById(R.id.ques_view);

        return view;
    }

    /**
     * A ViewPager-style host calls this method, possibly before onCreate; the mQuesMeta check
     * covers that case. Becoming visible loads the question, or asks again for a record that has
     * not come yet.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;

        if (isVisibleToUser && mQuesMeta != null) {
            if (memberQuesInfo != null)
                loadQuesInfo();
            else
                getQuestionMemberInfo();
        }

        // Leaving the page ends the session. The FINISHED event also sends ATTEMPTED.
        if (!isVisibleToUser && isStarted) {
            finishTimer();
            sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.FINISHED);
        }
    }

    /**
     * Pauses only a session that is started, not already paused and not finished. It is skipped
     * while the activity is finishing.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isStarted && !isPaused && !isFinished && !getActivity().isFinishing()) {
            pauseTimer();
            isPaused = true;

            sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.PAUSED);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes only a session that onPause paused. While the activity shows a dialog, isPaused
        // stays true, so a later onResume tries again.
        if (isPaused && assmtActivity() != null &&
                !assmtActivity().isDialogShowing()) {
            resumeTimer();
            isPaused = false;

            sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.RESUMED);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fbaseDbRef != null)
            fbaseDbRef.removeEventListener(this);

        // A visible session still running at teardown is finished, so its time is written to the
        // record and reported.
        if (isVisibleToUser && isStarted) {
            finishTimer();
            sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.FINISHED);
        }
    }

    /**
     * Sets isAssmtFinished only if a session was running. From then on loadQuesInfo never starts a
     * new session.
     */
    public void finishQuestion() {
        if (isStarted) {
            finishTimer();
            sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.FINISHED);

            isAssmtFinished = true;
        }
    }

    private void getQuestionMemberInfo() {
        assmtProvider.getQuestionAttempt(mQuesMeta.getParent(), mQuesMeta.getId(), this);
    }

    @Override
    public void onQuestMemberInfoResult(MemberQuesInfo memberQuesInfo) {
        // Null is a failed load: nothing is shown or stored over the saved answer, and the load is
        // tried again when the page shows next. An empty record (no id) means no answer yet.
        this.memberQuesInfo = memberQuesInfo;

        if (isVisibleToUser && memberQuesInfo != null)
            loadQuesInfo();
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if (isVisibleToUser)
            loadQuesInfo();
    }

    /**
     * Precondition: memberQuesInfo is non-null, as both callers ensure. The method can run many
     * times without resetting the timer or rebuilding the list.
     */
    private void loadQuesInfo() {
        if (getActivity() == null || getActivity().isFinishing())
            return;

        // A record with an empty id means the member has no saved answer. A new one stamped with
        // the current time replaces it and is handed to the activity.
        if (memberQuesInfo.getId().isEmpty()) {
            memberQuesInfo = new MemberQuesInfo(mQuesMeta.getId(), mQuesMeta.getParent(), PelnomexUtils.currentTimeStamp());
            notifyMemberQuesInfoChanged();
        }

        // Timing starts only when no session is running, the assessment is not finished and no
        // inactivity dialog is showing. This stops repeated loads from zeroing the counters.
        if (!isStarted && !isAssmtFinished && !isInactivityDialogShowing) {
            startTimer();
            sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.STARTED);
        }

        // The header and adapter are built only on the first load. Later loads leave the existing
        // list alone.
        if (memberAttemptOptionAdapter == null) {
            questionView.setInfo(quesNo, mQuesMeta.getQuestionText(), AssmtQuesNoView.THEME.ACCENT);

            memberAttemptOptionAdapter = new MemberAttemptOptionAdapter(this);
            rvOptions.setAdapter(memberAttemptOptionAdapter);
        }
    }

    private void notifyMemberQuesInfoChanged() {
        if (assmtActivity() != null)
            assmtActivity().onQuestionInfoUpdated(memberQuesInfo);
    }

    @Override
    public MemberQuesInfo getMemberQuesInfo() {
        return memberQuesInfo;
    }

    @Override
    public AdminQuesInfo getAdminQuesInfo() {
        return null;
    }

    @Override
    public int getOptionCount() {
        return mQuesMeta.getOptions().size();
    }

    /**
     * A new key list is built on each call, so positions follow the map's key order. Example: with
     * keys a, b and c, position 1 gives b. A position outside 0 to count minus one throws.
     */
    @Override
    public String getOptionId(int position) {
        return new ArrayList<>(mQuesMeta.getOptions().keySet()).get(position);
    }

    @Override
    public String getOptionData(int position) {
        return mQuesMeta.getOptions().get(getOptionId(position));
    }

    @Override
    public boolean isCorrectOption(int position) {
        String id = getOptionId(position);
        return mQuesMeta.isCorrectOption(id);
    }

    @Override
    public boolean isSurvey() {
        return (assmtActivity() != null && assmtActivity().isSurvey());
    }

    /**
     * Each selection replaces the answer with that single option and restarts the idle countdown.
     * It then tells the activity twice: once with the updated record and once with whether the
     * answer is correct.
     */
    @Override
    public void onOptionSelected(int position) {
        final String optId = getOptionId(position);
        restartInactivityTimer();

        UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.OPTION, new Pair<>("groupId", groupId),
                new Pair<>("luNid", mQuesMeta.getParent()), new Pair<>("luType", Constants.getAssmtType(isSurvey())),
                new Pair<>("questionId", mQuesMeta.getId()), new Pair<>("optionId", optId));

        memberAttemptOptionAdapter.setSelectedHolder(rvOptions.findViewHolderForLayoutPosition(position));

        // Example: choosing position 2 with id c sets the answers to [c] and sets isCorrect from
        // the metadata for c.
        ArrayList<String> answers = new ArrayList<String>() {{
            add(optId);
        }};

        if (memberQuesInfo != null) {
            memberQuesInfo.setAnswers(answers);
            memberQuesInfo.setIsCorrect(isCorrectOption(position));
        }

        notifyMemberQuesInfoChanged();

        if (assmtActivity() != null)
            assmtActivity().onQuestionAnswered(mQuesMeta.getId(), memberQuesInfo.isCorrect());
    }

    /**
     * Database errors are ignored here.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {

    }

    /**
     * The old countdown is always cleared. A new one starts only when the assessment is not
     * time-restricted and the app config turns the alert on.
     */
    private void restartInactivityTimer() {
        stopInactivityTimer();
        if (assmtActivity() != null && !assmtActivity().isTimeRestricted() &&
                PelnomexApp.appConfig().getDialogSettings().getShowWSInactivityAlert())
            handler.postDelayed(inactivityTimerRunnable, INACTIVITY_TIMER_DELAY);
    }

    private void stopInactivityTimer() {
        handler.removeCallbacks(inactivityTimerRunnable);
        inactiveTimeInSecs = 0;
    }

    /**
     * Called when a page loads and after the refresh button on the inactivity dialog. Both
     * counters start again from zero, with a fresh start time.
     */
    private void startTimer() {
        atsForEvent = 0;
        atsForQuesInfo = 0;
        isRunning = true;
        isStarted = true;
        isFinished = false;
        startTime = PelnomexUtils.currentTimeStamp();
        handler.postDelayed(atsRunnable, TIMER_DELAY);

        // The previous answer is snapshotted before the member can change it in this session.
        if (memberQuesInfo != null) {
            prevSelectedOption = new ArrayList<>();
            prevSelectedOption.addAll(memberQuesInfo.getAnswers());
            isPrevCorrect = memberQuesInfo.isCorrect();
        }
    }

    /**
     * Only the counting stops here; the tick keeps running. The time so far is written into the
     * record and handed to the activity.
     */
    private void pauseTimer() {
        isRunning = false;
        if (memberQuesInfo != null) {
            memberQuesInfo.setEndTime(PelnomexUtils.currentTimeStamp());
            updateAtsInQuesInfo();
            notifyMemberQuesInfoChanged();
        }
    }

    /**
     * Zeroing after each add means no millisecond is counted twice. Example: 3000 ms before a
     * pause plus 1500 ms before finishing adds 4500 ms in total, and atsForEvent also ends at
     * 4500.
     */
    private void updateAtsInQuesInfo() {
        memberQuesInfo.addAts(atsForQuesInfo);
        atsForQuesInfo = 0;
    }

    private void resumeTimer() {
        isRunning = true;
    }

    /**
     * Clears every session flag and stops both runnables. endTime is also kept for the ATTEMPTED
     * event.
     */
    private void finishTimer() {
        isPaused = false;
        isRunning = false;
        isStarted = false;
        isFinished = true;
        endTime = PelnomexUtils.currentTimeStamp();
        handler.removeCallbacks(atsRunnable);
        handler.removeCallbacks(inactivityTimerRunnable);

        if (memberQuesInfo != null) {
            memberQuesInfo.setEndTime(endTime);
            updateAtsInQuesInfo();
            notifyMemberQuesInfoChanged();
        }
    }

    /**
     * Ends the session and tells the activity. It then shows a dialog that cannot be cancelled, so
     * the member must press refresh to go on. isInactivityDialogShowing keeps loadQuesInfo from
     * starting a session meanwhile.
     */
    private void inactivityDetected() {
        stopInactivityTimer();
        finishTimer();
        sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.FINISHED);
        if (assmtActivity() != null)
            assmtActivity().inactivityDetected();

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.session_expired)
                .setMessage(PelnomexApp.getPelnomexString(R.string.inactivity_alert, PelnomexApp.appConfig()
                        .getDialogSettings().getWsInactivityTimeIntervalInMins()))
                .setPositiveButton(R.string.refresh, onInactivityRefreshClicked)
                .setCancelable(false)
                .show();

        isInactivityDialogShowing = true;
    }

    private DialogInterface.OnClickListener onInactivityRefreshClicked = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // Starts a new session with zeroed counters and a fresh start time, then lets the
            // activity resume.
            startTimer();
            sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.STARTED);

            if (assmtActivity() != null)
                assmtActivity().resumeFromInactivity();

            isInactivityDialogShowing = false;
        }
    };

    /**
     * Nothing is sent until both the metadata and the record exist.
     */
    private void sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE eventName) {
        if (mQuesMeta == null || memberQuesInfo == null)
            return;

        // ATTEMPTED reports the whole session: start and end times, total active time, the current
        // answer and the answer from the start of the session.
        if (eventName == UsageHandler.ASSMT_EVENT_TITLE.ATTEMPTED) {
            UsageHandler.eventQuesAttempted(isSurvey(), eventName, mQuesMeta.getId(), memberQuesInfo.getAnswers(),
                    mQuesMeta.getParent(), groupId, assmtActivity().getLuSourceType(), assmtActivity().getChatId(),
                    assmtActivity().getMsgId(), startTime, endTime, atsForEvent,
                    memberQuesInfo.isCorrect(), prevSelectedOption, isPrevCorrect);

        } else {
            // FINISHED stops the idle countdown. STARTED, PAUSED and RESUMED each start it again
            // from zero.
            if (eventName == UsageHandler.ASSMT_EVENT_TITLE.FINISHED)
                stopInactivityTimer();
            else
                restartInactivityTimer();

            UsageHandler.eventQuesInteraction(isSurvey(), eventName, mQuesMeta.getId(), memberQuesInfo.getAnswers(),
                    mQuesMeta.getParent(), groupId, assmtActivity().getLuSourceType(),
                    assmtActivity().getChatId(), assmtActivity().getMsgId());

            // Each FINISHED is followed by exactly one ATTEMPTED. That second call takes the other
            // branch, so the recursion goes only one level deep.
            if (eventName == UsageHandler.ASSMT_EVENT_TITLE.FINISHED)
                sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.ATTEMPTED);
        }

    }
}
