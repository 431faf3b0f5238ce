// Stand-in for the Belvedere file picker: builds the system gallery/camera intents, shows a
// small chooser and turns the activity result into local files.
package com.zendesk.belvedere;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Belvedere {

    private static final String TAG = "Belvedere";
    private static final String DIR_NAME = "belvedere";

    private final Context context;
    private final String contentType;
    private final BelvedereSource[] sources;
    private final boolean allowMultiple;
    private final int galleryRequestCode;
    private final int cameraRequestCodeStart;
    private final int cameraRequestCodeEnd;
    // Output file of the last camera intent handed out.
    private File cameraFile;

    private Belvedere(Builder builder) {
        this.context = builder.context.getApplicationContext() != null
                ? builder.context.getApplicationContext() : builder.context;
        this.contentType = builder.contentType;
        this.sources = builder.sources;
        this.allowMultiple = builder.allowMultiple;
        this.galleryRequestCode = builder.galleryRequestCode;
        this.cameraRequestCodeStart = builder.cameraRequestCodeStart;
        this.cameraRequestCodeEnd = builder.cameraRequestCodeEnd;
    }

    public static Builder from(Context context) {
        return new Builder(context);
    }

    /**
     * One intent per source, in the order the sources were given. The camera always uses the
     * start of its request code range.
     */
    public List<BelvedereIntent> getBelvedereIntents() {
        List<BelvedereIntent> intents = new ArrayList<>();
        for (BelvedereSource source : sources) {
            if (source == BelvedereSource.Gallery) {
                intents.add(new BelvedereIntent(galleryIntent(), galleryRequestCode, source));
            } else if (source == BelvedereSource.Camera) {
                intents.add(new BelvedereIntent(cameraIntent(), cameraRequestCodeStart, source));
            }
        }
        return intents;
    }

    /**
     * The chosen intent is started from the fragment manager's activity.
     */
    public void showDialog(FragmentManager fragmentManager) {
        BelvedereDialog.newInstance(getBelvedereIntents()).show(fragmentManager, TAG);
    }

    /**
     * Gallery results are copied into the cache dir off the main thread and handed back on the
     * main thread. A camera result is the camera output file, handed back at once. A result that
     * is not OK, or has an unknown request code, gives an empty list at once.
     */
    public void getFilesFromActivityOnResult(int requestCode, int resultCode, Intent data,
                                             final BelvedereCallback<List<BelvedereResult>> callback) {
        final List<BelvedereResult> results = new ArrayList<>();
        if (resultCode != Activity.RESULT_OK) {
            callback.success(results);
        } else if (requestCode == galleryRequestCode) {
            final List<Uri> uris = pickedUris(data);
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (Uri uri : uris) {
                        File file = copyToCache(uri);
                        if (file != null) {
                            results.add(new BelvedereResult(file, uri));
                        }
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.success(results);
                        }
                    });
                }
            }).start();
        } else if (requestCode >= cameraRequestCodeStart && requestCode <= cameraRequestCodeEnd) {
            if (cameraFile != null && cameraFile.length() > 0) {
                results.add(new BelvedereResult(cameraFile, Uri.fromFile(cameraFile)));
            }
            callback.success(results);
        } else {
            callback.success(results);
        }
    }

    /**
     * ACTION_PICK from the media store for image and video types, ACTION_GET_CONTENT otherwise.
     */
    private Intent galleryIntent() {
        Intent intent;
        if (contentType.startsWith("image/")) {
            intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentType);
        } else if (contentType.startsWith("video/")) {
            intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentType);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType(contentType);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        if (allowMultiple) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        return intent;
    }

    /**
     * The camera writes to a new file in the external cache dir (the internal one if there is
     * none), passed as a file Uri.
     */
    private Intent cameraIntent() {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        dir = new File(dir, DIR_NAME);
        dir.mkdirs();
        cameraFile = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // This stub hands the camera a plain file Uri, while the real Belvedere passes a content
        // Uri from its own FileProvider and grants the camera app write access to it.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        return intent;
    }

    private static List<Uri> pickedUris(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data == null) {
            return uris;
        }
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        }
        if (uris.isEmpty() && data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    /**
     * Copies the content to cache/belvedere/<display name>, replacing an older file of that name.
     */
    private File copyToCache(Uri uri) {
        File dir = new File(context.getCacheDir(), DIR_NAME);
        dir.mkdirs();
        File file = new File(dir, displayName(uri));
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            return file;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot copy " + uri, e);
            file.delete();
            return null;
        }
    }

    /**
     * The provider's display name, else the last path segment; an extension is added from the
     * MIME type when the name has none.
     */
    private String displayName(Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        String name = null;
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "No display name for " + uri, e);
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        if (TextUtils.isEmpty(name)) {
            name = "file";
        }
        name = name.replace('/', '_');
        if (name.indexOf('.') < 0) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
            if (extension != null) {
                name = name + "." + extension;
            }
        }
        return name;
    }

    public static class Builder {

        private final Context context;
        private String contentType = "*/*";
        private BelvedereSource[] sources = {BelvedereSource.Gallery, BelvedereSource.Camera};
        private boolean allowMultiple;
        private int galleryRequestCode = 1900;
        private int cameraRequestCodeStart = 1901;
        private int cameraRequestCodeEnd = 1950;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder withContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder withSource(BelvedereSource... sources) {
            this.sources = sources;
            return this;
        }

        public Builder withAllowMultiple(boolean allowMultiple) {
            this.allowMultiple = allowMultiple;
            return this;
        }

        public Builder withGalleryRequestCode(int requestCode) {
            this.galleryRequestCode = requestCode;
            return this;
        }

        public Builder withCameraRequestCode(int start, int end) {
            this.cameraRequestCodeStart = start;
            this.cameraRequestCodeEnd = end;
            return this;
        }

        public Belvedere build() {
            return new Belvedere(this);
        }
    }
}
