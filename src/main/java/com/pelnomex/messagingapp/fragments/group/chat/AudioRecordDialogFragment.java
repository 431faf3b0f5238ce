/*
 * Records one microphone clip inside a dialog and reports the result through RecordingListener.
 * The clip is AAC audio in an MPEG-4 container, written to the path given to newInstance. Record
 * starts a MediaRecorder and a Handler tick that repeats every second while isRecording holds,
 * moving the two counters and refreshing the views. The recording ends on Stop, on the
 * fifteen-minute tick, on Cancel, on a back-press cancel or on a failed start. Only Stop and the
 * time limit report completion; the others report cancellation, and onDestroy frees a recorder
 * still open without any callback.
 */
package com.pelnomex.messagingapp.fragments.group.chat;

import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.fragments.PelnomexBaseDialogFragment;

import java.io.IOException;
import java.util.Locale;

public class AudioRecordDialogFragment extends PelnomexBaseDialogFragment implements View.OnClickListener {

    private static final String PARAM_RECORDING_PATH = "recording_path";
    private static final String TIME_FORMAT = "%02d:%02d";
    /**
     * Ceiling in milliseconds: 15 × 60 × 1000 = 900000, so the tick reaches it after 900
     * one-second steps.
     */
    private static final int MAX_RECORD_TIME = 15 * 60 * 1000; //15 minutes
    /**
     * Tick period in milliseconds. Both counters move by exactly this much per tick, so the
     * displayed time counts scheduled ticks rather than reading a clock.
     */
    private static final int RECORDING_TIMER_DELAY = 1000;

    /**
     * remainingTime and elapsedTime always sum to MAX_RECORD_TIME, since each tick moves them by
     * the same amount in opposite directions.
     */
    private int remainingTime = MAX_RECORD_TIME;
    private int elapsedTime = 0;
    private Handler mHandler;
    private MediaRecorder mMediaRecorder = null;
    /**
     * Guards the tick loop: stopRecording clears it, so a tick already posted finds it false and
     * does not reschedule.
     */
    private boolean isRecording = false;
    private String recordingPath = "";
    private RecordingListener recordingListener;

    Button btnRecord;
    Button btnStop;
    Button btnCancel;
    TextView tvElapsedTime;
    TextView tvRemainingTime;
    ProgressBar progressBar;

    /**
     * The listener is kept only in the field and not in the arguments bundle. An instance the
     * system recreates from its arguments therefore has none, and the null checks skip every
     * callback.
     */
    public static AudioRecordDialogFragment newInstance(String path, RecordingListener recordingListener) {
        Bundle args = new Bundle();
        args.putString(PARAM_RECORDING_PATH, path);
        AudioRecordDialogFragment fragment = new AudioRecordDialogFragment();
        fragment.setArguments(args);
        fragment.recordingListener = recordingListener;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        mHandler = new Handler();
        // getArguments() is set only when the fragment came from newInstance; the path is read
        // once here and used when recording starts.
        recordingPath = getArguments().getString(PARAM_RECORDING_PATH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_recorder, container, false);
        btnRecord = view.findViewById(R.id.btn_record);
        btnRecord.setOnClickListener(this);

        btnCancel = view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);

        btnStop = view.findViewById(R.id.btn_stop);
        btnStop.setOnClickListener(this);

        tvElapsedTime = view.findViewById(R.id.tv_elapsed_time);
        tvRemainingTime = view.findViewById(R.id.tv_remaining_time);

