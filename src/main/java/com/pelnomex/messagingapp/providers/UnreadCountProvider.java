package com.pelnomex.messagingapp.providers;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

/**
 * Marks a chat as read for the signed-in user: zeroes the chat's unread counters under
 * firebaseForUserChats(groupId, uid)/<chatId>/tr and takes what the chat had off the group total
 * at firebaseForGroupChatMeta(uid, groupId)/tr/unseenMsgs (never below 0).
 */
public class UnreadCountProvider {

    private static final String TAG = "UnreadCountProvider";

    private static final String NODE_TR = "tr";
    private static final String KEY_UNSEEN_MSGS = "unseenMsgs";
    /**
     * Broadcast groups keep a chat's count under this key instead.
     */
    private static final String KEY_USER_UNSEEN_MSGS = "userUnseenMsgs";

    /**
     * The counters live in Firebase only, so nothing of the caller's context is needed.
     */
    public UnreadCountProvider(Context context) {
    }

    /**
     * Does nothing when either id is null (the chat screen had nothing to show).
     */
    public void resetCount(@Nullable final String groupId, @Nullable final String chatId) {
        if (groupId == null || chatId == null) {
            return;
        }
        final String userId = PelnomexApp.userId();
        PelnomexUtils.firebaseForUserChats(groupId, userId).child(chatId).child(NODE_TR)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        long unseen = countOf(dataSnapshot.child(KEY_UNSEEN_MSGS));
                        long userUnseen = countOf(dataSnapshot.child(KEY_USER_UNSEEN_MSGS));
                        if (unseen > 0) {
                            dataSnapshot.getRef().child(KEY_UNSEEN_MSGS).setValue(0);
                        }
                        if (userUnseen > 0) {
                            dataSnapshot.getRef().child(KEY_USER_UNSEEN_MSGS).setValue(0);
                        }
                        long chatCount = Math.max(unseen, userUnseen);
                        if (chatCount > 0) {
                            reduceGroupCount(userId, groupId, chatCount);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e(TAG, "resetCount: " + databaseError);
                    }
                });
    }

    private void reduceGroupCount(String userId, String groupId, final long by) {
        final DatabaseReference groupUnseenRef = PelnomexUtils.firebaseForGroupChatMeta(userId, groupId)
                .child(NODE_TR).child(KEY_UNSEEN_MSGS);
        groupUnseenRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) {
                    return;
                }
                groupUnseenRef.setValue(Math.max(0, countOf(dataSnapshot) - by));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "reduceGroupCount: " + databaseError);
            }
        });
    }

    /**
     * The counter's value, stored as a number or as integer text; 0 when absent or unreadable.
     */
    private static long countOf(DataSnapshot counter) {
        Object value = counter.getValue();
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
                Log.e(TAG, "Not a count: " + value);
            }
        }
        return 0;
    }
}
