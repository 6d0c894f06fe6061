/*
 * Fires after a confirmed exit dialog or after a finished account switch.
 */
package com.game.sdk.domain;

public interface OnLogoutListener {
    void logoutEvent();
}
