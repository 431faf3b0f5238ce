/*
 * Holds one phone-book contact's display name and its list of PrimaryLoginId entries, and derives
 * the data a contact list row needs: a thumbnail letter, a subtitle, a color chosen from the
 * name's hash, and selection and added state combined across all ids. Search goes through
 * matches(). It tests the ids when the app config says the primary contact is an email or when the
 * keyword is all digits, and otherwise it tests the name. Several methods read element 0, so they
 * expect at least one id to have been added through addLoginId() first.
 */
package com.pelnomex.messagingapp.model.utils;

import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;

import java.util.ArrayList;

public class PhoneContact {
    private String name;
    private ArrayList<PrimaryLoginId> loginIds = new ArrayList<>();

    public PhoneContact(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Needs a non-empty name, because substring(0, 1) throws on an empty one.
     */
    public String getThumbChar() {
        return this.name.substring(0, 1);
    }

    /**
     * With exactly one id this shows that id. With no ids, get(0) throws
     * IndexOutOfBoundsException.
     */
    public String getSubName() {
        if (this.loginIds.size() > 1) {
            return "Multiple numbers";
        } else {
            return loginIds.get(0).getLoginId();
        }
    }


    public ArrayList<PrimaryLoginId> getLoginIds() {
        return this.loginIds;
    }

    /**
     * PrimaryLoginId does not override equals, so contains() compares references. Two separate
     * objects with the same loginId are therefore both kept.
     */
    public void addLoginId(PrimaryLoginId id) {
        if (!this.loginIds.contains(id)) {
            this.loginIds.add(id);
        }
    }


    public boolean haveManyIds() {
        return this.loginIds.size() > 1;
    }

    public PrimaryLoginId defaultLoginId() {
        return this.loginIds.get(0);
    }

    /**
     * Counts the ids whose alreadyAdded flag is still false.
     */
    public int notSelectedCount() {
        int count = 0;
        for (PrimaryLoginId id : this.loginIds) {
            if (!id.isAlreadyAdded()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Compares ids without regard to case and updates every matching entry, not only the first
     * one.
     */
    public void setSelected(String loginId, boolean selected) {
        for (PrimaryLoginId id : this.loginIds) {
            if (id.getLoginId().equalsIgnoreCase(loginId)) {
                id.setSelected(selected);
            }
        }
    }

    /**
     * Returns true only when every id is already added. An empty list also yields true.
     */
    public boolean isAlreadyAdded() {
        for (PrimaryLoginId id : this.loginIds) {
            if (!id.isAlreadyAdded()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true as soon as any one id is selected.
     */
    public boolean isSelected() {
        for (PrimaryLoginId id : this.loginIds) {
            if (id.isSelected()) {
                return true;
            }
        }

        return false;
    }

    public int getColor() {
        int[] colors = {
                ContextCompat.getColor(PelnomexApp.getInstance(), R.color.dark_blue),
                ContextCompat.getColor(PelnomexApp.getInstance(), R.color.dark_gray),
                ContextCompat.getColor(PelnomexApp.getInstance(), R.color.colorPrimaryDark),
                ContextCompat.getColor(PelnomexApp.getInstance(), R.color.black_gray),
                ContextCompat.getColor(PelnomexApp.getInstance(), R.color.error_red),
                ContextCompat.getColor(PelnomexApp.getInstance(), R.color.info_orange),
        };
        // In Java the remainder takes the sign of the hash, so it ranges from -5 to 5 and abs maps
        // it into 0..5. For example, a hash of -7 gives -7 % 6 = -1, abs gives 1, and the color is
        // dark_gray. The same name always gets the same color.
        int index = Math.abs(this.name.hashCode() % colors.length);
        return colors[index];
    }

    public boolean matches(String keyword) {
        boolean result = false;

        // In email mode, or for a keyword made only of digits, the contact matches if any of its
        // ids contains the keyword.
        if (PelnomexApp.appConfig().isPrimaryContactEmail() || TextUtils.isDigitsOnly(keyword)) {
            for (PrimaryLoginId id : this.loginIds) {
                result = id.matches(keyword);
                if (result) {
                    break;
                }
            }
        } else {
            // Otherwise the name is checked for the keyword as a case-insensitive substring.
            result = this.name.toLowerCase().contains(keyword.toLowerCase());
        }
        return result;
    }
}
