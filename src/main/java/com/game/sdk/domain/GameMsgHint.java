/*
 * Holds a single is_open string, with a getter and no setter.
 */
package com.game.sdk.domain;

public class GameMsgHint {
    private String is_open;

    public String getIs_open() {
        return is_open;
    }
}
