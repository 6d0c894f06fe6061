/*
 * Result of the authorization login, holding only the openid from the reply broadcast.
 */
package com.game.sdk.bzlogin;

/**
 * 盒子授权登录的结果（不是 com.game.sdk.domain.LogincallBack）
 */
public class LogincallBack {
    public String openid;
}
