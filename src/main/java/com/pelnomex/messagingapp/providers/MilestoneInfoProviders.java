/*
 * Caches milestone info read from Firebase, either the admin view or the member view, chosen by a
 * flag fixed at construction. addMilestone attaches this object as the value listener on each new
 * milestone's node. onDataChange stores or removes the decoded info under the milestone id and
 * then passes that id to the one listener. Callers read the data through the getters, so a
 * listener should query the cache again for the id it is given.
 */
package com.pelnomex.messagingapp.providers;

import com.pelnomex.messagingapp.model.chat.AdminMilestoneInfo;
import com.pelnomex.messagingapp.model.chat.MemberMilestoneInfo;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;

public class MilestoneInfoProviders implements ValueEventListener {

    private static final String TAG = "SharedAssmtStatusProvid";

    /**
     * Records which nodes reset must detach from. contains makes addMilestone ignore ids already
     * added.
     */
    private ArrayList<String> mlsIds = new ArrayList<>();
    /**
     * Chooses both the node that is watched and the map onDataChange fills, so only one of the two
     * maps ever receives entries.
     */
    private boolean isAdmin;
    private HashMap<String, AdminMilestoneInfo> adminMilestoneInfoHashMap = new HashMap<>();
    private HashMap<String, MemberMilestoneInfo> memberMilestoneInfoHashMap = new HashMap<>();

    public interface OnMilestoneInfoChangeListener {
        void onMilestoneInfoChanged(String milestoneId);
    }

    private OnMilestoneInfoChangeListener onMilestoneInfoChangeListener;

    public MilestoneInfoProviders(boolean isAdmin, OnMilestoneInfoChangeListener onMilestoneInfoChangeListener) {
        this.isAdmin = isAdmin;
        this.onMilestoneInfoChangeListener = onMilestoneInfoChangeListener;
    }

    public void addMilestone(String milestoneId) {
        if (!mlsIds.contains(milestoneId)) {
            mlsIds.add(milestoneId);
            if (isAdmin) {
                PelnomexUtils.firebaseForAdminMilestoneInfo(milestoneId).addValueEventListener(this);
            } else {
                PelnomexUtils.firebaseForMemberMilestoneInfo(milestoneId).addValueEventListener(this);
            }
        }
    }

    /**
     * Never returns null: a milestone with no cached data yields a fresh default
     * AdminMilestoneInfo.
     */
    public AdminMilestoneInfo getAdminMilestoneInfo(String milestoneId) {
        AdminMilestoneInfo adminMilestoneInfo = adminMilestoneInfoHashMap.get(milestoneId);
        if (adminMilestoneInfo != null) {
            return adminMilestoneInfo;
        }
        return new AdminMilestoneInfo();
    }

    /**
     * Returns null when nothing has arrived for the id yet or its node was removed.
     */
    public MemberMilestoneInfo getMemberMilestoneInfo(String milestoneId) {
        return memberMilestoneInfoHashMap.get(milestoneId);
    }

    /**
     * Detaches the listener and forgets the ids but leaves cached info in place, so the getters
     * keep returning the last values received.
     */
    public void reset() {
        for (String mlsId : mlsIds) {
            if (isAdmin) {
                PelnomexUtils.firebaseForAdminMilestoneInfo(mlsId).removeEventListener(this);
            } else {
                PelnomexUtils.firebaseForMemberMilestoneInfo(mlsId).removeEventListener(this);
            }
        }
        mlsIds.clear();
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // Admin info lives one level below the milestone node, member info at the milestone node itself
        String milestoneId;
        if (isAdmin) {
            milestoneId = dataSnapshot.getRef().getParent().getKey();
        } else {
            milestoneId = dataSnapshot.getKey();
        }
        // A null value means the node is absent or was deleted, so both maps drop the id and the
        // getters fall back to their defaults.
        if (dataSnapshot.getValue() != null) {
            if (isAdmin)
                adminMilestoneInfoHashMap.put(milestoneId, dataSnapshot.getValue(AdminMilestoneInfo.class));
            else
                memberMilestoneInfoHashMap.put(milestoneId, dataSnapshot.getValue(MemberMilestoneInfo.class));
        } else {
            adminMilestoneInfoHashMap.remove(milestoneId);
            memberMilestoneInfoHashMap.remove(milestoneId);
        }
        // Fires on every change, including removals, with the id worked out above.
        if (onMilestoneInfoChangeListener != null) {
            onMilestoneInfoChangeListener.onMilestoneInfoChanged(milestoneId);
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }
}
