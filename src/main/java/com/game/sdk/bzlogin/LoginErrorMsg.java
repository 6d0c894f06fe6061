/*
 * Error for the authorization login, with a numeric code (-1 from BzLoginSDKManager) and a
 * message.
 */
package com.game.sdk.bzlogin;

/**
 * 盒子授权登录的错误（不是 com.game.sdk.domain.LoginErrorMsg）
 */
public class LoginErrorMsg {
    public int code;
    public String msg;

    public LoginErrorMsg(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
