/*
 * Models one user account with profile, contact, organization, time zone, auth token and chat-list
 * fields, and converts it to and from JSON through the app's shared Gson instance. Several getters
 * derive display values instead of returning the stored field. The name and roll number fall back
 * to the login id, which is the email or the mobile number depending on app configuration. The
 * avatar falls back to a default name, and timestamps come back as relative-time strings. Chat ids
 * combine this user's id with the signed-in user's id held by PelnomexApp.
 */
package com.pelnomex.messagingapp.model.login;

import android.support.annotation.DrawableRes;
import android.text.TextUtils;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.Exclude;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;

public class UserModel {

    private String verification;
    private String type;
    private String profileAvatar;
    private String id;
    @Exclude private String rollNo;
    private String createdBy;
    private String name;
    private String password;
    private String moNo;
    private String updatedBy;
    private String orgId;
    private String company;
    private String email;
    private String industry;
    private long   createdOn;
    private long   updatedOn;
    private String timeZone;
    private Long   timeZoneOffset;
    private int status;
    private int accessLevel;
    private boolean isAdmin;

    private String presenceId = "";
    private String firebaseAuthTokenOld;
    private String firebaseAuthToken;

    private Constants.REG_STATUS registrationStatus;
    @Exclude private int unseenMsgs;
    @Exclude private long lastMsgAt;
    @Exclude private long msgSeenAt;
    private String[] ownBranches;

    /**
     * Gson calls a no-argument constructor when one exists, so these defaults stay in place for
     * any key absent from the JSON. getUserTimeZone reads the offset as milliseconds: 19800000 ms
     * is 5 h 30 min ahead of UTC.
     */
    public UserModel() {
        timeZone       = "Asia/Calcutta";
        timeZoneOffset = 19800000L;
        presenceId     = "";
    }

    /**
     * Sets every field except rollNo, registrationStatus, ownBranches, lastMsgAt and msgSeenAt,
     * which keep Java defaults. The no-argument defaults do not run here, so a null timeZone or
     * timeZoneOffset stays null.
     */
    public UserModel(String id, String verification, String type, String profileAvatar, String createdBy, String name, String password, String moNo, String updatedBy, String orgId, String firebaseAuthToken, String firebaseAuthTokenOld, String company, String email, String industry, String timeZone, long createdOn, long updatedOn, Long timeZoneOffset, int status, int accessLevel, String presenceId, boolean isAdmin, int unseenMsgs) {
        this.id                   = id;
        this.verification         = verification;
        this.type                 = type;
        this.profileAvatar        = profileAvatar;
        this.createdBy            = createdBy;
        this.name                 = name;
        this.password             = password;
        this.moNo                 = moNo;
        this.updatedBy            = updatedBy;
        this.orgId                = orgId;
        this.firebaseAuthToken    = firebaseAuthToken;
        this.firebaseAuthTokenOld = firebaseAuthTokenOld;
        this.company              = company;
        this.email                = email;
        this.industry             = industry;
        this.timeZone             = timeZone;
        this.createdOn            = createdOn;
        this.updatedOn            = updatedOn;
        this.timeZoneOffset       = timeZoneOffset;
        this.status               = status;
        this.accessLevel          = accessLevel;
        this.presenceId           = presenceId;
        this.isAdmin              = isAdmin;
        this.unseenMsgs           = unseenMsgs;
    }

    /**
     * Turns the org.json object back into text and hands it to the string overload, so both paths
     * parse identically.
     */
    public static UserModel fromJson(final JSONObject userJsonObject) {
        return UserModel.fromJson(userJsonObject.toString());
    }

    public static UserModel fromJson(final String jsonString) {
        return PelnomexApp.gson().fromJson(jsonString, UserModel.class);
    }

    public String getVerification() {
        return verification;
    }

    public String getType() { return type; }

    public Constants.REG_STATUS getRegistrationStatus() {
        return registrationStatus;
    }

