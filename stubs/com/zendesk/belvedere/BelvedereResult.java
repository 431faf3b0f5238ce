// Stand-in for Belvedere's picked-file result: a local file and the Uri it came from.
package com.zendesk.belvedere;

import android.net.Uri;

import java.io.File;

public class BelvedereResult {

    private final File file;
    private final Uri uri;

    public BelvedereResult(File file, Uri uri) {
        this.file = file;
        this.uri = uri;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String toString() {
        return "BelvedereResult{file=" + file + ", uri=" + uri + "}";
    }
}
