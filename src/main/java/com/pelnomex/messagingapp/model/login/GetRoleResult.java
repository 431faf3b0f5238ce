package com.pelnomex.messagingapp.model.login;

/**
 * Answer of GET_USER_ROLE, parsed by Gson. The role names a LoginActivity.UserRole constant.
 */
public class GetRoleResult {

    private String role;

    /**
     * Null when the key was missing from the response.
     */
    public String getRole() {
        return role;
    }

}
