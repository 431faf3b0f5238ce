/*
 * Base fragment for one learning content item. It gets the item's content by signing its URL or
 * decrypting an offline copy, offers it for offline download, lets the user attach a voice note to
 * each page and play it, and reports usage events. Arguments read in onCreate supply the ids.
 * loadContent, setContentUrl, setupVoiceNoteUI, setLoaded and sendLuEvent are protected entry
 * points for the concrete content views. Voice notes live in a SparseArrayCompat keyed by page
 * number, and one MediaPlayer plays the current page's note, reporting HU events. One Handler
 * drives three timers: a 500 ms active-time counter between LU STARTED and FINISHED, a 1 s
 * playback clock, and a 1 s inactivity counter that ends the session with a dialog.
 */
package com.pelnomex.messagingapp.fragments.base;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.AudioRecorderActivity;
import com.pelnomex.messagingapp.activities.PelnomexBaseActivity;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.dao.OfflineResourceDao;
import com.pelnomex.messagingapp.dao.OfflineVoiceNoteDao;
import com.pelnomex.messagingapp.fragments.group.chat.AudioPlaybackDialogFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPAudioFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPPdfFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPVideoFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPYoutubeFragment;
import com.pelnomex.messagingapp.model.group.VoiceNoteMeta;
import com.pelnomex.messagingapp.model.offline.OfflineResource;
import com.pelnomex.messagingapp.model.offline.OfflineVoiceNote;
import com.pelnomex.messagingapp.providers.GroupProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.EncryptionUtils;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.YoutubeUtils;
import com.pelnomex.messagingapp.utils.network.DownloadVoiceNoteJob;
import com.zendesk.belvedere.Belvedere;
import com.zendesk.belvedere.BelvedereCallback;
import com.zendesk.belvedere.BelvedereResult;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own listener for voice note upload and load results, the change-note dialog, URL
 * signing, offline decryption and YouTube download URL lookup, so each of those callbacks lands in
 * the methods below.
 */
