/*
 * Shows one of two modal layouts for an assessment or survey: a prompt that confirms submission,
 * or a summary of the result after it. A static factory puts the mode and its values into the
 * arguments Bundle. onCreate reads them back into fields for that mode, and onCreateView fills the
 * shared layout through the matching prepare method. Button taps and cancellation go to an
 * optional SubmitDialogInterface, and the mode decides which callback fires. The listener must be
 * set before show for dialogShowed to reach it.
 */
package com.pelnomex.messagingapp.fragments.assessment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.fragments.PelnomexBaseDialogFragment;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

public class SubmitDialogFragment extends PelnomexBaseDialogFragment implements View.OnClickListener {
    /**
     * Argument keys: the factories write them and onCreate reads them, so both sides must use
     * these same constants.
     */
    private static final String PARAM_DIALOG_TYPE = "PARAM_DIALOG_TYPE";
    private static final String PARAM_IS_TIME_FINISHED = "PARAM_IS_TIME_FINISHED";
    private static final String PARAM_TOTAL_QUES = "PARAM_TOTAL_QUES";
    private static final String PARAM_ATTEMPT_QUES = "PARAM_ATTEMPT_QUES";
    private static final String PARAM_CORRECT_QUES = "PARAM_CORRECT_QUES";
    private static final String PARAM_ALLOWED_TIME = "PARAM_ALLOWED_TIME";
    private static final String PARAM_TIME_SPEND = "PARAM_TIME_SPEND";
    private static final String PARAM_IS_MOCK_TEST = "PARAM_IS_MOCK_TEST";
    private static final String PARAM_IS_SURVEY = "PARAM_IS_SURVEY";

    public enum DIALOG_TYPE {
        CONFIRM_SUBMIT,
        RESULT
    }

    /**
     * Optional listener, held only in this field and not in the arguments; every call to it is
     * guarded by a null check.
     */
    private SubmitDialogInterface dialogInterface;
    private TextView tvTitle, tvMessage, tvQuesAttempted, tvResult, tvTimeSpend;
    private ProgressBar pbQuesAttempted, pbResult, pbTimeSpend;
    private Button btnPositive, btnNegative;
    private CardView cardResult;
    private View viewSurveyResult;
    private boolean isMockTest;
    private boolean isSurvey;

    // confirm submit dialog variable
    private boolean isTimeFinished;

    // result dialog variable
    private int totalQues;
    private int attemptQues;
    private int correctQues;
    private long allowedTime;
    private long timeSpend;

    /**
     * Read in onCreate from the arguments; it decides which fields are loaded, which prepare
     * method builds the view, and which callbacks fire on a tap or a cancel.
     */
    private DIALOG_TYPE dialogType;

