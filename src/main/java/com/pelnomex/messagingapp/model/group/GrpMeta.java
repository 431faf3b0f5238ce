/*
 * Describes a group's settings on top of Meta. scheduleType, label, publishMode and nature decide
 * the group type, the icon, broadcast and publishing mode, and whether it is a mock test.
 * startDate and endDate are strings. The millisecond getters read them as epoch milliseconds when
 * they hold only digits, while getStartDate parses them as a timestamp. Most type checks are
 * package-private and reached through GroupModel.
 */
package com.pelnomex.messagingapp.model.group;

import android.support.annotation.DrawableRes;
import android.text.TextUtils;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.model.base.Meta;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GrpMeta extends Meta {
    private long expiry;
    /**
     * Defaults to "fixed", the classroom value. The type checks and the icon switch need it
     * non-null.
     */
    private String scheduleType = "fixed";
    private String label;
    private String startDate;
    private String endDate;

    private int userMaxAge;
    private int resourceDelHour;
    private String publishMode;

    private int requiredTimeSpent;
    private String contentGroupId;
    private int noOfUsers;
    private String nature;

    /**
     * Gson uses this constructor, so fields missing from the JSON keep these defaults: broadcast
     * label, by-day publishing and empty nature.
     */
    public GrpMeta() {
        label = GROUP_LABEL.BROADCAST;
        publishMode = GROUP_PUB_MODE.BY_DAY;
        nature = "";
    }

    public String getEndDate() {
        return endDate;
    }

    public String getCreatedDate() {
        Date createdDate;
        // A numeric startDate is read as epoch milliseconds. Self-learning groups, and groups with
        // a missing, empty or non-numeric startDate, use createdOn.
        if(isSelfLearningGroup() || TextUtils.isEmpty(startDate) || !TextUtils.isDigitsOnly(startDate))
            createdDate = new Date(getCreatedOn());
        else
            createdDate = new Date(Long.valueOf(startDate));

        // Formats the chosen date as dd/MM/yyyy in the device locale.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(createdDate);
    }

    public long getStartDateInMillis() {
        // Unlike getCreatedDate, this does not look at the self-learning type: any digit-only
        // startDate is used.
        if (!TextUtils.isEmpty(startDate) && TextUtils.isDigitsOnly(startDate)) {
            return Long.parseLong(startDate);
        }
        return getCreatedOn();
    }

    public long getEndDateInMillis() {
        // A missing or non-numeric endDate counts as the current time.
        if (!TextUtils.isEmpty(endDate) && TextUtils.isDigitsOnly(endDate)) {
            return Long.parseLong(endDate);
        }
        return new Date().getTime();
    }

    public String getStartDate() {
        if (startDate == null)
            return "";
        try {
            // Text in the yyyy-MM-dd'T'HH:mm:ss.SSS form is reformatted as dd/MM/yyyy. Text that
            // fails to parse is returned unchanged.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",
                Locale.getDefault());
            Date date = sdf.parse(startDate);
            sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            return sdf.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
            return startDate;
        }
    }

    public int getNoOfUsers() {
        return noOfUsers;
    }

    public String getLabel() {
        return label;
    }

    int getUserMaxAge() {
        return userMaxAge;
    }

    int getResourceDelHour() {
        return resourceDelHour;
    }

    public long getExpiry() {
        return expiry;
    }

    public int getRequiredTimeSpent() {
        return requiredTimeSpent;
    }

    @DrawableRes
    int getGroupIcon() {
        // Self-learning ("float") and elearning share one icon, and any other value gets the
        // classroom icon.
        switch (scheduleType) {
            case GROUP_TYPE.SELF_LEARNING:
            case GROUP_TYPE.ELEARNING:
                return R.drawable.ic_grp_self_learning;
            case GROUP_TYPE.CLASSROOM:
                return R.drawable.ic_grp_classroom;
            case GROUP_TYPE.CONFERENCE:
                return R.drawable.ic_grp_conference;
            case GROUP_TYPE.OPERATIONS:
                return R.drawable.ic_grp_operations;
            default:
                return R.drawable.ic_grp_classroom;
        }
    }

    public String getNature() {
        return nature;
    }

    boolean isClassroomGroup() {
        return scheduleType.equals(GROUP_TYPE.CLASSROOM);
    }

    boolean isBroadCastGroup() {
        return label.equals(GROUP_LABEL.BROADCAST);
    }

    public boolean isSelfLearningGroup() {
        return scheduleType.equals(GROUP_TYPE.SELF_LEARNING);
    }

    boolean isConferenceGroup() {
        return scheduleType.equals(GROUP_TYPE.CONFERENCE);
    }

    boolean isOperationsGroup() {
        return scheduleType.equals(GROUP_TYPE.OPERATIONS);
    }

    boolean isPublishByDay() {
        return publishMode.equals(GROUP_PUB_MODE.BY_DAY);
    }

    boolean isMockTest() {
        // The match is exact and case-sensitive. The constructor's empty nature gives false.
        return nature.equals("III_MOCK_TEST");
    }

    private class GROUP_LABEL {
        static final String BROADCAST = "broadcast";
        static final String LEARNING = "learning";
    }

    /**
     * Self-learning groups are stored as "float" and classroom groups as "fixed".
     */
    private class GROUP_TYPE {
        static final String SELF_LEARNING = "float";
        static final String CLASSROOM = "fixed";
        static final String CONFERENCE = "conference";
        static final String OPERATIONS = "operations";
        static final String ELEARNING = "elearning";
    }

    private class GROUP_PUB_MODE {
        static final String BY_DAY = "byDay";
        static final String ALL_AT_ONCE = "allAtOnce";
    }

}
