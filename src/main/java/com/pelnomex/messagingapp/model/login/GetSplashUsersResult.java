package com.pelnomex.messagingapp.model.login;

/**
 * Answer of GET_SPLASH_USER, parsed by Gson from the key "isSplashUser".
 */
public class GetSplashUsersResult {

    private boolean isSplashUser;

    /**
     * False when the key was missing from the response.
     */
    public boolean isSplashUser() {
        return isSplashUser;
    }

}
