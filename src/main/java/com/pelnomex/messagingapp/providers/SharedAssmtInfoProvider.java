package com.pelnomex.messagingapp.providers;

import android.support.annotation.Nullable;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.assessment.AdminAssmtInfo;
import com.pelnomex.messagingapp.model.assessment.MemberAssmtInfo;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Watches the info of assessments and surveys shared in a chat, per assessment id, caches the
 * latest value per id, and reports which id changed. Admins get the group's totals
 * (firebaseForAdminAssessmentInfo(groupId, id)); members get their own attempt
 * (firebaseForMemberAssessmentInfo(uid, id)). Both nodes are keyed by the assessment id.
 */
public class SharedAssmtInfoProvider implements ValueEventListener {

    private static final String TAG = "SharedAssmtInfoProvider";

    private ArrayList<String> assmtIds = new ArrayList<>();
    private boolean isAdmin;
    private String groupId;
    private HashMap<String, AdminAssmtInfo> adminAssmtInfoHashMap = new HashMap<>();
    private HashMap<String, MemberAssmtInfo> memberAssmtInfoHashMap = new HashMap<>();

    public interface OnSharedAssmtInfoChangeListener {
        void onAssmtInfoChanged(String assmtId);
    }

    private OnSharedAssmtInfoChangeListener onSharedAssmtInfoChangeListener;

    public SharedAssmtInfoProvider(boolean isAdmin, String groupId, OnSharedAssmtInfoChangeListener onSharedAssmtInfoChangeListener) {
        this.isAdmin = isAdmin;
        this.groupId = groupId;
        this.onSharedAssmtInfoChangeListener = onSharedAssmtInfoChangeListener;
    }

    /**
     * A repeated id is ignored, so one listener is attached per node.
     */
    public void addAssmt(String assmtId) {
        if (!assmtIds.contains(assmtId)) {
            assmtIds.add(assmtId);
            infoRef(assmtId).addValueEventListener(this);
        }
    }

    /**
     * Null until the group's totals for this id have arrived.
     */
    @Nullable
    public AdminAssmtInfo getAdminAssmtInfo(String assmtId) {
        return adminAssmtInfoHashMap.get(assmtId);
    }

    /**
     * Null when the member has not attempted this assessment.
     */
    @Nullable
    public MemberAssmtInfo getMemberAssmtInfo(String assmtId) {
        return memberAssmtInfoHashMap.get(assmtId);
    }

    /**
     * Detaches every listener and forgets the ids; cached values stay, and addAssmt can subscribe
     * the same ids again.
     */
    public void reset() {
        for (String assmtId : assmtIds) {
            infoRef(assmtId).removeEventListener(this);
        }
        assmtIds.clear();
    }

    private DatabaseReference infoRef(String assmtId) {
        if (isAdmin) {
            return PelnomexUtils.firebaseForAdminAssessmentInfo(groupId, assmtId);
        }
        return PelnomexUtils.firebaseForMemberAssessmentInfo(PelnomexApp.userId(), assmtId);
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        String assmtId = dataSnapshot.getKey();
        if (dataSnapshot.getValue() != null) {
            if (isAdmin)
                adminAssmtInfoHashMap.put(assmtId, dataSnapshot.getValue(AdminAssmtInfo.class));
            else
                memberAssmtInfoHashMap.put(assmtId, dataSnapshot.getValue(MemberAssmtInfo.class));
        } else {
            if (isAdmin)
                adminAssmtInfoHashMap.remove(assmtId);
            else
                memberAssmtInfoHashMap.remove(assmtId);
        }
        if (onSharedAssmtInfoChangeListener != null) {
            onSharedAssmtInfoChangeListener.onAssmtInfoChanged(assmtId);
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        Log.e(TAG, "onCancelled: " + databaseError);
    }
}
