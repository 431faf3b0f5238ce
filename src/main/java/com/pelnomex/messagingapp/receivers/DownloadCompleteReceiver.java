/*
 * Handles a finished DownloadManager download by finding the offline entry with that download id,
 * checking the download's status with a DownloadManager query, and handing the downloaded file to
 * EncryptionUtils.enCrypt. Encryption runs on a pool thread and reports back on the main thread.
 * There, the plain file is removed and, only on success, the entry is updated through the DAO. So
 * onReceive returns before the entry is marked, and any failed step leaves the entry as it was.
 */
package com.pelnomex.messagingapp.receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.dao.OfflineResourceDao;
import com.pelnomex.messagingapp.model.offline.OfflineResource;
import com.pelnomex.messagingapp.utils.EncryptionUtils;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Finishes a resource download for offline use on DownloadManager's ACTION_DOWNLOAD_COMPLETE
 * (registered by PelnomexApp): the downloaded file of the offline entry with that download id is
 * stored encrypted at offlineResourcePath, the plain copy is deleted and the entry is marked
 * complete. A failed download leaves the entry incomplete, so its page offers the download again.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

    private static final String TAG = DownloadCompleteReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra gives -1, which is looked up like any other id.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        final OfflineResourceDao dao = PelnomexApp.getInstance().getUserResDaoSession().getOfflineResourceDao();
        final OfflineResource resource = dao.queryBuilder()
                .where(OfflineResourceDao.Properties.DownloadId.eq(downloadId)).unique();
        // Downloads with no matching offline entry are ignored.
        if (resource == null) return;

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        String localUri = null;
        try {
            // localUri is set only when the download's row still exists and its status is
            // successful, so a failed or removed download leaves it null.
            if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    == DownloadManager.STATUS_SUCCESSFUL)
                localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        } finally {
            // Closed in finally so the cursor is released even when reading a column throws.
            cursor.close();
        }
        if (localUri == null) {
            Log.e(TAG, "download " + downloadId + " of " + resource.getId() + " failed");
            return;
        }

        // COLUMN_LOCAL_URI is a file URI, and its path part is the file on disk.
        final File plainFile = new File(Uri.parse(localUri).getPath());
        try {
            // enCrypt closes the stream itself, so it is not closed here.
            EncryptionUtils.enCrypt(new FileInputStream(plainFile),
                    PelnomexUtils.offlineResourcePath(context, resource.getId()),
                    new EncryptionUtils.EncryptDecrypCompletedListener() {
                        @Override
                        public void onEncryptCompleted(boolean isSuccess, String inputPath, String outputPath) {
                            // Deleted on failure too, so a failed encryption leaves no plain copy
                            // and an incomplete entry.
                            plainFile.delete();
                            if (isSuccess) {
                                resource.setIsDownloadComplete(true);
                                dao.update(resource);
                            }
                        }

                        @Override
                        public void onDecryptCompleted(boolean isSuccess, String inputPath, String outputPath) {
                        }
                    });
        } catch (IOException e) {
            // A missing file throws FileNotFoundException, an IOException, before any encryption
            // starts.
            Log.e(TAG, "no downloaded file for " + resource.getId(), e);
        }
    }
}
