/*
 * Represents one login id of a contact, with an optional label and two UI flags, selected and
 * alreadyAdded, both of which start as false. The class does not override equals or hashCode, so
 * lists compare instances by reference.
 */
package com.pelnomex.messagingapp.model.utils;

import android.text.TextUtils;

public class PrimaryLoginId {
    private String lable;
    private String loginId;
    private boolean selected = false;
    private boolean alreadyAdded = false;

    public PrimaryLoginId(String lable, String loginId) {
        this.lable = lable;
        this.loginId = loginId;
    }

    /**
     * A label of "Home" with an id of "123" gives "Home - 123". A null or empty label gives just
     * the id.
     */
    public String getLable() {
        if (TextUtils.isEmpty(this.lable)) {
            return this.loginId;
        } else {
            return this.lable + " - " + this.loginId;
        }
    }

    public boolean isAlreadyAdded() {
        return alreadyAdded;
    }

    public void setAlreadyAdded(boolean alreadyAdded) {
        this.alreadyAdded = alreadyAdded;
    }

    public String getLoginId() {
        return this.loginId;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean matches(String keyword) {
        // A case-sensitive substring test. Any caller that wants case-insensitive matching must
        // normalise the keyword itself.
        return this.loginId.contains(keyword);
    }
}
