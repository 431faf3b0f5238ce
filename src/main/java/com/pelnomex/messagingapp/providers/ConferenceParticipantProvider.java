package com.pelnomex.messagingapp.providers;

import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Counts the conferences of a group that the signed-in user attended and reports the running count
 * for the group.
 */
public class ConferenceParticipantProvider {

    private String[] confIds;
    private Set<String> confAttended = new HashSet<>();
    private String groupId;
    private OnConfDataChangeListener onConfDataChangeListener;

    public interface OnConfDataChangeListener {
        void onConfDataChanged(String groupId, int count);
    }

    /**
     * One listener instance is shared by every conference ref, so reset can detach the same
     * instance.
     */
    ValueEventListener confValueListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Null snapshots are ignored, so they never add to the count.
            if (dataSnapshot.getValue() == null) return;

            if (onConfDataChangeListener != null) {
                // The conference id is the key three levels above the changed node.
                DatabaseReference confRef = dataSnapshot.getRef().getParent().getParent().getParent();
                String confId = confRef.getKey();
                // Each conference counts once. The listener fires only when the count grows.
                boolean isUniqueAttendance = confAttended.add(confId);
                if (isUniqueAttendance) {
                    onConfDataChangeListener.onConfDataChanged(groupId, confAttended.size());
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    public ConferenceParticipantProvider(String groupId, String[] confIds, OnConfDataChangeListener onConfDataChangeListener) {
        this.groupId = groupId;
        this.confIds = confIds;
        this.onConfDataChangeListener = onConfDataChangeListener;

        for (String nid : confIds) {
            DatabaseReference confRef = PelnomexUtils.firebaseForConferenceParticipants(nid);
            confRef.addValueEventListener(confValueListener);
        }
    }

    /**
     * Detaches the listeners only. The set of attended conferences is kept, so counting resumes
     * from it if listeners are added again.
     */
    public void reset() {
        for (String nid : confIds) {
            DatabaseReference confRef = PelnomexUtils.firebaseForConferenceParticipants(nid);
            confRef.removeEventListener(confValueListener);
        }
    }
}
