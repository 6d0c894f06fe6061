/*
 * Login result for OnLoginListener.loginSuccess: username, birthday, sign, login time and an
 * authentication flag.
 */
package com.game.sdk.domain;

public class LogincallBack {
    public String username, birthday, sign;
    public long logintime;
    public boolean isAuthenticated;
}
