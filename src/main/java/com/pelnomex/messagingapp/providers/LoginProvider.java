/*
 * Runs the login and account REST calls through Volley and, after a successful login, signs in to
 * Firebase and records the user's presence. getRole and getSplashUsers report to listeners passed
 * with each call. The account calls (validation, OTP, password, login, profile) all go through
 * sendRequest, which posts a JSON body and parses the reply as LoginResult, with this object
 * handling both success and error. Every one of those results reaches the single
 * LoginResultListener given to the constructor, so callers tell them apart only by the status and
 * model they carry. When offline, these calls fail at once with a VolleyError instead of being
 * queued. updateFCMToken posts device data and, when flagged as a logout, chains into logout after
 * either outcome.
 */
package com.pelnomex.messagingapp.providers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.login.GetRoleResult;
import com.pelnomex.messagingapp.model.login.GetSplashUsersResult;
import com.pelnomex.messagingapp.model.login.LoginResult;
import com.pelnomex.messagingapp.model.login.PresenceModel;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.UrlBuilder;
import com.pelnomex.messagingapp.utils.network.GsonRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginProvider implements Response.Listener<LoginResult>, Response.ErrorListener {

    /**
     * Receives the outcome of every sendRequest call and of the Firebase sign-in steps in
     * onResponse. It may be null, in which case those results are dropped.
     */
    private LoginResultListener loginResultListener;

    public LoginProvider(LoginResultListener loginResultListener) {
        this.loginResultListener = loginResultListener;
    }

    /**
     * GET with the login id as a query parameter. The per-call listener may be null. When offline,
     * the listener gets its error before this method returns; when online, the result arrives
     * later.
     */
    public void getRole(String loginId, final GetRoleResultListener getRoleResultListener) {
        ArrayList<Pair<String, String>> uriParams = new ArrayList<>();
        uriParams.add(new Pair<>(PARAM_LOGIN_ID, loginId));
        if (PelnomexUtils.isOnline()) {
            PelnomexApp.addRequest(new GsonRequest<GetRoleResult>(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.GET_USER_ROLE, uriParams), null,
                    GetRoleResult.class, new Response.Listener<GetRoleResult>() {
                @Override
                public void onResponse(GetRoleResult getRoleResult) {
                    if (getRoleResultListener != null) {
                        getRoleResultListener.onGetRoleSuccess(getRoleResult.getRole());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (getRoleResultListener != null) {
                        getRoleResultListener.onGetRoleError(error);
                    }
                }
            }));
        } else if (getRoleResultListener != null) {
            getRoleResultListener.onGetRoleError(new VolleyError("Device Offline"));
        }
    }

    /**
     * Follows the same pattern as getRole, but reports only the boolean from
     * GetSplashUsersResult.isSplashUser().
     */
    public void getSplashUsers(String loginId, final GetSplashUsersListener getSplashUsersListener) {
        ArrayList<Pair<String, String>> uriParams = new ArrayList<>();
        uriParams.add(new Pair<>(PARAM_LOGIN_ID, loginId));
        if (PelnomexUtils.isOnline()) {
            PelnomexApp.addRequest(new GsonRequest<GetSplashUsersResult>(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.GET_SPLASH_USER, uriParams), null,
                    GetSplashUsersResult.class, new Response.Listener<GetSplashUsersResult>() {
                @Override
                public void onResponse(GetSplashUsersResult getSplashUsersResult) {
                    if (getSplashUsersListener != null) {
                        getSplashUsersListener.onGetSplashUsersSuccess(getSplashUsersResult.isSplashUser());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (getSplashUsersListener != null) {
                        getSplashUsersListener.onGetSplashUsersError(error);
                    }
                }
            }));
        } else if (getSplashUsersListener != null) {
            getSplashUsersListener.onGetSplashUsersError(new VolleyError("Device Offline"));
        }
    }

    /**
     * The login id type sent comes from the app config's primary contact, not from the caller, so
     * contactInfo must be of that type.
     */
    public void validateUser(String contactInfo) {
        String contactType = PelnomexApp.appConfig().getPrimaryContact();
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put(PARAM_LOGIN_ID, contactInfo);
            jsonParams.put(PARAM_LOGIN_ID_TYPE, contactType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest(UrlBuilder.build(UrlBuilder.Resource.VALIDATE_USER), jsonParams);
    }

    /**
     * The user id travels in the URL. The body is an empty JSON object, and the result arrives at
     * loginResultListener like any other account call.
     */
    public void resendOTP(String userId) {
        ArrayList<Pair<String, String>> uriParams = new ArrayList<>();
        uriParams.add(new Pair<>(PARAM_USER_ID, userId));
        sendRequest(UrlBuilder.build(UrlBuilder.Resource.RESEND_OTP, uriParams, null), new JSONObject());
    }

    /**
     * Sends the user id and the code as verifCode. The reply goes through onResponse, so a
     * successful check that returns a user model with a token also starts Firebase sign-in.
     */
    public void validateOTP(String userId, String OTP) {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put(PARAM_USER_ID, userId);
            jsonParams.put(PARAM_VERIF_CODE, OTP);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest(UrlBuilder.build(UrlBuilder.Resource.VALIDATE_LOGIN_ID), jsonParams);
    }

    /**
     * Both the login id and its type go in the URL with an empty JSON body. The type is taken from
     * app config, as in validateUser.
     */
    public void forgetPassword(String loginId) {
        String contactType = PelnomexApp.appConfig().getPrimaryContact();
        ArrayList<Pair<String, String>> uriParams = new ArrayList<>();
        uriParams.add(new Pair<>(PARAM_LOGIN_ID, loginId));
        uriParams.add(new Pair<>(PARAM_LOGIN_ID_TYPE, contactType));
        sendRequest(UrlBuilder.build(UrlBuilder.Resource.FORGET_PASSWORD, uriParams, null), new JSONObject());
    }

    public void createPassword(String userId, String password) {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put(PARAM_USER_ID, userId);
            jsonParams.put(PARAM_PASSWORD, password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest(UrlBuilder.build(UrlBuilder.Resource.CREATE_PASSWORD), jsonParams);
    }

    /**
     * The reply goes through onResponse, which may sign in to Firebase and update presence before
     * reporting success.
     */
    public void login(String loginId, String password) {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put(PARAM_LOGIN_ID, loginId);
            jsonParams.put(PARAM_PASSWORD, password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest(UrlBuilder.build(UrlBuilder.Resource.LOGIN), jsonParams);
    }

    /**
     * GET with no parameters; a successful reply is only logged. Failures go to this class's
     * onErrorResponse, which shows the connection toast and reports an error to
     * loginResultListener as if a login had failed.
     */
    public void logout() {
        PelnomexApp.addRequest(new StringRequest(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.LOGOUT), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("LoginProvider", "onResponse: " + response);
            }
        }, this));
    }

    public void setProfile(String id, String name, String profileAvatar, String email, String company, String industry) {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put(PARAM_ID, id);
            jsonParams.put(PARAM_NAME, name);
            jsonParams.put(PARAM_EMAIL, email);
            jsonParams.put(PARAM_COMPANY, company);
            jsonParams.put(PARAM_INDUSTRY, industry);
            jsonParams.put(PARAM_PROFILE_AVATAR, profileAvatar);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest(UrlBuilder.build(UrlBuilder.Resource.SET_PROFILE), jsonParams);
    }

    /**
     * POSTs the JSON text as the body. When offline, the error is reported synchronously and
     * nothing is queued, so callers get no network callback in that case.
     */
    private void sendRequest(String url, JSONObject jsonParams) {
        if (PelnomexUtils.isOnline()) {
            PelnomexApp.addRequest(new GsonRequest<LoginResult>(Request.Method.POST, url,
                    jsonParams.toString(), LoginResult.class, this, this));
        } else if (loginResultListener != null) {
            loginResultListener.onLoginResultError(new VolleyError("Device Offline"));
        }
    }

    /**
     * Sends the push token with kill set to isLogout, plus the device type, OS version and model.
     * Unlike the other calls it does not check connectivity and handles its own errors. When
     * isLogout is true, logout() runs after both success and failure, so a failed token update
     * does not stop the logout request.
     */
    public void updateFCMToken(String appId, String fcmToken, final String uid, final boolean isLogout) {
        final JSONObject reqParam = new JSONObject();
        try {
            reqParam.put(PARAM_APP_ID, appId);
            reqParam.put(PARAM_UID, uid);
            reqParam.put(PARAM_FCM_TOKEN, fcmToken);
            reqParam.put(PARAM_FCM_KILL, isLogout);
            reqParam.put(PARAM_DEVICE_TYPE, PARAM_DEVICE_TYPE_ANDROID);
            reqParam.put(PARAM_FCM_OS, PelnomexUtils.getAndroidVersion());
            reqParam.put(PARAM_FCM_MODEL, PelnomexUtils.getDeviceInfo());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PelnomexApp.addRequest(new StringRequest(Request.Method.POST, UrlBuilder.build(UrlBuilder.Resource.UPDATE_DEVICES),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("LoginProvider", "onResponse: " + response);
                        if (isLogout) {
                            logout();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("LoginProvider", "onErrorResponse: " + error.toString());
                        if (isLogout) {
                            logout();
                        }
                    }
                }) {

            // StringRequest on its own sends no JSON body, so getBody and getBodyContentType are
            // overridden to send the JSON text. getBytes() uses the platform default charset,
            // which is UTF-8 on Android.
            @Override
            public byte[] getBody() {
                return reqParam.toString().getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json;";
            }
        });
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        PelnomexUtils.showToast(R.string.unable_to_connect, true);
        if (loginResultListener != null) {
            loginResultListener.onLoginResultError(error);
        }
    }

    @Override
    public void onResponse(final LoginResult response) {
        if (VolleyLog.DEBUG) {
            Log.d("Volley", "onResponse: " + response.toString());
        }
        if (response.getUserModel() != null) {
            // The tokens come at the top level of the response; copying them onto the user model
            // makes them part of what PelnomexApp stores.
            response.getUserModel().setFirebaseAuthToken(response.getFirebaseAuthToken());
            response.getUserModel().setFirebaseAuthTokenOld(response.getFirebaseAuthTokenOld());
        }
        // Firebase sign-in runs only when a user model with a non-empty custom token came back.
        // The model is stored in PelnomexApp before sign-in starts, so it stays stored even if
        // sign-in or the presence read later fails.
        if (response.getUserModel() != null && !TextUtils.isEmpty(response.getUserModel().getFirebaseAuthToken())) {
            PelnomexApp.setUserModel(response.getUserModel());
            FirebaseAuth.getInstance().signInWithCustomToken(PelnomexApp.userModel().getFirebaseAuthToken())
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            // On success, the user's presence node is read once, not watched,
                            // before success is reported.
                            if (task.isComplete() && task.isSuccessful()) {
                                if (response.getUserModel() != null) {
                                    PelnomexUtils.firebaseForUserPresence(response.getUserModel().getId())
                                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    // The stored presence is rewritten only when it is
                                                    // missing or differs from the server's presenceId.
                                                    // For example, a stored A and a server B writes B,
                                                    // while a stored B and a server B writes nothing.
                                                    String presenceId = response.getUserModel().getPresenceId();
                                                    if (dataSnapshot.getValue() != null) {
                                                        PresenceModel fbPresenceModel = dataSnapshot.getValue(PresenceModel.class);
                                                        // A stored node whose presenceId is null makes
                                                        // equals throw NullPointerException here.
                                                        if (!fbPresenceModel.getPresenceId().equals(presenceId)) {
                                                            PresenceModel newPresenceModel = new PresenceModel(presenceId);
                                                            // The write is not awaited; success is reported
                                                            // below without waiting for setValue to finish.
                                                            dataSnapshot.getRef().setValue(newPresenceModel);
                                                        }
                                                    } else {
                                                        PresenceModel newPresenceModel = new PresenceModel(presenceId);
                                                        dataSnapshot.getRef().setValue(newPresenceModel);
                                                    }

                                                    // Reached after every successful presence read,
                                                    // whether or not a write was needed.
                                                    if (loginResultListener != null) {
                                                        loginResultListener.onLoginResultSuccess(response.getUserModel() != null ? response.getUserModel().getId() : response.getUserId(), response.getStatus(), response.getUserModel());
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {
                                                    Log.e("LoginProvider", "onCancelled: " + databaseError.toString());
                                                    if (loginResultListener != null) {
                                                        loginResultListener.onLoginResultError(new VolleyError(databaseError.toException()));
                                                    }
                                                }
                                            });
                                }
                            } else {
                                // The task's exception is wrapped in a VolleyError, so
                                // LoginResultListener sees one error type for network, auth and
                                // database failures.
                                Log.e("LoginProvider", "Firebase Auth Failed: ", task.getException());
                                if (loginResultListener != null) {
                                    loginResultListener.onLoginResultError(new VolleyError(task.getException()));
                                }
                            }
                        }
                    });

        } else {
            // No model, or no token, means no Firebase step, and the result is reported at once.
            // The id is taken from the model when present; for example, a reply with a null model
            // reports response.getUserId().
            if (loginResultListener != null) {
                loginResultListener.onLoginResultSuccess(response.getUserModel() != null ? response.getUserModel().getId() : response.getUserId(), response.getStatus(), response.getUserModel());
            }
        }
    }

    /**
     * Parameter names in the JSON bodies and URLs. The server matches them exactly, so each value
     * is sent as written.
     */
    private static final String PARAM_COMPANY = "company",
            PARAM_USER_ID = "userId",
            PARAM_NAME = "name",
            PARAM_ID = "id",
            PARAM_EMAIL = "email",
            PARAM_INDUSTRY = "industry",
            PARAM_VERIF_CODE = "verifCode",
            PARAM_PASSWORD = "password",
            PARAM_LOGIN_ID = "loginId",
            PARAM_LOGIN_ID_TYPE = "loginIdType",
            PARAM_APP_ID = "appId",
            PARAM_UID = "uid",
            PARAM_FCM_TOKEN = "fcm_token",
            PARAM_DEVICE_TYPE = "deviceType",
            PARAM_DEVICE_TYPE_ANDROID = "andorid",
            PARAM_FCM_KILL = "kill",
            PARAM_FCM_OS = "os",
            PARAM_FCM_MODEL = "model",
            PARAM_PROFILE_AVATAR = "profileAvatar";

    public interface GetRoleResultListener {
        void onGetRoleError(VolleyError error);

        void onGetRoleSuccess(@NonNull String role);
    }

    public interface GetSplashUsersListener {
        void onGetSplashUsersError(VolleyError error);

        void onGetSplashUsersSuccess(boolean isSplashUser);
    }

    /**
     * Single sink for sendRequest results and Firebase sign-in outcomes. status comes from
     * LoginResult.getStatus(), and userModel is null whenever the reply had none.
     */
    public interface LoginResultListener {
        void onLoginResultError(VolleyError error);

        void onLoginResultSuccess(@Nullable String userId, @NonNull String status, @Nullable UserModel userModel);
    }
}
