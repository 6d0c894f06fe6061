/*
 * Process-wide holder of the current UserInfo; getInstance creates the single instance on its
 * first call and ignores its context.
 */
package com.game.sdk.util;

import android.content.Context;
import android.text.TextUtils;

import com.game.sdk.domain.UserInfo;

public class UserManager {
    private static UserManager instance;
    /**
     * Starts as an empty UserInfo, so getUserInfo returns non-null until setUserInfo(null) is
     * called.
     */
    private UserInfo userInfo = new UserInfo();

    public static synchronized UserManager getInstance(Context context) {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public boolean checkLogin() {
        // Counts as logged in only with a non-null user whose username is non-empty.
        return userInfo != null && !TextUtils.isEmpty(userInfo.username);
    }
}