    public String getId() {
        return id;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getName() {
        // Falls back to the login id when the name is null or empty, so the result is null only if
        // that fallback is null too.
        return haveName() ? name : getLoginId();
    }

    public boolean haveName() {
        return name != null && !name.isEmpty();
    }

    public String getLastMsgAt() {
        // Unlike getMsgSeenAt, this formats even a zero timestamp rather than returning an empty
        // string.
        return PelnomexUtils.getRelativeTimeString(this.lastMsgAt);
    }

    public void setLastMsgAt(long lastMsgAt) {
        this.lastMsgAt = lastMsgAt;
    }

    public String getPassword() {
        return password;
    }

    public String getMoNo() {
        return moNo;
    }

    public String getEmail() {
        return email;
    }

    public String getLoginId() {
        // App configuration picks the primary identifier: the email when isPrimaryContactEmail()
        // is true, otherwise the mobile number. getName and getRollNo inherit this choice.
        return PelnomexApp.appConfig().isPrimaryContactEmail() ? getEmail() : getMoNo();
    }

    public String getCompany() {
        return company;
    }

    public String getIndustry() {
        return industry;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public String getOrgId() {
        return orgId;
    }

    public long getUpdatedOn() {
        return updatedOn;
    }

    public int getStatus() {
        return status;
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public String[] getOwnBranches() {
        return ownBranches;
    }

    public String getProfileAvatar() {
        // An unset or empty avatar reads as "svg-1", so getProfileAvatarResource always receives a
        // non-empty name to map.
        return profileAvatar != null && !profileAvatar.isEmpty() ? profileAvatar : "svg-1";
    }

    @DrawableRes
    public int getProfileAvatarResource() {
        return PelnomexUtils.avatarResourceFromName(getProfileAvatar());
    }

    public String getFirebaseAuthToken() { return firebaseAuthToken; }

    public void setFirebaseAuthToken(final String firebaseAuthToken) {
        this.firebaseAuthToken = firebaseAuthToken;
    }

    public String getFirebaseAuthTokenOld() { return firebaseAuthTokenOld; }

    public void setFirebaseAuthTokenOld(final String firebaseAuthTokenOld) {
        this.firebaseAuthTokenOld = firebaseAuthTokenOld;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    /**
     * The smaller numeric id always comes first, so both users build the same id. For example,
     * usr12 and usr5 give "ch_usr5_usr12". Both ids must be "usr" followed by an int, and
     * PelnomexApp.userModel() must be set.
     */
    public String getChatId() {
        // Equal ids take the else branch, so usr5 paired with itself gives "ch_usr5_usr5".
        return Integer.parseInt(id.replace("usr","")) > Integer.parseInt(PelnomexApp.userModel().getId().replace("usr","")) ? "ch_" + PelnomexApp.userModel().getId() + "_" + id : "ch_" + id + "_" + PelnomexApp.userModel().getId();
    }

    public void setMsgSeenAt(long msgSeenAt) {
        this.msgSeenAt = msgSeenAt;
    }

    public String getMsgSeenAt() {
        // A zero or negative time yields an empty string rather than a relative time.
        return msgSeenAt > 0 ? PelnomexUtils.getRelativeTimeString(msgSeenAt) : "";
    }

    public int getUnseenMsgs() {
        return unseenMsgs;
    }

    public void setUnseenMsgs(int unseenMsgs) {
        this.unseenMsgs = unseenMsgs;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public String getExChatId() {
        // Depends only on this user's id, so usr7 gives "ex_usr7", unlike getChatId, which pairs
        // two ids.
        return "ex_" + id;
    }

    public boolean isNewUser() {
        // Exact inverse of haveName: a null or empty name marks the user as new, even though
        // getName still shows the login id.
        return name == null || name.isEmpty();
    }

    public String toJson() {
        // Uses the same shared Gson instance as fromJson, so a round trip keeps the same field
        // names.
        return PelnomexApp.gson().toJson(this);
    }

    public void setVerification(String verification) {
        this.verification = verification;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setProfileAvatar(String profileAvatar) {
        this.profileAvatar = profileAvatar;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setMoNo(String moNo) {
        this.moNo = moNo;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public void setUpdatedOn(long updatedOn) {
        this.updatedOn = updatedOn;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    /**
     * getIsAdmin/setIsAdmin read and write the same field as isAdmin/setAdmin.
     */
    public boolean getIsAdmin() { return isAdmin; }

    public void setIsAdmin(boolean admin) {
        isAdmin = admin;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public long getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Two overloads exist: this one takes a primitive, and the Long one below also accepts a boxed
     * value, including null.
     */
    public void setTimeZoneOffset(final long timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public TimeZone getUserTimeZone() {
        // Builds a fixed-offset zone with timeZone as its id. The offset is cast to int
        // milliseconds, which 19800000 fits easily, and this constructor applies no
        // daylight-saving rules.
        return new SimpleTimeZone((int) this.getTimeZoneOffset(), this.getTimeZone());
    }

    public void setTimeZoneOffset(Long timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public String getPresenceId() {
        // Null can still arrive through setPresenceId or the full constructor, so the getter
        // normalizes it to an empty string and stores that back.
        if (presenceId == null) {
            presenceId = "";
        }
        return presenceId;
    }

    public void setPresenceId(String presenceId) {
        this.presenceId = presenceId;
    }

    public String getRollNo() {
        // TextUtils.isEmpty treats null and "" alike, so an unset roll number shows the login id
        // instead.
        return TextUtils.isEmpty(rollNo) ? getLoginId() : rollNo;
    }

}
