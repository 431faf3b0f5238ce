/*
 * Holds the parsed reply of a login call: a status, login and user ids, the current and previous
 * Firebase auth tokens, and the nested user record. No setters exist, so a reflective deserializer
 * fills the fields.
 */
package com.pelnomex.messagingapp.model.login;

import com.google.gson.annotations.SerializedName;

public class LoginResult {

    private String status;
    private String loginId;
    private String userId;
    private String firebaseAuthTokenOld;
    private String firebaseAuthToken;
    /**
     * Gson reads the JSON key "user" into this field.
     */
    @SerializedName("user")
    private UserModel userModel;

    public String getLoginId() {
        return loginId;
    }

    public String getUserId() {
        return userId;
    }

    public String getStatus() {
        return status;
    }

    public String getFirebaseAuthToken() {
        return firebaseAuthToken;
    }

    public String getFirebaseAuthTokenOld() {
        return firebaseAuthTokenOld;
    }

    public UserModel getUserModel() {
        return userModel;
    }

}
