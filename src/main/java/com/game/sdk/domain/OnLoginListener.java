/*
 * Game-side login callback that TTWSDKManager.showLogin hands to SDKLoginActivity.
 */
package com.game.sdk.domain;

public interface OnLoginListener {
    void loginSuccess(LogincallBack logincallBack);

    void loginError(LoginErrorMsg msg);
}