        progressBar = view.findViewById(R.id.progress_bar);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(getDialog() != null) {
            // Sizing waits until onStart, when the dialog window exists: full width, height of the
            // content.
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // A system cancel such as the back key ends the recording unsaved and reports it
            // cancelled, the same as the Cancel button.
            getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    stopRecording(false);
                    if(recordingListener != null)
                        recordingListener.onRecordingCancled();
                }
            });
            // An outside tap neither closes the dialog nor cancels the recording.
            getDialog().setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_record:
                // Record is one-shot: Record and Cancel disappear, and Stop appears disabled until
                // the first tick enables it. Stop therefore cannot end a clip before one second.
                btnRecord.setVisibility(View.GONE);
                btnCancel.setVisibility(View.GONE);
                btnStop.setVisibility(View.VISIBLE);
                btnStop.setEnabled(false);
                startRecroding();
                break;
            case R.id.btn_stop:
                // Completion is reported after the recorder has been stopped and released, before
                // the dialog closes.
                stopRecording(true);
                dismiss();
                break;
            case R.id.btn_cancel:
                // Before Record is pressed the recorder is null, so this skips the stop and the
                // listener only hears a cancel.
                stopRecording(false);
                if(recordingListener != null)
                    recordingListener.onRecordingCancled();
                dismiss();
                break;
        }
    }

    private Runnable recordingTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if(isRecording) {
                elapsedTime += RECORDING_TIMER_DELAY;
                remainingTime -= RECORDING_TIMER_DELAY;
                // The next tick is posted before the limit check. When the limit stops the
                // recording, that tick runs with isRecording false and ends the loop.
                mHandler.postDelayed(recordingTimerRunnable, RECORDING_TIMER_DELAY);
                updateTimeViews();
                // At the limit the recording ends as Stop ends it, dialog and all.
                if(elapsedTime >= MAX_RECORD_TIME) {
                    stopRecording(true);
                    dismiss();
                }
                // elapsedTime is at least 1000 on any tick, so the first tick enables Stop.
                if(elapsedTime >= 1)
                    btnStop.setEnabled(true);
            }
        }
    };

    /**
     * MediaRecorder needs this order: the source before the output format, and the file and
     * encoder after the format. Then prepare must come before start.
     */
    private void startRecroding() {
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setOutputFile(recordingPath);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            isRecording = true;
            // The first tick fires one second after start, so the display first shows 00:01
            // elapsed and 14:59 remaining.
            mHandler.postDelayed(recordingTimerRunnable, RECORDING_TIMER_DELAY);
        } catch (IOException e) {
            e.printStackTrace();
            // Nothing records, so the recorder goes and the recording counts as cancelled.
            mMediaRecorder.release();
            mMediaRecorder = null;
            if(recordingListener != null)
                recordingListener.onRecordingCancled();
            dismiss();
        }
    }

    /**
     * A recording still running when the dialog goes (rotation, or the screen closed) ends without
     * a callback, so the microphone is freed.
     */
    @Override
    public void onDestroy() {
        // Removing the pending tick keeps it from touching views or counters after destruction.
        mHandler.removeCallbacks(recordingTimerRunnable);
        if(mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        super.onDestroy();
    }

    /**
     * Works whether or not recording ever started; with no recorder it only decides the callback.
     * Only true reports completion; callers that cancel pass false and call onRecordingCancled
     * themselves.
     */
    private void stopRecording(boolean callCompletionCallback) {
        if(mMediaRecorder != null) {
            mMediaRecorder.stop();
            mMediaRecorder.release();
            mMediaRecorder = null;
            isRecording = false;
        }
        if(recordingListener != null && callCompletionCallback) {
            recordingListener.onRecordingCompleted();
        }
    }

    /**
     * Splits milliseconds into minutes and seconds for both labels. For example, elapsedTime 75000
     * gives 75 s, shown as 01:15, and remainingTime 825000 gives 825 s, shown as 13:45. The
     * progress bar takes the raw millisecond count.
     */
    private void updateTimeViews() {
        int seconds = elapsedTime / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        tvElapsedTime.setText(String.format(Locale.getDefault(), TIME_FORMAT, minutes, seconds));
        seconds = remainingTime / 1000;
        minutes = seconds / 60;
        seconds = seconds % 60;
        tvRemainingTime.setText(String.format(Locale.getDefault(), TIME_FORMAT, minutes, seconds));
        progressBar.setProgress(elapsedTime);
    }

    /**
     * onRecordingCompleted follows Stop or the time limit, with the clip at the path from
     * newInstance. onRecordingCancled follows Cancel, a dialog cancel or a start that fails.
     */
    public interface RecordingListener {
        void onRecordingCompleted();
        void onRecordingCancled();
    }
}
