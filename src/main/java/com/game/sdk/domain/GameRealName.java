/*
 * Real-name check reply with is_auth, is_skip and web, each a string with a getter.
 */
package com.game.sdk.domain;

public class GameRealName {
    private String is_auth, is_skip, web;

    public String getIs_auth() {
        return is_auth;
    }

    public String getIs_skip() {
        return is_skip;
    }

    public String getWeb() {
        return web;
    }
}
