// Stand-in for the Firebase Realtime Database SDK: placeholder that the database replaces with its clock on write.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
