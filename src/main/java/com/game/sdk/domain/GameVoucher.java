/*
 * Voucher with a code, a name and an int money amount, read through getters.
 */
package com.game.sdk.domain;

public class GameVoucher {
    private String code, name;
    private int money;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getMoney() {
        return money;
    }
}