public class LuContentFragment extends Fragment implements View.OnClickListener,
        GroupProvider.AddVoiceNoteResultListener, GroupProvider.LoadVoiceNotesResultListener, AudioPlaybackDialogFragment.PlaybackListener,
        GroupProvider.SignedUrlResultListener, EncryptionUtils.EncryptDecrypCompletedListener, YoutubeUtils.GetYtDownloadUrlListener {

    /**
     * Shared provider for voice note upload and loading; URL signing uses fresh GroupProvider
     * instances instead.
     */
    protected GroupProvider mGroupProvider;
    private static final String TAG = "LuContentFragment";
    /**
     * Content id: it is the key for loading and uploading voice notes, for the offline resource
     * record and for usage events.
     */
    protected String nId;
    protected String refId;
    protected String chatId;
    protected String groupId;
    protected boolean isMockTest;
    protected String msgId;
    protected Handler mHandler;
    private String contentUrl;
    private boolean isUserAdmin;
    private boolean canDownload;
    protected String luType;
    protected int length;
    protected String luName;
    protected String luFileName;
    private String plainFilePath;
    private long publishOn;
    private long deadline;
    private boolean isLoaded;
    private VoiceNoteAutoplayEventListener autoplayEventListener;

    private View vnoteToolbar;
    private View voiceNotePlayerView;

    private ImageButton ibtnDeleteNote;
    private ImageButton ibtnPlayPause;
    private Button btnNewNote;
    private Constants.LU_SOURCE_TYPE sourceType;

    private MediaPlayer mMediaPlayer;
    private TextView tvElapsedTime;
    private AppCompatSeekBar seekBar;
    private ProgressBar progressBar;
    private boolean isPlaybackStarted;

    /**
     * Tick of atsRunnable in milliseconds; each tick adds this much to ats while the LU timer is
     * running.
     */
    private final int TIMER_DELAY = 500;
    private boolean isRunning;
    /**
     * Active milliseconds between LU STARTED and FINISHED, counted in 500 ms steps and sent with
     * the attempt event.
     */
    private long ats;
    /**
     * Milliseconds shown in the player label: the played position during playback, the full
     * duration while idle.
     */
    private int elapsedTime;
    /**
     * Duration of the prepared voice note in milliseconds, also used as the seek bar maximum and
     * sent with HU events.
     */
    protected int huLength;
    private long startTime;
    private long endTime;

    private final int INACTIVITY_TIMER_DELAY = 1000;

    /**
     * Whole seconds without activity since the inactivity timer was last restarted; reset to 0 by
     * stopInactivityTimer.
     */
    private int inactiveTimeInSecs;
    protected boolean isInactivityDialogShowing;
    protected boolean isOfflineViewing;
    protected boolean isVisibleToUser;
    protected String offlineFileName;
    protected int currentPage = 1;
    /**
     * Voice notes by page number; at most one note per page, since put replaces an existing key.
     */
    private SparseArrayCompat<VoiceNoteMeta> voiceNotes = new SparseArrayCompat<>();
    /**
     * isStarted and isFinished guard the LU PAUSED, RESUMED and FINISHED events, isHuFinished
     * makes HU FINISHED fire once per playback, and isControlsShowing decides whether the voice
     * note toolbar may be shown.
     */
    protected boolean isFinished = true, isControlsShowing = true, isStarted, isHuFinished = true;

    /**
     * Runs every 500 ms from startTimer until finishTimer removes it. It reposts even while
     * paused, so only isRunning decides whether time counts. Example: 10 s running plus 4 s paused
     * adds about 10000 ms to ats.
     */
    private Runnable atsRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRunning)
                ats += TIMER_DELAY;
            mHandler.postDelayed(atsRunnable, TIMER_DELAY);
        }
    };

    /**
     * Ticks once a second. It stops when the fragment is hidden, and it skips counting while a
     * voice note plays; in that case it does not repost, so the chain waits for the next
     * restartInactivityTimer. Example: with a configured interval of 300 s, the dialog appears on
     * tick 301.
     */
    private Runnable inactivityTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isVisibleToUser) {
                stopInactivityTimer();
                return;
            }

            try {
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) return;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            inactiveTimeInSecs++;
            // Strictly greater than the configured interval, so the dialog comes one tick after
            // the limit is reached.
            if (inactiveTimeInSecs > PelnomexApp.appConfig().getDialogSettings().getWsInactivityTimeIntervalInSecs())
                inactivityDetected();
            else
                mHandler.postDelayed(inactivityTimerRunnable, INACTIVITY_TIMER_DELAY);

            Log.e("InActivity", nId + " Secs: " + inactiveTimeInSecs);
        }
    };

    /**
     * Positive button of the inactivity dialog. inactivityDetected has already sent LU FINISHED,
     * so this either restarts video playback or opens a fresh LU session with STARTED, which
     * restarts the active-time and inactivity timers.
     */
    private DialogInterface.OnClickListener onInactivityRefreshClicked = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            isInactivityDialogShowing = false;

            // restartVideoPlayback is an empty hook in this class, so the video branch relies on
            // the subclass overriding it.
            if (isFinished && (LuContentFragment.this instanceof LPYoutubeFragment || LuContentFragment.this instanceof LPVideoFragment))
                restartVideoPlayback();
            else
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
        }
    };

    /**
     * Public so an alert shown elsewhere can leave the screen when its cancel button is tapped.
     */
    public DialogInterface.OnClickListener networkAlertCancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            goBack();
        }
    };

    /**
     * Playback clock: it adds one second per tick and moves the seek bar, and it ends by itself
     * once the player is no longer playing. resumePlayback starts it again.
     */
    private Runnable playbackTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                elapsedTime = elapsedTime + 1000;
                mHandler.postDelayed(playbackTimerRunnable, 1000);
                updateProgressView(true);
            }
        }
    };
    private Dialog audioSourceDialog;
    private Belvedere belvedere;

    /**
     * Both rows of the audio source dialog close it first. The two request codes are the ones
     * onActivityResult handles: 1067 for the recorder and 1066 for the gallery pick that Belvedere
     * resolves.
     */
    private View.OnClickListener onAudioSourceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (audioSourceDialog != null && audioSourceDialog.isShowing())
                audioSourceDialog.dismiss();

            switch (v.getId()) {

                case R.id.ll_record_audio:
                    Intent intent = new Intent(getActivity(), AudioRecorderActivity.class);
                    startActivityForResult(intent, 1067);
                    break;

                case R.id.ll_pick_audio:

                    Intent audioPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(audioPickerIntent, 1066);
                    break;
            }
        }
    };


    /**
     * Only user drags (fromUser) update the label. The seek bar is not re-synced here because it
     * already holds that value. The player is sought only when the drag ends. The bar is disabled
     * until onPrepared, so mMediaPlayer is set by then.
     */
    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                elapsedTime = seekBar.getProgress();
                updateProgressView(false);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mMediaPlayer.seekTo(seekBar.getProgress());
            elapsedTime = seekBar.getProgress();
            sendHuEvent(UsageHandler.HU_EVENT_TITLE.SEEK, seekBar.getProgress());
        }
    };

    /**
     * Enables the seek bar and swaps the spinner for the play button. It shows the full duration
     * in the label, e.g. 95000 ms as "01:35", and autoplays only when the content is loaded and
     * the parent fragment turns autoplay on.
     */
    MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            try {
                // stopPlayback clears this listener, but a prepare that already finished can still
                // post here, so a missing player ends the call.
                if (mMediaPlayer == null) return;

                seekBar.setEnabled(true);

                progressBar.setVisibility(View.INVISIBLE);
                ibtnPlayPause.setVisibility(View.VISIBLE);
                huLength = mMediaPlayer.getDuration();
                seekBar.setMax(huLength);
                elapsedTime = huLength;

                updateProgressView(false);

                if (isLoaded() && isAutoplayEnabled()) {
                    playPauseVoiceNote();
                }

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Resets the note to its start and sends HU FINISHED through stopPlayback, then hands over to
     * playbackCompleted for autoplay or the inactivity timer.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {

            stopPlayback(false);
            playbackCompleted();
        }
    };
    /**
     * Only logs the extra code. Returning true marks the error as handled, so MediaPlayer does not
     * also call the completion listener.
     */
    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    Log.d("MediaPlayerError", "onError: Unsupported");
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    Log.d("MediaPlayerError", "onError: Mallformed");
                    break;
                case MediaPlayer.MEDIA_ERROR_IO:
                    Log.d("MediaPlayerError", "onError: IO");
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    Log.d("MediaPlayerError", "onError: Timeout");
                    break;
            }

            return true;
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mHandler = new Handler();

        nId = getArguments().getString("PARAM_CONTENT_NID");
        refId = getArguments().getString("PARAM_REF_ID");
        groupId = getArguments().getString("PARAM_GROUP_ID");
        isMockTest = getArguments().getBoolean("PARAM_IS_MOCK_TEST");
        chatId = getArguments().getString("PARAM_CHAT_ID");
        msgId = getArguments().getString("PARAM_MSG_ID");
        publishOn = getArguments().getLong("PARAM_LP_PUBLISHED_ON", 0);
        deadline = getArguments().getLong("PARAM_LP_DEADLINE", 0);
        sourceType = (Constants.LU_SOURCE_TYPE) getArguments().getSerializable("PARAM_LU_SOURCE_TYPE");
        isOfflineViewing = getArguments().getBoolean("PARAM_IS_OFFLINE_CONTENT", false);
        offlineFileName = getArguments().getString("PARAM_OFFLINE_RES_FILE_NAME", "");

        isUserAdmin = false;

        setHasOptionsMenu(true);

        mGroupProvider = new GroupProvider();
        mGroupProvider.setAddVoiceNoteResultListener(this);
        mGroupProvider.setLoadVoiceNotesResultListener(this);

        // Autoplay works only when the parent fragment implements VoiceNoteAutoplayEventListener;
        // otherwise isAutoplayEnabled stays false.
        if (getParentFragment() != null && getParentFragment() instanceof VoiceNoteAutoplayEventListener) {
            autoplayEventListener = ((VoiceNoteAutoplayEventListener) getParentFragment());
        }
    }

    /**
     * Offline, url is the path of the encrypted local file; it is decrypted into the resource's
     * plain path and onDecryptCompleted records it. Online, the url is signed with refId, and the
     * result reaches onSingedUrlSuccess, which in this class only logs.
     */
    protected void loadContent(final String url) {
        if (isOfflineViewing)
            EncryptionUtils.deCrypt(url,
                    PelnomexUtils.decryptedResourcePath(getContext(), offlineFileName),
                    this);
        else
            new GroupProvider().setSignedUrlResultListener(this).signUrl(url, refId);
    }

    /**
     * Must run after the view is inflated, since it looks up the voice note widgets. The seek bar
     * stays disabled until onPrepared. Offline notes come from the local database; online notes
     * arrive in onLoadVoiceNotesResultSuccess.
     */
    protected void setupVoiceNoteUI(View view) {

        vnoteToolbar = view.findViewById(R.id.voice_note_toolbar);
        voiceNotePlayerView = view.findViewById(R.id.rl_voice_note_player);

        // Buttons
        ibtnDeleteNote = view.findViewById(R.id.ibtn_delete_note);
        ibtnDeleteNote.setOnClickListener(this);
        ibtnPlayPause = view.findViewById(R.id.btn_play_pause);
        ibtnPlayPause.setOnClickListener(this);

        seekBar = view.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        seekBar.setEnabled(false);
        progressBar = view.findViewById(R.id.progress_bar);

        btnNewNote = view.findViewById(R.id.btn_record_new_note);
        btnNewNote.setOnClickListener(this);

        tvElapsedTime = view.findViewById(R.id.tv_elapsed_time);

        if (isOfflineViewing) {

            List<OfflineVoiceNote> offlineVoiceNotes = PelnomexApp.getInstance().getUserResDaoSession().getOfflineVoiceNoteDao()
                    .queryBuilder().where(OfflineVoiceNoteDao.Properties.ParentResId.eq(nId))
                    .list();

            // Keys are page numbers, so a second stored note for the same page replaces the first.
            for (OfflineVoiceNote voiceNote : offlineVoiceNotes)
                voiceNotes.put(voiceNote.getPageNo(), new VoiceNoteMeta(voiceNote.getId(), voiceNote.getUrl()));

            prepareCurrentPageVoiceNoteUI();

        } else {
            showLoader();
            mGroupProvider.loadVoiceNotes(nId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // When the activity is finishing, onDestroy sends the final events and stops playback with
        // release instead.
        if (!getActivity().isFinishing()) {
            pausePlayback();
            sendHuEvent(UsageHandler.HU_EVENT_TITLE.PAUSED);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // canDownload is set in updateDownloadIcon and cleared after a download starts, and every
        // change is followed by invalidateOptionsMenu.
        if (canDownload) inflater.inflate(R.menu.resource_details_screen, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // While offline, every menu item is consumed with a toast, not only the download item.
        if (!PelnomexUtils.isOnline()) {
            PelnomexUtils.showToast(R.string.offline_alert_title, true);
            return true;
        }

        if (item.getItemId() == R.id.action_download) {

            // A YouTube item first needs a downloadable URL; it arrives in
            // onGetYtDownloadUrlCompleted, which then calls prepareForDownload.
            if (isYoutube()) {
                YoutubeUtils.getYtDownloadUrl(contentUrl, this);
            } else
                prepareForDownload(contentUrl);

            // Hides the item once the download request starts, so the same content is not queued
            // twice from the menu.
            canDownload = false;
            getActivity().invalidateOptionsMenu();
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private boolean isAutoplayEnabled() {
        return autoplayEventListener != null && autoplayEventListener.isAutoplayEnabled();
    }

    boolean isYoutube() {
        return this instanceof LPYoutubeFragment;
    }

    /**
     * Also derives luFileName, the name the download is saved under and recorded with.
     */
    protected void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
        this.luName = getArguments().getString("PARAM_LU_NAME");
        String luUrl = getArguments().getString("PARAM_CONTENT_URL");

        // Youtube content is cached under its url with an explicit .mp4 extension
        if (isYoutube()) {
            luFileName = this.contentUrl + ".mp4";
        } else {
            // The last path segment names the file, e.g. "a/b/notes.pdf" gives "notes.pdf". A URL
            // without a slash gives lastIndexOf -1, so the whole string is kept.
            luFileName = luUrl != null ? luUrl.substring(luUrl.lastIndexOf("/") + 1) : luName;
        }

        updateDownloadIcon();
    }

    /**
     * Only ever turns the option on: when download is enabled, a content URL is known, nId is not
     * empty and there is no completed offline record for nId. Otherwise canDownload keeps its
     * value.
     */
    private void updateDownloadIcon() {

        if (getActivity() == null || getActivity().isFinishing()) return;

        // show the download option only if download is enabled
        // and the resource isn't downloaded already
        if (contentUrl != null && PelnomexApp.appConfig().isDownloadEnabled()) {

            if (PelnomexApp.getInstance().getUserResDaoSession().getOfflineResourceDao()
                    .queryBuilder()
                    .where(OfflineResourceDao.Properties.Id.eq(nId))
                    .where(OfflineResourceDao.Properties.IsDownloadComplete.eq(true))
                    .unique() == null) {

                canDownload = !TextUtils.isEmpty(nId);
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Checks the size in the background before queuing. doInBackground returns the URL when the
     * content fits and null otherwise; an IOException also gives null, so both cases end in the
     * insufficient-space toast.
     */
    private void prepareForDownload(String contentUrl) {

        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... urls) {
                try {
                    URL url = new URL(urls[0]);
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    // A file served without a length (chunked) has no size to check.
                    String contentLength = connection.getHeaderField("content-length");
                    long fileLength = contentLength != null ? Long.valueOf(contentLength) : 0;

                    // With no content-length header the size counts as 0, so this check always
                    // passes.
                    if (fileLength <= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getUsableSpace())
                        return urls[0];

                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String downloadUrl) {
                if (downloadUrl != null)
                    LuContentFragment.this.downloadContent(downloadUrl);
                else PelnomexUtils.showToast(PelnomexApp.getInstance().getString(R.string.offline_download_insufficient_space, luName), true);
            }
        }.execute(contentUrl);
    }

    /**
     * Queues the file with the system DownloadManager in the app's external Downloads folder,
     * under luFileName. It then records it locally. The stored downloadId links the record to the
     * queued download, and updateDownloadIcon checks the record's completion flag.
     */
    private void downloadContent(String contentUrl) {

        Context context = PelnomexApp.getInstance().getApplicationContext();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(contentUrl));
        request.setTitle("Pelnomex");
        request.setDescription("Download content for offline access");
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, luFileName);
        request.setVisibleInDownloadsUi(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = downloadManager.enqueue(request);

        // save the download entry
        // use this entry to check if downloaded already

        OfflineResource offlineResource = new OfflineResource(nId, luName, luFileName, luType, groupId, downloadId, publishOn, deadline, isUserAdmin);
        PelnomexApp.getInstance().getUserResDaoSession().getOfflineResourceDao().insertOrReplace(offlineResource);
        // The selected group is always stored, and the team only when one is selected, so the
        // offline screens can find the resource's group and team.
        PelnomexApp.getInstance().getUserResDaoSession().getOfflineGroupDao().insertOrReplace(PelnomexApp.getSelectedGroupModel().offlineGroup());

        if (PelnomexApp.getSelectedTeamModel() != null)
            PelnomexApp.getInstance().getUserResDaoSession().getOfflineTeamDao().insertOrReplace(PelnomexApp.getSelectedTeamModel().offlineTeam());

        downloadVoiceNotes();
    }

    /**
     * Stores each page's note with the page number and parent id nId, the same fields
     * setupVoiceNoteUI queries offline. It then queues one background download job per note.
     */
    private void downloadVoiceNotes() {

        if (voiceNotes.size() <= 0) return;

        for (int i = 0; i < voiceNotes.size(); i++) {

            int pageNo = voiceNotes.keyAt(i);
            VoiceNoteMeta voiceNote = voiceNotes.get(pageNo);

            OfflineVoiceNote offlineVoiceNote =
                    new OfflineVoiceNote(voiceNote.getId(), pageNo, voiceNote.getUrl(), nId);

            PelnomexApp.getInstance().getUserResDaoSession().getOfflineVoiceNoteDao().insertOrReplace(offlineVoiceNote);
            DownloadVoiceNoteJob voiceNoteDownloadJob = new DownloadVoiceNoteJob(offlineVoiceNote);
            PelnomexApp.getInstance().getVoiceNoteDownloadJobManager().addJobInBackground(voiceNoteDownloadJob);
        }
    }

    @Override
    public void onDestroy() {
        // Only the visible page reports FINISHED. sendLuEvent also ignores FINISHED unless a
        // session was started and not yet finished.
        if (getUserVisibleHint())
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED);
        // true releases the player, since the fragment is going away.
        stopPlayback(true);
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Stored first, because the inactivity timer and restartInactivityTimer read it.
        this.isVisibleToUser = isVisibleToUser;
        if (isVisibleToUser) {

            // Refresh the download option
            updateDownloadIcon();

            // Re-preparing the current page's note lets onPrepared start autoplay when a pager
            // shows this page again.
            if (mMediaPlayer != null && isLoaded() && isAutoplayEnabled()) prepareCurrentPageVoiceNoteUI();

        } else {
            stopPlayback(false);
        }

        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibtn_delete_note:
                // Playback is stopped before the change-note dialog opens, so HU FINISHED is sent
                // for the note being replaced.
                stopPlayback(false);
                showChangeNoteDialog();
                break;

            case R.id.btn_play_pause:
                playPauseVoiceNote();
                break;

            case R.id.btn_record_new_note:
                startAudioPickerFeature();
                break;
        }
    }

    /**
     * Reads the selected team's id, so a team must be selected when a form event is sent.
     */
    protected void sendFormEvent(String formTitle, String templateId, String formData) {
        UsageHandler.eventForm(formTitle, PelnomexApp.getSelectedTeamModel().getId(), groupId, nId, sourceType, chatId, msgId,
                templateId, formData);
    }

    protected void sendFormEvent(String formTitle, String templateId) {
        sendFormEvent(formTitle, templateId, null);
    }

    /**
     * The overloads default value to 0 and isCompleted to true.
     */
    protected void sendLuEvent(UsageHandler.LU_EVENT_TITLE title) {
        sendLuEvent(title, 0, true);
    }

    protected void sendLuEvent(UsageHandler.LU_EVENT_TITLE title, int value) {
        sendLuEvent(title, value, true);
    }

    protected void sendLuEvent(UsageHandler.LU_EVENT_TITLE title, boolean isCompleted) {
        sendLuEvent(title, 0, isCompleted);
    }

    /**
     * LU session events. STARTED has no guard and always resets the active-time count. PAUSED and
     * RESUMED need a started session, and FINISHED needs one that is started and not yet finished.
     * Audio, video and YouTube subclasses stop the inactivity timer while their media runs; other
     * content types restart it on each event.
     */
    private void sendLuEvent(UsageHandler.LU_EVENT_TITLE title, int value, boolean isCompleted) {

        switch (title) {
            case STARTED:

                Log.d(getClass().getSimpleName(), "STARTED");

                UsageHandler.eventLu(title, nId, luType, sourceType, chatId, msgId, groupId, length,
                        0, false);
                startTimer();

                isVisibleToUser = true;

                if (this instanceof LPAudioFragment || this instanceof LPVideoFragment || this instanceof LPYoutubeFragment) {
                    stopInactivityTimer();
                } else {
                    restartInactivityTimer();
                }
                break;

            case PAUSED:
                if (isStarted) {
                    Log.d(getClass().getSimpleName(), "PAUSED");

                    UsageHandler.eventLu(title, nId, luType, sourceType, chatId, msgId, groupId, length,
                            0, false);
                    pauseTimer();

                    restartInactivityTimer();
                }
                break;

            case RESUMED:
                if (isStarted) {
                    Log.d(getClass().getSimpleName(), "RESUMED");

                    UsageHandler.eventLu(title, nId, luType, sourceType, chatId, msgId, groupId, length,
                            0, false);
                    resumeTimer();

                    if (this instanceof LPAudioFragment || this instanceof LPVideoFragment || this instanceof LPYoutubeFragment) {
                        stopInactivityTimer();
                    } else {
                        restartInactivityTimer();
                    }

                }
                break;

            case SEEK:

                Log.d(getClass().getSimpleName(), "SEEK");

                UsageHandler.eventLu(title, nId, luType, sourceType, chatId, msgId, groupId, length,
                        value, false);

                // For media types, a seek during running playback does not count toward
                // inactivity, while a seek while paused restarts the countdown.
                if ((this instanceof LPAudioFragment || this instanceof LPVideoFragment || this instanceof LPYoutubeFragment) && isRunning)
                    stopInactivityTimer();
                else
                    restartInactivityTimer();

                break;

            case FINISHED:
                if (isStarted && !isFinished) {
                    Log.d(getClass().getSimpleName(), "FINISHED");

                    UsageHandler.eventLu(title, nId, luType, sourceType, chatId, msgId, groupId, length,
                            0, isCompleted);
                    // finishTimer must run before the attempt event, because it sets endTime and
                    // freezes ats, and the event sends both with startTime.
                    finishTimer();
                    UsageHandler.eventLuAttempt(nId, luType, sourceType, groupId, startTime, endTime, ats, publishOn, deadline, chatId, msgId);

                    // inactivityDetected sets the dialog flag before it sends FINISHED, so that
                    // path stops the timer here instead of restarting it under the dialog.
                    if ((this instanceof LPAudioFragment || this instanceof LPVideoFragment || this instanceof LPYoutubeFragment)
                            && !isInactivityDialogShowing)
                        restartInactivityTimer();
                    else
                        stopInactivityTimer();

                }
                break;
        }
    }

    private void sendHuEvent(UsageHandler.HU_EVENT_TITLE title) {
        sendHuEvent(title, 0);
    }

    /**
     * Sends an HU event only when the current page has a note. Every call restarts the inactivity
     * timer, so any voice note action counts as activity.
     */
    private void sendHuEvent(UsageHandler.HU_EVENT_TITLE title, int value) {

        if (getCurrentVoiceNote() != null) {
            Log.d(getClass().getSimpleName(), "HU " + title.toString());

            UsageHandler.eventHu(title, nId, luType, getCurrentVoiceNote().getId(),
                    getCurrentVoiceNote().getType(), currentPage, sourceType, chatId, msgId, groupId, huLength, value);
        }

        restartInactivityTimer();
    }

    /**
     * Starts a new session: ats goes back to 0, startTime is stamped and the 500 ms counter chain
     * begins.
     */
    private void startTimer() {
        ats = 0;
        isRunning = true;
        isStarted = true;
        isFinished = false;
        startTime = PelnomexUtils.currentTimeStamp();
        mHandler.postDelayed(atsRunnable, TIMER_DELAY);
    }

    /**
     * Also clears the second count, so the next restart starts from zero.
     */
    private void stopInactivityTimer() {
        mHandler.removeCallbacks(inactivityTimerRunnable);
        inactiveTimeInSecs = 0;
    }

    private void resumeTimer() {
        isRunning = true;
    }

    private void pauseTimer() {
        isRunning = false;
    }

    /**
     * Removing atsRunnable ends the counter chain; ats keeps its final value for the attempt
     * event.
     */
    private void finishTimer() {
        isRunning = false;
        isStarted = false;
        isFinished = true;
        endTime = PelnomexUtils.currentTimeStamp();
        mHandler.removeCallbacks(atsRunnable);
    }

    /**
     * Always stops first, so at most one inactivity chain is pending. A new one starts only when
     * the fragment is visible, no inactivity dialog is open, the user is not an admin and the
     * inactivity alert is turned on in the app config.
     */
    protected void restartInactivityTimer() {
        stopInactivityTimer();
        if (!isUserAdmin && isVisibleToUser && !isInactivityDialogShowing &&
                PelnomexApp.appConfig().getDialogSettings().getShowWSInactivityAlert()) {
            mHandler.postDelayed(inactivityTimerRunnable, INACTIVITY_TIMER_DELAY);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        stopInactivityTimer();

        // Offline viewing writes decrypted copies, so they are deleted when the fragment leaves
        // its activity.
        if (isOfflineViewing)
            deleteOfflineDecryptedFile();
    }

    /**
     * Deletes the decrypted main file, if decryption succeeded, and the decrypted path of each
     * known voice note, whether or not it was ever played.
     */
    private void deleteOfflineDecryptedFile() {

        if (plainFilePath != null)
            new File(plainFilePath).delete();

        if (voiceNotes.size() > 0) {

            for (int i = 0; i < voiceNotes.size(); i++) {

                int pageNo = voiceNotes.keyAt(i);
                VoiceNoteMeta voiceNote = voiceNotes.get(pageNo);

                File file = new File(PelnomexUtils.decryptedResourcePath(getContext(), voiceNote.getFilename()));
                file.delete();
            }
        }
    }

    /**
     * Shows a dialog that cannot be cancelled, so the only way on is the refresh button. It then
     * marks the dialog open and stops the timer before FINISHED is sent with isCompleted false.
     */
    private void inactivityDetected() {

        if (getActivity() == null || getActivity().isFinishing()) return;

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.session_expired)
                .setMessage(PelnomexApp.getPelnomexString(R.string.inactivity_alert, PelnomexApp.appConfig().getDialogSettings().getWsInactivityTimeIntervalInMins()))
                .setPositiveButton(R.string.refresh, onInactivityRefreshClicked)
                .setCancelable(false)
                .show();

        isInactivityDialogShowing = true;
        stopInactivityTimer();
        sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED, false);
    }

    public void showOfflineAlert() {
        PelnomexUtils.showToast(R.string.unable_to_connect, true);
        goBack();
    }

    /**
     * Leaves the screen through the activity's back handling.
     */
    private void goBack() {
        getActivity().onBackPressed();
    }

    protected boolean isLoaded() {
        return isLoaded;
    }

    /**
     * Once the content reports it is loaded, the current page's voice note is prepared; onPrepared
     * and setUserVisibleHint read the flag to decide on autoplay.
     */
    protected void setLoaded(boolean loaded) {
        isLoaded = loaded;
        prepareCurrentPageVoiceNoteUI();
    }

    /**
     * Null when the current page has no note; currentPage starts at 1.
     */
    private VoiceNoteMeta getCurrentVoiceNote() {
        return voiceNotes.get(currentPage);
    }

    /**
     * The first press resets elapsedTime from the duration shown while idle to 0 and sends HU
     * STARTED. It also clears isHuFinished so a later stopPlayback sends FINISHED. Later presses
     * toggle between pause and resume.
     */
    private void playPauseVoiceNote() {

        if (isPlaybackStarted) {
            if (mMediaPlayer.isPlaying()) { // Pause

                pausePlayback();
                sendHuEvent(UsageHandler.HU_EVENT_TITLE.PAUSED);
            } else { // Resume

                resumePlayback();
                sendHuEvent(UsageHandler.HU_EVENT_TITLE.RESUMED);
            }
        } else {

            isPlaybackStarted = true;
            elapsedTime = 0;

            resumePlayback();
            sendHuEvent(UsageHandler.HU_EVENT_TITLE.STARTED);

            isHuFinished = false;
        }
    }

    /**
     * Needs a prepared player. The playback clock's first tick comes one second after start.
     */
    private void resumePlayback() {
        mMediaPlayer.start();
        mHandler.postDelayed(playbackTimerRunnable, 1000);
        ibtnPlayPause.setImageResource(R.drawable.ic_pause);
    }

    /**
     * Safe to call before any player exists. isPlaying can throw IllegalStateException in some
     * player states, so that is caught and the UI is still reset.
     */
    private void pausePlayback() {

        if (mMediaPlayer == null) return;

        try {
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.pause();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        mHandler.removeCallbacks(playbackTimerRunnable);
        ibtnPlayPause.setImageResource(R.drawable.ic_play_arrow);
    }

    /**
     * With autoplay, a PDF first moves to its next page. The parent is told only when showNextPage
     * reports there is none, and other content types tell the parent at once. Without autoplay,
     * finishing a note counts as activity.
     */
    protected void playbackCompleted() {

        if (isAutoplayEnabled()) {

            if (this instanceof LPPdfFragment) {

                if (!((LPPdfFragment) this).showNextPage() && autoplayEventListener != null)
                    autoplayEventListener.onPlaybackCompeted();
            } else if (autoplayEventListener != null) autoplayEventListener.onPlaybackCompeted();

        } else restartInactivityTimer();
    }

    /**
     * Shows the current note in a playback dialog. Confirming it calls onPlaybackDone, which opens
     * the audio picker to choose a replacement.
     */
    void showChangeNoteDialog() {
        AudioPlaybackDialogFragment.newInstance(getCurrentVoiceNote().getRelPath(), LuContentFragment.this, AudioPlaybackDialogFragment.PLAYBACK_TYPE.PDF_VOICE_NOTE)
                .show(getChildFragmentManager(), AudioPlaybackDialogFragment.class.getSimpleName());
    }

    /**
     * Storage read permission is requested with code 1003. onRequestPermissionsResult then opens
     * the picker once it is granted.
     */
    private void startAudioPickerFeature() {

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1003);

        } else {

            showAudioPickerOptions();
        }
    }

    private void showAudioPickerOptions() {
        // Belvedere uses the same gallery request code 1066 as the pick intent, so
        // onActivityResult can pass that result to it.
        belvedere = Belvedere.from(getActivity())
                .withGalleryRequestCode(1066)
                .build();

        audioSourceDialog = new Dialog(getActivity());
        audioSourceDialog.setContentView(R.layout.dialog_audio_picker);
        audioSourceDialog.findViewById(R.id.ll_record_audio).setOnClickListener(onAudioSourceClickListener);
        audioSourceDialog.findViewById(R.id.ll_pick_audio).setOnClickListener(onAudioSourceClickListener);

        audioSourceDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case 1003:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    showAudioPickerOptions();

                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PelnomexUtils.showStorageDeniedDialog(getActivity());
                        }
                    }, 100);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1066:

                belvedere.getFilesFromActivityOnResult(requestCode, resultCode, data, new BelvedereCallback<List<BelvedereResult>>() {
                    @Override
                    public void success(List<BelvedereResult> result) {
                        if (result == null || result.isEmpty())
                            return;

                        BelvedereResult fileInfo = result.get(0);

                        // 8 MB upload limit
                        if (fileInfo.getFile().length() > 8388608L) {
                            PelnomexUtils.showToast(R.string.file_size_must_be_less_then_8_mb, true);
                        } else {
                            startVoiceUpload(fileInfo.getFile());
                        }

                    }
                });
                break;

            case 1067:

                // The recorder returns the recorded file's path as an extra, and the path is read
                // only on RESULT_OK.
                if (resultCode == Activity.RESULT_OK)
                    startVoiceUpload(new File(data.getStringExtra("PARAM_AUDIO_RECORDED_PATH")));
                break;
        }
    }

    /**
     * Attaches the file to the current page. The loader stays up until onAddVoiceNoteResultSuccess
     * or onAddVoiceNoteResultError hides it.
     */
    void startVoiceUpload(File file) {
        showLoader();
        mGroupProvider.attachVoiceNote(file.getAbsolutePath(), groupId, nId, currentPage);
    }

    /**
     * Returns early until setupVoiceNoteUI has found the views. Stopping first ends the previous
     * note and sends its HU FINISHED before the page's note is shown. The spinner stays until
     * onPrepared.
     */
    protected void prepareCurrentPageVoiceNoteUI() {

        if (vnoteToolbar == null) return;

        stopPlayback(false);

        if (getCurrentVoiceNote() != null && isControlsShowing) vnoteToolbar.setVisibility(View.VISIBLE);
        else vnoteToolbar.setVisibility(View.GONE);

        if (getCurrentVoiceNote() != null) {
            btnNewNote.setVisibility(View.GONE);
            voiceNotePlayerView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            ibtnPlayPause.setVisibility(View.INVISIBLE);

            // Each note is signed by a provider of its own, so that a late answer for a note that
            // is no longer the page's, or for a page that is gone, is dropped rather than prepared.
            final VoiceNoteMeta note = getCurrentVoiceNote();
            final GroupProvider signer = new GroupProvider();
            if (isOfflineViewing) {
                EncryptionUtils.deCrypt(PelnomexUtils.offlineVoiceNoteFilePath(getContext(), getCurrentVoiceNote().getId()),
                        PelnomexUtils.decryptedResourcePath(getContext(), getCurrentVoiceNote().getFilename()),
                        new EncryptionUtils.EncryptDecrypCompletedListener() {
                            @Override
                            public void onEncryptCompleted(boolean isSuccess, String inputPath, String outputPath) {

                            }

                            @Override
                            public void onDecryptCompleted(boolean isSuccess, String inputPath, String outputPath) {
                                // Offline, the decrypted local path goes straight to the player; a
                                // failed decryption hides the toolbar.
                                if (isSuccess)
                                    prepareMediaPlayer(outputPath);
                                else
                                    vnoteToolbar.setVisibility(View.GONE);
                            }
                        });

            } else {

                signer.setSignedUrlResultListener(new GroupProvider.SignedUrlResultListener() {
                    @Override
                    public void onSingedUrlSuccess(String signedUrl) {
                        if (note == getCurrentVoiceNote() && isAdded()) prepareMediaPlayer(signedUrl);
                    }

                    @Override
                    public void onSingedUrlError(VolleyError e) {
                        e.printStackTrace();
                        // No player can be built, so the spinner stops and the user is told.
                        if (note == getCurrentVoiceNote() && isAdded()) {
                            progressBar.setVisibility(View.INVISIBLE);
                            PelnomexUtils.showToast(R.string.unable_to_connect_server, true);
                        }
                    }
                });
            }

            signer.signUrl(getCurrentVoiceNote().getUrl(), null);
        } else if (isUserAdmin)
            voiceNotePlayerView.setVisibility(View.GONE);
    }

    /**
     * Resets and releases any previous player, since only one player is kept. The new player
     * prepares asynchronously, and onPrepared finishes the UI. A failed setDataSource is only
     * logged.
     */
    private void prepareMediaPlayer(String url) {

        try {
            if (mMediaPlayer != null) {
                try {
                    mMediaPlayer.reset();
                    mMediaPlayer.release();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnCompletionListener(onCompletionListener);
            mMediaPlayer.setOnErrorListener(onErrorListener);
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.setOnPreparedListener(onPreparedListener);
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the prepared listener keeps a pending prepare from enabling controls or
     * autoplaying. HU FINISHED is sent at most once per playback. The label returns to the full
     * duration, as after onPrepared. Only release true, from onDestroy, frees the player.
     */
    void stopPlayback(boolean release) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnPreparedListener(null);

            if (!isHuFinished) {
                sendHuEvent(UsageHandler.HU_EVENT_TITLE.FINISHED);
                isHuFinished = true;
            }

            pausePlayback();
            isPlaybackStarted = false;
            seekBar.setProgress(0);
            mMediaPlayer.seekTo(0);
            elapsedTime = mMediaPlayer.getDuration();
            updateProgressView(false);
            if (release) {
                mMediaPlayer.reset();
                mMediaPlayer.release();
            }
        }
    }

    /**
     * Formats milliseconds as mm:ss, e.g. 125000 gives 2 minutes 5 seconds, "02:05". Seek bar
     * drags pass false because the bar already holds that value.
     */
    private void updateProgressView(boolean syncSeekBar) {
        int min = (elapsedTime / 1000) / 60;
        int sec = (elapsedTime / 1000) % 60;
        tvElapsedTime.setText(String.format(Locale.getDefault(),"%02d:%02d", min, sec));

        if (syncSeekBar)
            seekBar.setProgress(elapsedTime);
    }

    @Override
    public void onAddVoiceNoteResultSuccess() {
        mGroupProvider.loadVoiceNotes(nId);
        PelnomexUtils.showToast(R.string.voice_note_uploaded, true);
        prepareCurrentPageVoiceNoteUI();
        hideLoader();
    }

    @Override
    public void onAddVoiceNoteResultError(VolleyError error) {
        hideLoader();
        error.printStackTrace();
        PelnomexUtils.showToast(R.string.unable_to_connect_server, true);
    }

    @Override
    public void onLoadVoiceNotesResultSuccess(SparseArrayCompat<VoiceNoteMeta> voiceNotes) {
        // Replaces the whole map with the server's, so any entries added earlier are dropped.
        this.voiceNotes = voiceNotes;
        prepareCurrentPageVoiceNoteUI();
        hideLoader();
    }

    @Override
    public void onLoadVoiceNotesResultError(VolleyError error) {
        error.printStackTrace();
        hideLoader();
    }

    @Override
    public void onPlaybackDone() {
        startAudioPickerFeature();
    }

    @Override
    public void onPlaybackCancled() {
    }

    /**
     * Leaves fullscreen and shows the note toolbar if the page has a note; the flag lets later
     * page changes keep the toolbar visible.
     */
    protected void showControls() {

        if (getActivity() != null)
            ((PelnomexBaseActivity) getActivity()).toggleFullscreenMode(false);

        if (getCurrentVoiceNote() != null)
            vnoteToolbar.setVisibility(View.VISIBLE);

        isControlsShowing = true;
    }

    /**
     * Enters fullscreen and hides the note toolbar. The flag keeps prepareCurrentPageVoiceNoteUI
     * from showing it again while controls are hidden.
     */
    protected void hideControls() {

        if (getActivity() != null)
            ((PelnomexBaseActivity) getActivity()).toggleFullscreenMode(true);

        vnoteToolbar.setVisibility(View.GONE);

        isControlsShowing = false;
    }

    /**
     * The host activity must be a PelnomexBaseActivity, because of the cast.
     */
    protected void showLoader() {
        if (getActivity() != null)
            ((PelnomexBaseActivity) getActivity()).showLoader();
    }

    protected void hideLoader() {
        if (getActivity() != null)
            ((PelnomexBaseActivity) getActivity()).hideLoader();
    }

    @Override
    public void onSingedUrlSuccess(String url) {
        Log.e(TAG, "onSingedUrlSuccess: ");
    }

    @Override
    public void onSingedUrlError(VolleyError error) {
        Log.e(TAG, "onSingedUrlError: ");
    }

    @Override
    public void onDecryptCompleted(boolean isSuccess, String inputPath, String outputPath) {

        if (isSuccess) {
            this.plainFilePath = outputPath;
        } else {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.offline_resource_not_exist)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getActivity() != null)
                                getActivity().onBackPressed();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (getActivity() != null)
                                getActivity().onBackPressed();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onEncryptCompleted(boolean isSuccess, String inputPath, String outputPath) {

    }

    /**
     * Empty here; called from the inactivity dialog's refresh button for finished video and
     * YouTube content.
     */
    protected void restartVideoPlayback() {

    }

    @Override
    public void onGetYtDownloadUrlCompleted(String url) {
        if (url != null)
            prepareForDownload(url);
        else PelnomexUtils.showToast(R.string.youtube_download_video_restricted, true);
    }

    /**
     * Implemented by the parent fragment to turn voice note autoplay on and to hear when a note,
     * or a PDF's last page note, has finished.
     */
    public interface VoiceNoteAutoplayEventListener {
        boolean isAutoplayEnabled();

        void onPlaybackCompeted();
    }
}
