// Stand-in for Belvedere's intent holder: an intent with the request code to start it with.
package com.zendesk.belvedere;

import android.content.Intent;

public class BelvedereIntent {

    private final Intent intent;
    private final int requestCode;
    private final BelvedereSource source;

    BelvedereIntent(Intent intent, int requestCode, BelvedereSource source) {
        this.intent = intent;
        this.requestCode = requestCode;
        this.source = source;
    }

    public Intent getIntent() {
        return intent;
    }

    int getRequestCode() {
        return requestCode;
    }

    BelvedereSource getSource() {
        return source;
    }
}
