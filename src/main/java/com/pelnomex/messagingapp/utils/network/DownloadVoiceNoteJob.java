/*
 * Downloads one voice note in the background and stores it encrypted on the device. The job asks
 * GroupProvider to sign the note's URL, then fetches the signed URL as raw bytes on the app's
 * voice note request queue, then hands the bytes to EncryptionUtils, which writes them to the
 * note's offline file. This object is the listener for all three steps, so the chain runs through
 * its callbacks and not inside onRun.
 */
package com.pelnomex.messagingapp.utils.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.offline.OfflineVoiceNote;
import com.pelnomex.messagingapp.providers.GroupProvider;
import com.pelnomex.messagingapp.utils.EncryptionUtils;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class DownloadVoiceNoteJob extends Job implements GroupProvider.SignedUrlResultListener, Response.Listener<byte[]>, Response.ErrorListener, EncryptionUtils.EncryptDecrypCompletedListener {

    private static final String TAG = DownloadVoiceNoteJob.class.getSimpleName();
    private static final int PRIORITY = 1;
    private static final String DOWNLOAD_VOICE_NOTE_GROUP = "DOWNLOAD_VOICE_NOTE_GROUP";


    /**
     * The note being fetched; its id keys the job's tag, its single-instance rule and the output
     * file, and its URL is what gets signed.
     */
    private OfflineVoiceNote voiceNoteMeta;

    public DownloadVoiceNoteJob(OfflineVoiceNote voiceNoteMeta) {
        // singleInstanceBy on the note id keeps one queued download per note. groupBy puts every
        // voice note download in one group, so they run one after another. persist keeps a queued
        // job across app restarts.
        super(new Params(PRIORITY)
                .requireNetwork()
                .addTags(voiceNoteMeta.getId())
                .singleInstanceBy(voiceNoteMeta.getId())
                .groupBy(DOWNLOAD_VOICE_NOTE_GROUP)
                .persist());
        this.voiceNoteMeta = voiceNoteMeta;
    }

    @Override
    public void onAdded() {
        Log.d(TAG, "onAdded: ");
    }

    @Override
    public void onRun() throws Throwable {
        Log.d(TAG, "onRun: ");
        // Returns as soon as signing is requested, so the job counts as finished before the
        // download ends. A later failure with no answer from the server (offline, timeout, lost
        // connection) queues the note again; one the server answers is only logged.
        new GroupProvider().setSignedUrlResultListener(this).signUrl(voiceNoteMeta.getUrl(), null);
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
        Log.d(TAG, "onCancel: ");
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
        // Only reached when onRun itself throws. It allows 3 runs with an initial back-off of 0
        // ms; errors reported later through the callbacks never come here.
        return RetryConstraint.createExponentialBackoff(3, 0);
    }

    @Override
    public void onSingedUrlSuccess(String url) {
        Log.d(TAG, "onSingedUrlSuccess: ");
        // The job is both the success and error listener, so the bytes arrive in onResponse and
        // failures arrive in onErrorResponse.
        ByteArrayRequest byteArrayRequest = new ByteArrayRequest(url, this, this, null);
        PelnomexApp.getInstance().getVoiceNoteReqQueue().add(byteArrayRequest);

    }

    @Override
    public void onSingedUrlError(VolleyError error) {
        Log.d(TAG, "onSingedUrlError: ");
        // In Volley, a null networkResponse means no HTTP reply came back. Only that case queues a
        // fresh job for the same note.
        if (error.networkResponse == null)
            PelnomexApp.getInstance().getVoiceNoteDownloadJobManager().addJobInBackground(new DownloadVoiceNoteJob(voiceNoteMeta));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "onErrorResponse: ", error);
        if (error.networkResponse == null)
            PelnomexApp.getInstance().getVoiceNoteDownloadJobManager().addJobInBackground(new DownloadVoiceNoteJob(voiceNoteMeta));
    }

    @Override
    public void onResponse(byte[] response) {
        // Downloaded bytes are stored encrypted in the offline voice note file
        InputStream input = new ByteArrayInputStream(response);
        // The file path is built from the note id, so a second download of the same note targets
        // the same file.
        EncryptionUtils.enCrypt(input, PelnomexUtils.offlineVoiceNoteFilePath(getApplicationContext(), voiceNoteMeta.getId()), this);
    }

    @Override
    public void onEncryptCompleted(boolean isSuccess, String sourcePath, String destPath) {
        // The result is only logged; a failed encryption does not queue the note again.
        Log.d(TAG, "onEncryptCompleted: " + isSuccess);
    }

    @Override
    public void onDecryptCompleted(boolean isSuccess, String sourcePath, String destPath) {
        Log.d(TAG, "onDecryptCompleted: ");
    }
}
