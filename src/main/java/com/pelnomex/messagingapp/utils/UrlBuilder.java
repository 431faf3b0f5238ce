/*
 * Turns a fixed table of resource paths into request URLs, each with an optional encoded path
 * segment and an encoded query string. Each build overload passes through the four-argument build,
 * which picks a base through baseUrl, appends the resource path, then the path parameter, then the
 * query through appendQuery. buildSignedUrl follows the same order but always starts from the
 * domain base. No state is kept between calls, and the system property is read again each time a
 * URL is built.
 */
package com.pelnomex.messagingapp.utils;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.pelnomex.messagingapp.BuildConfig;
import com.pelnomex.messagingapp.app.PelnomexApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the REST URLs: base + resource path [+ "/" + path parameter] [+ "?" + query].
 * LOAD_APP_SETTINGS goes to BuildConfig.APP_CONFIG_URL, since it runs before any domain is known;
 * every other resource goes to PelnomexApp.domainUrl(). When the Java system property
 * "pelnomex.serverUrl" is set (e.g. "http://127.0.0.1:8123"), it replaces the base of every URL.
 */
public class UrlBuilder {

    /**
     * Read through System.getProperty on each call, so setting or clearing it changes every URL
     * built afterwards.
     */
    public static final String SERVER_URL_PROPERTY = "pelnomex.serverUrl";

    private static final String SIGNED_URL_PATH = "/signedUrl";
    private static final String PARAM_PATH = "path";
    private static final String PARAM_BLOB = "blob";

    /**
     * Each path starts with a slash and is appended right after a base stripped of one trailing
     * slash, so the seam has a single slash.
     */
    public enum Resource {
        LOGIN("/user/login"),
        CREATE_PASSWORD("/user/createPassword"),
        VALIDATE_USER("/user/validate"),
        VALIDATE_LOGIN_ID("/user/validateLoginId"),
        RESEND_OTP("/user/resendOtp"),
        FORGET_PASSWORD("/user/forgetPassword"),
        SET_PROFILE("/user/setProfile"),
        UPDATE_DEVICES("/user/updateDevices"),
        LOGOUT("/user/logout"),
        GET_USER_ROLE("/user/role"),
        GET_SPLASH_USER("/user/splashUser"),
        LOAD_APP_SETTINGS("/appSettings"),
        PERSIST_USER_QUERY("/userQuery"),
        USAGE_EVENT("/usageEvent"),
        LOAD_TEAM_FOR_USER("/teams"),
        LOAD_GROUP_FOR_USER("/groups"),
        LOAD_USER_JOIN("/userJoin"),
        LOAD_LP_FOR_GROUP("/lessonPlans"),
        LOAD_PROFILE("/profiles"),
        JOIN_GROUP("/joinGroup"),
        ADD_MEMBER("/addMember"),
        LOAD_VOICE_NOTE("/voiceNotes"),
        ADD_VOICE_NOTE("/voiceNote"),
        LOAD_ATS_FOR_III("/ats"),
        LOAD_CHAT_MSG_INFO("/chatMsgInfo"),
        UPLOAD_FILE("/uploadFile"),
        INSERT_MILESTONE_FEEDBACK("/milestoneFeedback"),
        LOAD_SLOTS("/slots"),
        LOAD_SLOTS_META("/slotsMeta"),
        LOAD_ATTENDANCE("/attendance"),
        SUBMIT_ATTENDANCE("/attendance/submit"),
        UPDATE_ATTENDANCE("/attendance/update"),
        LOAD_ASSESSMENT_INFO("/assessmentInfo"),
        GET_QUESTION_ATTEMPT("/questionAttempt"),
        LOAD_ASSESSMENT("/assessment"),
        LOAD_SURVEY("/survey"),
        PERSIST_ATTEMPT("/attempt"),
        GET_ASSMT_REDIRECTION_URL("/assessmentRedirectUrl");

        private final String path;

        Resource(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    public static String build(Resource resource) {
        return build(resource, null, null);
    }

    public static String build(Resource resource, @Nullable String pathParam) {
        return build(resource, null, pathParam);
    }

    public static String build(Resource resource, @Nullable List<Pair<String, String>> query) {
        return build(resource, query, null);
    }

    /**
     * The path parameter is appended as "/" + its encoded value; query pairs are URL-encoded, in
     * order, and pairs without a value are left out.
     */
    public static String build(Resource resource, @Nullable List<Pair<String, String>> query, @Nullable String pathParam) {
        StringBuilder url = new StringBuilder(baseUrl(resource));
        url.append(resource.getPath());
        // A null value skips the segment, but an empty string still appends a lone slash, as in
        // "/teams/". Uri.encode also escapes "/", so "a/b" becomes the single segment "a%2Fb".
        if (pathParam != null) {
            url.append('/').append(Uri.encode(pathParam));
        }
        appendQuery(url, query);
        return url.toString();
    }

    /**
     * URL whose response body is a signed URL for the file at urlPath (blob: the file's reference,
     * when it has one).
     */
    public static String buildSignedUrl(@Nullable String blob, @Nullable String urlPath) {
        // Both pairs are added even when their values are null. appendQuery drops null values, so
        // a missing blob yields only "?path=...", and if both are null no "?" is written.
        List<Pair<String, String>> query = new ArrayList<>();
        query.add(new Pair<>(PARAM_PATH, urlPath));
        query.add(new Pair<>(PARAM_BLOB, blob));
        StringBuilder url = new StringBuilder(domainBase());
        url.append(SIGNED_URL_PATH);
        appendQuery(url, query);
        return url.toString();
    }

    private static void appendQuery(StringBuilder url, @Nullable List<Pair<String, String>> query) {
        // A null list leaves the URL with no query at all.
        if (query == null) {
            return;
        }
        Uri.Builder builder = new Uri.Builder();
        for (Pair<String, String> pair : query) {
            // A pair with a null key or value is skipped. An empty-string value is kept, so ("k",
            // "") is written as "k=".
            if (pair.first != null && pair.second != null) {
                builder.appendQueryParameter(pair.first, pair.second);
            }
        }
        String encodedQuery = builder.build().getEncodedQuery();
        // If the list was empty or every pair was skipped, the encoded query is empty or null, so
        // no trailing "?" is added.
        if (!TextUtils.isEmpty(encodedQuery)) {
            url.append('?').append(encodedQuery);
        }
    }

    private static String baseUrl(Resource resource) {
        String override = serverUrlOverride();
        if (override != null) {
            return override;
        }
        // The property override takes precedence even for LOAD_APP_SETTINGS, so every URL then
        // shares the same base.
        return trimSlash(resource == Resource.LOAD_APP_SETTINGS ? BuildConfig.APP_CONFIG_URL : PelnomexApp.domainUrl());
    }

    private static String domainBase() {
        String override = serverUrlOverride();
        // Unlike baseUrl, this ignores the resource and never uses APP_CONFIG_URL.
        return override != null ? override : trimSlash(PelnomexApp.domainUrl());
    }

    @Nullable
    private static String serverUrlOverride() {
        String serverUrl = System.getProperty(SERVER_URL_PROPERTY);
        // An empty property value counts as unset, so the normal bases are used.
        return TextUtils.isEmpty(serverUrl) ? null : trimSlash(serverUrl);
    }

    private static String trimSlash(String base) {
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }
}
