/*
 * Mutable account record shared through UserManager. The login, bind and logout code reads its
 * public fields and overwrites them in place.
 */
package com.game.sdk.domain;

public class UserInfo {
    public String imeil, deviceinfo, agent, appid, gameid, userType, username, password, sign, uid, phone,
            appuid, birthday, loginToken, gid, nickname, avatar;
    public int device;
    public long loginTime;
}
