/*
 * Models a group read from JSON through the app's shared Gson and written back by toJson without
 * its member map. Membership is answered from two sources: the users and admins id arrays, and the
 * members map keyed by login id, in which getMember substitutes the current app user. Most type,
 * date and count queries delegate to GrpMeta, so meta must be set before they run. Training time
 * and age figures prefer SubsMeta when PelnomexUtils.isIiiApp() is true and subsMeta is present.
 */
package com.pelnomex.messagingapp.model.group;

import android.support.annotation.DrawableRes;
import android.text.format.DateUtils;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.model.offline.OfflineGroup;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.Exclude;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Data object for Groups
 */
public class GroupModel {
    /**
     * Stored as a float, 86,400,000, so each division by it gives fractional days before rounding.
     */
    private static final float ONE_DAY_IN_MILLIS = DateUtils.DAY_IN_MILLIS;
    /**
     * Keyed by login id. When it is null, the member getters behave as if the group had no
     * members.
     */
    private HashMap<String, UserModel> members;
    private String subscriptionId;
    /**
     * These stay null when the JSON omits them. Methods that read .length or Arrays.asList on them
     * need them present.
     */
    private String[] users,admins,lessonPlans,conferences;
    private String[] pendingInvitations;

    private String[] trainingCompletedBy;

    private ArrayList<LPNode> lessonPlanNodes = new ArrayList<>();

    private GrpMeta meta;

    @Exclude
    private int progress;

    /**
     * Filled from the JSON key "luCount".
     */
    @SerializedName("luCount")
    private int resCount = 0;

    @Exclude
    private int trainingHrCompletedByCount ;

    @Exclude
    private int unseenMsgs = 0,dauCount,confAttended;

    /**
     * Caches userJoinOn moved to the start of its day; 0 means it has not been computed yet.
     */
    private long userJoinDate;

    private long userJoinOn;

    //Training Meta
    @Exclude
    private int timeSpendMins;


    private SubsMeta subsMeta;



    public GroupModel() {

    }

    /**
     * Turns the JSONObject into text and reuses the string path.
     */
    public static GroupModel fromJson(JSONObject jsonObject) {
        return fromJson(jsonObject.toString());
    }
    public static GroupModel fromJson(String group) {
        return PelnomexApp.gson().fromJson(group, GroupModel.class);
    }

    public String getId() {
        return meta.getId();
    }

    public GrpMeta getMeta() {
        return meta;
    }

    public String[] getUsers() {
        return users;
    }

    public String[] getAdmins() {
        return admins;
    }


    public boolean canAccessGroup() {
        // Either source is enough: the current user id listed in users, or present as a key in
        // members. A null source is skipped.
        return ((users != null && Arrays.asList(users).contains(PelnomexApp.userId()))
                || (members != null && members.containsKey(PelnomexApp.userId())));
    }


    public int getActiveUsersCount() {
        // Needs both arrays non-null; for example 10 users and 2 admins give 8.
        return (users.length - admins.length);
    }

    public int getTrainingCompletedCount() {
        return trainingCompletedBy.length;
    }

    public int getTotalUserCount() {
        // For example 3 completed plus 8 active gives 11.
        return getTrainingCompletedCount() + getActiveUsersCount();
    }

    public String[] getLessonPlans() {
        return lessonPlans;
    }

    public boolean isTrainingGroup() {
        return lessonPlans.length > 0;
    }

    public ArrayList<LPNode> getLessonPlanNodes() {
        return lessonPlanNodes;
    }

    public void setLessonPlanNodes(ArrayList<LPNode> lessonPlanNodes) {
        this.lessonPlanNodes = lessonPlanNodes;
    }

    public void setMembers(HashMap<String, UserModel> members) {
        this.members = members;
    }

    public ArrayList<UserModel> getAllMembers() {
        // Builds a new list on each call, so callers can change the list without touching the map,
        // though the UserModel objects are shared.
        return members != null ? new ArrayList<>(members.values()) : new ArrayList<>();
    }

    public ArrayList<String> getAllMemberLoginId() {
        ArrayList<String> ids = new ArrayList<>();
        for(UserModel user : getAllMembers()) {
            ids.add(user.getLoginId());
        }

        return ids;
    }

    public ArrayList<UserModel> getAdminMembers() {
        ArrayList<UserModel> userModels = new ArrayList<>();
        for (UserModel us : getAllMembers()) {
            if (us.isAdmin())
                userModels.add(us);
        }
        return userModels;
    }

