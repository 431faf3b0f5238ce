/*
 * Records one voice clip once the microphone permission is held, lets the user play it back and
 * returns its path to the caller. The record dialog reports completion or cancel, and completion
 * opens a playback dialog. Playback done ends with RESULT_OK and the path under
 * PARAM_AUDIO_RECORDED_PATH, while either cancel ends with RESULT_CANCELED. Every step uses the
 * same fixed file in app storage, so each recording replaces the last.
 */
package com.pelnomex.messagingapp.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.fragments.group.chat.AudioPlaybackDialogFragment;
import com.pelnomex.messagingapp.fragments.group.chat.AudioRecordDialogFragment;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import java.io.File;

public class AudioRecorderActivity extends AppCompatActivity implements
    AudioRecordDialogFragment.RecordingListener,
    AudioPlaybackDialogFragment.PlaybackListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_audio_recorder);
    askRecordPermission();
  }

  /**
   * Request code 1004 ties the answer to onRequestPermissionsResult.
   */
  private void askRecordPermission() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1004);
    } else {
      startRecrodingFeature();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 1004) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startRecrodingFeature();
      } else {
        // After a refusal, no rationale to show means the system will no longer prompt, so a
        // denied dialog is posted 100 ms later, and cancelling it ends the activity.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              PelnomexUtils.showRecordDeniedDialog(AudioRecorderActivity.this, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  finish();
                }
              });
            }
          }, 100);
        } else {
          // The user refused without blocking further prompts, so the activity just closes with no
          // result set.
          finish();
        }
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == PelnomexUtils.REQUEST_RECORD_SETTINGS) {
      // Coming back from the app settings, the permission is checked again, since the user may have
      // granted it meanwhile.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        // Only a granted permission starts recording; otherwise nothing happens here.
        startRecrodingFeature();
      }
    }
  }

  private void startRecrodingFeature() {
    AudioRecordDialogFragment.newInstance(generateRecordingPath(), this).show(getSupportFragmentManager(),
        AudioRecordDialogFragment.class.getSimpleName());
  }

  /**
   * Returns the same path on every call, so recorder, playback and result agree and each new
   * recording overwrites the file.
   */
  private String generateRecordingPath() {
    return new File(getFilesDir(), "recording" + ".m4a").getAbsolutePath();
  }

  @Override
  public void onRecordingCompleted() {
    // The playback dialog opens on the file just written, in overview mode.
    AudioPlaybackDialogFragment.newInstance(generateRecordingPath(), this, AudioPlaybackDialogFragment.PLAYBACK_TYPE.VOICE_RECORD_OVERVIEW)
        .show(getSupportFragmentManager(), AudioPlaybackDialogFragment.class.getSimpleName());
  }

  @Override
  public void onRecordingCancled() {
    setResult(RESULT_CANCELED);
    finish();
  }

  @Override
  public void onPlaybackDone() {
    Intent intent = new Intent();
    // The caller reads the recorded file's path from this extra.
    intent.putExtra("PARAM_AUDIO_RECORDED_PATH", generateRecordingPath());
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  public void onPlaybackCancled() {
    setResult(RESULT_CANCELED);
    finish();
  }
}
