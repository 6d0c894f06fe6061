/*
 * Pay settings reply, exposed by getters only. It carries a ttb record, password and rate, a
 * version, an isset flag, a data string and the list of pay channels. Its ttb_record, ttb_pwd,
 * version, ttb and ttbrate mirror the like-named static fields of TTWAppService.
 */
package com.game.sdk.domain;

import java.util.List;

public class GamePayResult {
    private String ttb_record, ttb_pwd, isset, data;
    private int version, ttb, ttbrate;
    private List<GameChannel> paylist;

    public String getTtb_record() {
        return ttb_record;
    }

    public String getTtb_pwd() {
        return ttb_pwd;
    }

    public int getVersion() {
        return version;
    }

    public String getIsset() {
        return isset;
    }

    public int getTtb() {
        return ttb;
    }

    public String getData() {
        return data;
    }

    public int getTtbrate() {
        return ttbrate;
    }

    public List<GameChannel> getPaylist() {
        return paylist;
    }
}
