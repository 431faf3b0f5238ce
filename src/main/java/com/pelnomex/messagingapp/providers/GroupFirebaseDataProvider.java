/*
 * Watches Firebase Realtime Database nodes for a set of groups and passes each change on as an int
 * to one OnGroupDataChangeListener. addGroup attaches one shared ValueEventListener per metric to
 * every group's node. Because the listener is shared, each callback works out the group id from
 * the snapshot's path rather than from captured state. With onlyForNotifCount set, only the
 * unseen-message count is watched. Otherwise it also watches daily active users, progress, time
 * spent (skipped when isIiiApp is true) and, through ConferenceParticipantProvider, conference
 * attendance. groupIds records what was attached, so reset can detach the same listeners and let
 * groups be added again.
 */
package com.pelnomex.messagingapp.providers;

import android.support.annotation.Nullable;
import android.util.Log;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class GroupFirebaseDataProvider implements ConferenceParticipantProvider.OnConfDataChangeListener {

    private static final String TAG = "GroupFirebaseDataProvid";

    /**
     * Ids of groups whose listeners are attached. Set.add returning false makes addGroup a no-op
     * for a repeated id, and reset walks this set to know which nodes to detach from.
     */
    private Set<String> groupIds = new HashSet<>();
    /**
     * One provider per group that was added with conference ids. Each reports back through
     * onConfDataChanged on this object, and each is reset and dropped by reset.
     */
    private ArrayList<ConferenceParticipantProvider> conferenceParticipantProviders = new ArrayList<>();
    /**
     * When true, addGroup and reset touch only the unseen-message listener. Only the two-argument
     * constructor sets it, so the one-argument form watches every metric.
     */
    private boolean onlyForNotifCount;

    public GroupFirebaseDataProvider(OnGroupDataChangeListener onGroupDataChangeListener) {
        this.onGroupDataChangeListener = onGroupDataChangeListener;
    }

    public GroupFirebaseDataProvider(OnGroupDataChangeListener onGroupDataChangeListener, boolean onlyForNotifCount) {
        this.onGroupDataChangeListener = onGroupDataChangeListener;
        this.onlyForNotifCount = onlyForNotifCount;
    }

    public interface OnGroupDataChangeListener {
        void onGroupNotifCountChange(String groupId, int count);

        void onGroupDAUCountChange(String groupId, int count);

        void onGroupProgressChange(String groupId, int progress);

        void onGroupTimeSpendChange(String groupId, int timeSpend);

        void onConferenceAttendedChange(String groupId, int confAttended);
    }

    /**
     * May be null. Every callback checks it and silently drops the update when it is null.
     */
    private OnGroupDataChangeListener onGroupDataChangeListener;

    /**
     * Subscribes once per group id; a repeated id is ignored, conferenceIds included. Conference
     * tracking starts only when conferenceIds is non-null and non-empty.
     */
    public void addGroup(String groupId, @Nullable String[] conferenceIds) {
        if (groupIds.add(groupId)) {
            // The chat meta node is keyed by the current user id as well as the group. reset reads
            // PelnomexApp.userId() again, so it only reaches this same node if the user id has not
            // changed since.
            PelnomexUtils.firebaseForGroupChatMeta(PelnomexApp.userId(), groupId).addValueEventListener(notifValueEventListener);
            if (!onlyForNotifCount) {
                PelnomexUtils.firebaseForDAU(groupId).addValueEventListener(dauValueEventListener);
                PelnomexUtils.firebaseForProgress(groupId).addValueEventListener(progressValueEventListener);
                // Time spent is neither read nor reported when isIiiApp is true.
                if (!PelnomexUtils.isIiiApp())
                    PelnomexUtils.firebaseForTimeSpend(groupId).addValueEventListener(timeSpendValueEventListener);
                if (conferenceIds != null && conferenceIds.length > 0) {
                    // Kept only so reset can reach it; its attendance updates arrive later through
                    // onConfDataChanged.
                    ConferenceParticipantProvider conferenceParticipantProvider = new ConferenceParticipantProvider(groupId, conferenceIds, this);
                    conferenceParticipantProviders.add(conferenceParticipantProvider);
                }
            }
        }
    }

    /**
     * The snapshot here is a group's chat meta node, so its own key is the group id. Nothing is
     * reported until tr/unseenMsgs exists.
     */
    private ValueEventListener notifValueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.child("tr/unseenMsgs").getValue() != null) {
                if (onGroupDataChangeListener != null) {
                    String groupId = dataSnapshot.getKey();
                    // parseInt works on the value's text. A whole number such as 3 gives 3, but a
                    // fractional or non-numeric value throws NumberFormatException out of the
                    // callback.
                    int unseenMsgCount = Integer.parseInt(dataSnapshot.child("tr/unseenMsgs").getValue().toString());
                    onGroupDataChangeListener.onGroupNotifCountChange(groupId, unseenMsgCount);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.e(TAG, "onCancelled: ", databaseError.toException());
        }
    };

    private ValueEventListener dauValueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.getValue() != null) {
                if (onGroupDataChangeListener != null) {
                    // The DAU value sits two levels below the group node, so the grandparent's key
                    // is the group id.
                    String groupId = dataSnapshot.getRef().getParent().getParent().getKey();
                    int activeCount = Integer.parseInt(dataSnapshot.getValue().toString());
                    onGroupDataChangeListener.onGroupDAUCountChange(groupId, activeCount);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.e(TAG, "onCancelled: ", databaseError.toException());
        }
    };

    private ValueEventListener progressValueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.getValue() != null) {
                if (onGroupDataChangeListener != null) {
                    // Progress sits three levels below the group node, so the group id is the key
                    // three parents up.
                    String groupId = dataSnapshot.getRef().getParent().getParent().getParent().getKey();
                    int progress = Integer.parseInt(dataSnapshot.getValue().toString());
                    onGroupDataChangeListener.onGroupProgressChange(groupId, progress);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.e(TAG, "onCancelled: ", databaseError.toException());
        }
    };

    private ValueEventListener timeSpendValueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.getValue() != null) {
                if (onGroupDataChangeListener != null) {
                    String groupId = dataSnapshot.getRef().getParent().getParent().getParent().getKey();
                    // The stored value is milliseconds and must fit in an int (about 24.8 days),
                    // or parseInt throws. It is converted to minutes before it is reported.
                    int timeSpend = PelnomexUtils.millisToMins(Integer.parseInt(dataSnapshot.getValue().toString()));
                    onGroupDataChangeListener.onGroupTimeSpendChange(groupId, timeSpend);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.e(TAG, "onCancelled: ", databaseError.toException());
        }
    };

    /**
     * Detaches the same shared listener instances that addGroup attached, then forgets all ids and
     * conference providers so the groups can be added again.
     */
    public void reset() {
        // Each ref is rebuilt with the same helpers used in addGroup. removeEventListener matches
        // by listener instance, so the shared fields detach only from that ref.
        for (String groupId : groupIds) {
            PelnomexUtils.firebaseForGroupChatMeta(PelnomexApp.userId(), groupId).removeEventListener(notifValueEventListener);
            if (!onlyForNotifCount) {
                PelnomexUtils.firebaseForDAU(groupId).removeEventListener(dauValueEventListener);
                PelnomexUtils.firebaseForProgress(groupId).removeEventListener(progressValueEventListener);
                PelnomexUtils.firebaseForTimeSpend(groupId).removeEventListener(timeSpendValueEventListener);
                for (ConferenceParticipantProvider conferenceParticipantProvider : conferenceParticipantProviders) {
                    conferenceParticipantProvider.reset();
                }
            }
        }
        // After this, addGroup attaches again for any id, including ones seen before.
        groupIds = new HashSet<>();
        conferenceParticipantProviders.clear();
    }

    @Override
    public void onConfDataChanged(String groupId, int confAttended) {
        if (onGroupDataChangeListener != null) {
            onGroupDataChangeListener.onConferenceAttendedChange(groupId, confAttended);
        }
    }
}
