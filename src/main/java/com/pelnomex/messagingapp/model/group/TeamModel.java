/*
 * Describes a team parsed from JSON: the ids of its users, admins, library items and child groups,
 * plus a TeamMeta. The count methods treat a missing array as zero, while getId,
 * getAllowedMemberCount and offlineTeam need meta to be present.
 */
package com.pelnomex.messagingapp.model.group;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.offline.OfflineTeam;

import java.util.Arrays;

import org.json.JSONObject;

public class TeamModel {
    private String[] users, admins, library, children;
    private TeamMeta meta;

    public static TeamModel fromJson(JSONObject jsonObject) {
        return fromJson(jsonObject.toString());
    }

    public static TeamModel fromJson(String json) {
        return PelnomexApp.gson().fromJson(json, TeamModel.class);
    }

    public String getId() {
        return meta.getId();
    }

    public String[] getUsers() {
        return users;
    }

    public String[] getAdmins() {
        return admins;
    }

    public String[] getLibrary() {
        return library;
    }

    public String[] getChildren() {
        return children;
    }

    public TeamMeta getMeta() {
        return meta;
    }

    public boolean isUserAdmin() {
        // Checks the signed-in user's id against the admin ids; unlike the counts, this needs
        // admins to be non-null.
        return Arrays.asList(admins).contains(PelnomexApp.userModel().getId());
    }

    public int getGroupCount() {
        return children != null ? children.length : 0;
    }

    public int getMemberCount() {
        return users != null ? users.length : 0;
    }

    public int getAllowedMemberCount() {
        return meta.getUsersLimit();
    }

    public int getResourceCount() {
        return library != null ? library.length : 0;
    }

    public OfflineTeam offlineTeam() {
        // Keeps only the id and name for offline use.
        return new OfflineTeam(meta.getId(), meta.getName());
    }
}
