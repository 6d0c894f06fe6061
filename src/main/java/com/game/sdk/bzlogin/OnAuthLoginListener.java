/*
 * Callback for BzLoginSDKManager.authLogin: one method for success with the openid, one for
 * errors.
 */
package com.game.sdk.bzlogin;

public interface OnAuthLoginListener {
    void loginSuccess(LogincallBack data);

    void loginError(LoginErrorMsg data);
}