    public ArrayList<UserModel> getOnlyMembers() {
        ArrayList<UserModel> members = getAllMembers();
        // The admin list holds the same objects taken from the same map, so removeAll drops them
        // even when UserModel compares by identity.
        members.removeAll(getAdminMembers());
        return members;
    }

    public int getMembersCount() {
        // Admin status here comes from UserModel.isAdmin, not from the admins array. For example
        // 12 members with 2 admins give 10.
        return getAllMembers().size() - getAdminMembers().size();
    }

    /**
     * Ids missing from the map are skipped, and the current user's id resolves to the app's user
     * model.
     */
    public ArrayList<UserModel> getMembers(ArrayList<String> ids) {
        ArrayList<UserModel> users = new ArrayList<>();
        for (String id : ids) {
            UserModel user = getMember(id);
            if (user != null)
                users.add(user);
        }

        return users;
    }

    public ArrayList<UserModel> getOnlyMembers(ArrayList<String> ids) {
        ArrayList<UserModel> users = new ArrayList<>();
        for (String id : ids) {
            UserModel user = getMember(id);
            if (user != null && !user.isAdmin())
                users.add(user);
        }

        return users;
    }


    public UserModel getMember(String loginID) {
        // An empty or null map returns null, even for the current user. loginID must be non-null.
        if (members == null || members.isEmpty())
            return null;

        //If the requested member is the current user, return the current user model
        if (loginID.equalsIgnoreCase(PelnomexApp.userModel().getId())) {
            return PelnomexApp.userModel();

        }
        return members.get(loginID);

    }

    /* Return the user name of the given login id.
    * Or return "Bot" if the login id is bot.*/

    public String getMemberName(String loginId) {

        // Only the exact lowercase "bot" maps to "Bot". Any id with no member gives "".
        if (loginId.equals("bot")) {
            return "Bot";
        }

        UserModel userModel = getMember(loginId);
        return (userModel != null ? userModel.getName() : "");
    }

    public int getResCount() {
        return resCount;
    }

