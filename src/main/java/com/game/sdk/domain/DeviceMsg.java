/*
 * Device strings kept in TTWAppService.dm: imeil, deviceinfo and userua.
 */
package com.game.sdk.domain;

public class DeviceMsg {
    public String imeil, deviceinfo, userua;
}
