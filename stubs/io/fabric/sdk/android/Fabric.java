// Stand-in for the Fabric SDK entry point: logs the kits it is given, starts nothing.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    private static final String TAG = "Fabric";

    private static Fabric instance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Crashlytics... kits) {
        if (instance == null) {
            instance = new Fabric();
        }
        for (Crashlytics kit : kits) {
            Log.i(TAG, "with " + kit);
        }
        return instance;
    }
}