    public boolean isHaveResouces() {
        return getResCount() > 0;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String[] getPendingInvitations() {
        return pendingInvitations;
    }

    public int getPendingInvitationCount() {
        return pendingInvitations != null ? pendingInvitations.length : 0;
    }

    public int getTrainingHrCompletedByCount() {
        return trainingHrCompletedByCount;
    }

    public String  getChatId(){
        // The chat id is the group id with "ch_" in front.
        return "ch_" + getId();
    }

    public int getUnseenMsgs() {
        return unseenMsgs;
    }

    public void setUnseenMsgs(int unseenMsgs) {
        this.unseenMsgs = unseenMsgs;
    }

    public int getDauCount() {
        return dauCount;
    }

    public void setDauCount(int dauCount) {
        this.dauCount = dauCount;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getTimeSpendMins() {
        return timeSpendMins;
    }

    public int getTotalTimeMins() {
        // For example, outside the Iii app a requiredTimeSpent of 2 gives 120 minutes.
        return PelnomexUtils.isIiiApp() && subsMeta != null ? subsMeta.getReqTrainingMins() : getRequiredTimeMins();
    }

    public int getRequiredTimeSpent() { return meta.getRequiredTimeSpent(); }

    public String getTrainingExpiryDate(){
        if(subsMeta != null) {
            // Shows the day and full month name in the device locale, with no year. A missing
            // subsMeta gives "".
            SimpleDateFormat formatter = new SimpleDateFormat("d MMMM", Locale.getDefault());
            Date requiredDate = new Date((subsMeta.getTrainingExpiryDate())); // Giving input milliseconds
            return formatter.format(requiredDate);
        }else{
            return "";
        }
    }

    public int getRequiredTimeMins(){
        // Reads requiredTimeSpent as hours, so 3 becomes 180 minutes.
        return meta.getRequiredTimeSpent() * 60;
    }

    public SubsMeta getSubsMeta() {
        return subsMeta;
    }

    public void setSubsMeta(SubsMeta subsMeta) {
        this.subsMeta = subsMeta;
    }

    public String getTimeSpendMinsString() {
        if (timeSpendMins < 60)
            return PelnomexApp.getPelnomexString(R.string._min, timeSpendMins);

        // Hours are cut down, not rounded, to one decimal. 125 minutes gives 1250 / 60 = 20.83,
        // floored to 20, which is 2.0 hours. 95 minutes gives 1.5.
        double timeSpendHour = timeSpendMins;
        timeSpendHour *= 10;
        timeSpendHour /= 60;

        timeSpendHour = Math.floor(timeSpendHour) / 10;
        return PelnomexApp.getPelnomexString(R.string._hrs, timeSpendHour);
    }

    public void setTimeSpendMins(int timeSpendMins) {
        this.timeSpendMins = timeSpendMins;
    }

    public void setConfAttended(int confAttended) {
        this.confAttended = confAttended;
    }

    public int getConfAttended() {
        return confAttended;
    }

    public String toJson(){
        // Serialised without its members; this instance keeps them.
        HashMap<String, UserModel> keptMembers = members;
        setMembers(new HashMap<String, UserModel>());
        String json = PelnomexApp.gson().toJson(this);
        // Puts the same map reference back, so this object and anyone holding the map see no
        // change.
        setMembers(keptMembers);
        return json;
    }

    //META
    public boolean isBroadCastGroup() {
        return meta.isBroadCastGroup();
    }

    public boolean isClassRoomGroup() {
        return meta.isClassroomGroup();
    }

    public boolean isUserAdmin() {
        return isUserAdmin(PelnomexApp.userId());
    }

    public boolean isUserAdmin(String userId) {
        // admins must be non-null, and the match is exact and case-sensitive.
        return Arrays.asList(admins).contains(userId);
    }

    /**
     * Counts days since joining, rounded up, so 36 hours gives 1.5 and then 2. Outside the Iii
     * path, joining time is the start of the join day.
     */
    public int getUserAge() {
        long currentTime = PelnomexUtils.currentTimeStamp();
        long joiningTime = PelnomexUtils.isIiiApp() && subsMeta != null ? subsMeta.getRegDate()
                : getUserJoinOn();
        long diff = currentTime - joiningTime;
        float ageIn = ((float) diff / ONE_DAY_IN_MILLIS);

        return (int) Math.ceil(ageIn);
    }

    public int getUserMaxAge() {

        if(PelnomexUtils.isIiiApp() && subsMeta != null) {
            long trainingExpiry = subsMeta.getTrainingExpiryDate();
            long joiningTime = subsMeta.getRegDate();

            long diff = trainingExpiry - joiningTime;
            float ageIn = ((float) diff / ONE_DAY_IN_MILLIS);
            // Rounds to the nearest day, unlike the ceiling used by the other age methods; 29.6
            // days gives 30.
            return Math.round(ageIn);
        }
        return meta.getUserMaxAge();
    }

    /**
     * Days since the group start, rounded up; GrpMeta falls back to its createdOn when startDate
     * is not numeric.
     */
    public int getGroupAge() {
        long currentTime = PelnomexUtils.currentTimeStamp();
        long joiningTime = meta.getStartDateInMillis();
        long diff = currentTime - joiningTime;
        float ageIn = ((float) diff / ONE_DAY_IN_MILLIS);
        return (int) Math.ceil(ageIn);
    }

    public int getGroupMaxAge() {
        long expiryTime = meta.getExpiry();
        long joiningTime = meta.getStartDateInMillis();
        long diff = expiryTime - joiningTime;
        // For example a span of 10.2 days gives 11.
        float ageIn = ((float) diff / ONE_DAY_IN_MILLIS);
        return (int) Math.ceil(ageIn);
    }

    public String[] getConferences() {
        return conferences;
    }

    public int getConferencesCount() {
        return conferences.length;
    }

    public int getResourceDelHour() {
        return meta.getResourceDelHour();
    }

    public long getUserJoinOn() {
        // Computed lazily in the default time zone. A join at 14:30 maps to 00:00 of the same day.
        if (userJoinDate == 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(userJoinOn));
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            userJoinDate = cal.getTimeInMillis();
        }
        return userJoinDate;
    }

    public void setUserJoinOn(long userJoinOn) {
        this.userJoinOn = userJoinOn;
        // Clears the cache so the next getUserJoinOn recomputes from the new value.
        userJoinDate = 0;
    }

    @DrawableRes
    public int getGroupIcon() {
        return meta.getGroupIcon();
    }

    public boolean isSelfLearningGroup() {
        return meta.isSelfLearningGroup();
    }

    public boolean isConferenceGroup() {
        return meta.isConferenceGroup();
    }

    public boolean isOperationsGroup() {
        return meta.isOperationsGroup();
    }

    public boolean isPublishByDay() {
        return meta.isPublishByDay();
    }

    public OfflineGroup offlineGroup() {
        // Copies only id, name and parent from meta.
        return new OfflineGroup(meta.getId(), meta.getName(), meta.getParent());
    }

    public boolean isSubsExpire() {
        // Without subsMeta, the subscription counts as not expired.
        if (subsMeta != null)
            return subsMeta.isSubsExpire();
        else
            return false;
    }

    public boolean isMockTest() {
        return meta.isMockTest();
    }
}
