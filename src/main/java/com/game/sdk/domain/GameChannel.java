/*
 * Pay channel with a name, parent key, key, client flag and callback URL, exposed through getters
 * only. GamePayResult.getPaylist returns a list of these, and TTWAppService.channels holds the
 * same type.
 */
package com.game.sdk.domain;

/** One pay channel of TTWAppService.channels. */
public class GameChannel {
    private String name, parent_key, key, clent_flag, callbackurl;

    public String getName() {
        return name;
    }

    public String getParent_key() {
        return parent_key;
    }

    public String getKey() {
        return key;
    }

    public String getClent_flag() {
        return clent_flag;
    }

    public String getCallbackurl() {
        return callbackurl;
    }
}
