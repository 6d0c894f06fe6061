/*
 * Small-account entry with gid, nickname, avatar, sign, introduce and two login times: login_time
 * as a string and logintime as a long. It has getters only. UserInfo has gid, nickname and avatar
 * fields of the same names.
 */
package com.game.sdk.domain;

public class GameSmallAccount {
    private String gid, nickname, avatar, sign, introduce, login_time;
    private long logintime;

    public String getGid() {
        return gid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getSign() {
        return sign;
    }

    public String getIntroduce() {
        return introduce;
    }

    public String getLogin_time() {
        return login_time;
    }

    public long getLogintime() {
        return logintime;
    }
}
