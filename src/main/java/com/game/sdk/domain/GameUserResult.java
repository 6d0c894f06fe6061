/*
 * Reply shape shared by the login, logout, SMS, bind, password reset and privacy requests, and
 * each caller reads only the fields it needs. BaseFragment.fillLoginUser copies app_username,
 * app_sign, app_logintime, uid, mobile, app_uid, birthday and token into UserInfo. Getters only,
 * so values arrive only through however the reply is parsed.
 */
package com.game.sdk.domain;

public class GameUserResult {
    private String app_username, app_sign, uid, mobile, app_uid, birthday, token, title, content;
    private long app_logintime;
    private int is_open;

    public String getApp_username() {
        return app_username;
    }

    public String getApp_sign() {
        return app_sign;
    }

    public long getApp_logintime() {
        return app_logintime;
    }

    public String getUid() {
        return uid;
    }

    public String getMobile() {
        return mobile;
    }

    public String getApp_uid() {
        return app_uid;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getToken() {
        return token;
    }

    public int getIs_open() {
        return is_open;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