    /**
     * Confirmation prompt with isTimeFinished stored as false, so the user can still back out with
     * the negative button.
     */
    public static SubmitDialogFragment newSubmitInstance(boolean isSurvey, boolean isMockTest) {
        Bundle args = new Bundle();
        args.putSerializable(PARAM_DIALOG_TYPE, DIALOG_TYPE.CONFIRM_SUBMIT);
        args.putBoolean(PARAM_IS_SURVEY, isSurvey);
        args.putBoolean(PARAM_IS_TIME_FINISHED, false);
        args.putBoolean(PARAM_IS_MOCK_TEST, isMockTest);

        SubmitDialogFragment dialogFragment = new SubmitDialogFragment();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Same as the two-argument form, except that isTimeFinished is passed in; true turns the
     * prompt into a time-up notice that cannot be cancelled.
     */
    public static SubmitDialogFragment newSubmitInstance(boolean isSurvey, boolean isTimeFinished, boolean isMockTest) {
        Bundle args = new Bundle();
        args.putSerializable(PARAM_DIALOG_TYPE, DIALOG_TYPE.CONFIRM_SUBMIT);
        args.putBoolean(PARAM_IS_SURVEY, isSurvey);
        args.putBoolean(PARAM_IS_TIME_FINISHED, isTimeFinished);
        args.putBoolean(PARAM_IS_MOCK_TEST, isMockTest);

        SubmitDialogFragment dialogFragment = new SubmitDialogFragment();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Result mode; in the parameter list timeSpend comes before allowedTime. Values are stored as
     * given and read back only in onCreate.
     */
    public static SubmitDialogFragment newResultInstance(boolean isSurvey, int totalQues, int attemptQues, int correctQues, long timeSpend, long allowedTime
            , boolean isMockTest) {
        Bundle args = new Bundle();

        args.putSerializable(PARAM_DIALOG_TYPE, DIALOG_TYPE.RESULT);
        args.putBoolean(PARAM_IS_SURVEY, isSurvey);
        args.putInt(PARAM_TOTAL_QUES, totalQues);
        args.putInt(PARAM_ATTEMPT_QUES, attemptQues);
        args.putInt(PARAM_CORRECT_QUES, correctQues);
        args.putLong(PARAM_TIME_SPEND, timeSpend);
        args.putLong(PARAM_ALLOWED_TIME, allowedTime);
        args.putBoolean(PARAM_IS_MOCK_TEST, isMockTest);

        SubmitDialogFragment dialogFragment = new SubmitDialogFragment();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    public void setDialogInterface(SubmitDialogInterface dialogInterface) {
        this.dialogInterface = dialogInterface;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must have been set by one of the factories; without them getArguments()
        // returns null and this line throws.
        isSurvey = getArguments().getBoolean(PARAM_IS_SURVEY);
        isMockTest = getArguments().getBoolean(PARAM_IS_MOCK_TEST);
        dialogType = (DIALOG_TYPE) getArguments().getSerializable(PARAM_DIALOG_TYPE);

        // Only the current mode's fields are read; the other mode's fields keep their defaults of
        // false or 0.
        switch (dialogType) {
            case CONFIRM_SUBMIT:
                isTimeFinished = getArguments().getBoolean(PARAM_IS_TIME_FINISHED);
                break;
            case RESULT:
                totalQues = getArguments().getInt(PARAM_TOTAL_QUES);
                attemptQues = getArguments().getInt(PARAM_ATTEMPT_QUES);
                correctQues = getArguments().getInt(PARAM_CORRECT_QUES);
                timeSpend = getArguments().getLong(PARAM_TIME_SPEND);
                allowedTime = getArguments().getLong(PARAM_ALLOWED_TIME);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_submit_dialog, container, false);

        tvTitle = view.findViewById(R.id.tv_title);
        tvMessage = view.findViewById(R.id.tv_message);
        tvQuesAttempted = view.findViewById(R.id.tv_ques_attempted);
        tvResult = view.findViewById(R.id.tv_result);
        tvTimeSpend = view.findViewById(R.id.tv_time_spend);
        pbQuesAttempted = view.findViewById(R.id.pb_ques_attempted);
        pbResult = view.findViewById(R.id.pb_result);
        pbTimeSpend = view.findViewById(R.id.pb_time_spend);
        cardResult = view.findViewById(R.id.card_result_assmt);
        viewSurveyResult = view.findViewById(R.id.ll_result_survey);
        btnPositive = view.findViewById(R.id.btn_positive);
        btnPositive.setOnClickListener(this);
        btnNegative = view.findViewById(R.id.btn_negative);
        btnNegative.setOnClickListener(this);

        // Runs after every view above is bound, because both prepare methods write to them.
        switch (dialogType) {
            case CONFIRM_SUBMIT:
                prepareConfirmationView();
                break;
            case RESULT:
                prepareResultView();
                break;
        }

        // Runs after the mode-specific setup, so it overrides it: for mock tests the time row is
        // hidden in either mode.
        if (isMockTest) {
            view.findViewById(R.id.viewSeparatorTimeSpent).setVisibility(View.GONE);
            view.findViewById(R.id.llTimeSpentBlock).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // dialogShowed fires right after the show transaction is committed, which can be before
        // onCreateView has run.
        super.show(manager, tag);
        if (dialogInterface != null)
            dialogInterface.dialogShowed();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (dialogInterface != null) {
            if (dialogType == DIALOG_TYPE.CONFIRM_SUBMIT)
                dialogInterface.dialogSubmitCancelled();
            else
                dialogInterface.dialogResultCancelled();
        }
    }

    private void prepareConfirmationView() {
        btnPositive.setText(R.string.ok);
        tvMessage.setVisibility(View.VISIBLE);
        cardResult.setVisibility(View.GONE);
        viewSurveyResult.setVisibility(View.GONE);

        // setCancelable(false) together with the hidden negative button leaves OK as the only way
        // out, so clickedOk is the only callback that can follow.
        if (isTimeFinished) { // confirmation for time finish
            setCancelable(false);
            btnNegative.setVisibility(View.GONE);
            tvTitle.setText(R.string.time_finished);
            tvMessage.setText(R.string.alert_time_finished);
        } else {
            tvTitle.setText(String.format(getString(R.string.want_to_submit_), getAssmtTitle(true)));
            tvMessage.setText(String.format(getString(R.string.confirm_assmt_submit_), getAssmtTitle(true)));
        }
    }

    /**
     * The confirmation strings use the lower-cased type name, and the result title uses it
     * unchanged.
     */
    private String getAssmtTitle(boolean isLowerCase) {
        if (isLowerCase)
            return Constants.getAssmtType(isSurvey).toLowerCase();
        else
            return Constants.getAssmtType(isSurvey);
    }

    private void prepareResultView() {
        btnPositive.setText(R.string.btn_text_view_attempts);

        tvTitle.setText(String.format(getString(R.string._result), getAssmtTitle(false)));
        if (isSurvey) {
            viewSurveyResult.setVisibility(View.VISIBLE);
            cardResult.setVisibility(View.GONE);
            tvMessage.setVisibility(View.GONE);
        } else {
            // ques attempted
            tvQuesAttempted.setText(attemptQues + "/" + totalQues);
            pbQuesAttempted.setMax(totalQues);
            pbQuesAttempted.setSecondaryProgress(totalQues);
            pbQuesAttempted.setProgress(attemptQues);

            // result
            int resultPercent = Math.round(((float) correctQues / totalQues) * 100);
            tvResult.setText(resultPercent + "%");
            pbResult.setMax(totalQues);
            pbResult.setSecondaryProgress(totalQues);
            pbResult.setProgress(correctQues);

            // time spend
            if (allowedTime > 0) {
                tvTimeSpend.setText(PelnomexUtils.getTimeString(timeSpend) + "/" + PelnomexUtils.getTimeString(allowedTime));
                pbTimeSpend.setMax((int) allowedTime);
                pbTimeSpend.setSecondaryProgress((int) allowedTime);
                pbTimeSpend.setProgress((int) timeSpend);
            } else { // Time not allowed
                tvTimeSpend.setText(PelnomexUtils.getTimeString(timeSpend));
                pbTimeSpend.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_positive:
                // dismiss() does not trigger onCancel, so the listener gets only the click
                // callback for the current mode.
                getDialog().dismiss();
                if (dialogInterface != null) {
                    if (dialogType == DIALOG_TYPE.CONFIRM_SUBMIT) {
                        dialogInterface.clickedOk();
                    } else {
                        dialogInterface.clickedViewAttempt();
                    }
                }
                break;
            case R.id.btn_negative:
                // cancel() goes through onCancel, which reports dialogSubmitCancelled or
                // dialogResultCancelled depending on the mode.
                getDialog().cancel();
                break;
        }
    }

    /**
     * Host callbacks: the positive button yields clickedOk in confirm mode or clickedViewAttempt
     * in result mode, and a cancel yields the matching cancelled callback.
     */
    public interface SubmitDialogInterface {

        void dialogShowed();

        void dialogSubmitCancelled();

        void dialogResultCancelled();

        void clickedOk();

        void clickedViewAttempt();
    }
}
