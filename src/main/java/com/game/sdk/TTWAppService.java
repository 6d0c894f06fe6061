/*
 * Keeps process-wide SDK state in public static fields that other classes read and write directly,
 * and as a started service records a successful login. Starting it with the extra "login_success"
 * set to "login_success" sets isLoginSuccess and rewrites upsdk.db so the current account comes
 * first and no username appears twice. Binding yields no interface, and TTWSDKManager.onDestroy
 * stops it.
 */
package com.game.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.game.sdk.domain.DeviceMsg;
import com.game.sdk.domain.GameChannel;
import com.game.sdk.domain.UserData;
import com.game.sdk.domain.UserInfo;
import com.game.sdk.util.UserManager;
import com.game.sdk.util.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/** Holds the SDK's shared state; started with "login_success" it records the login in upsdk.db. */
public class TTWAppService extends Service {
    public static DeviceMsg dm = new DeviceMsg();
    /**
     * currentPhone is the masked SIM number that TTWSDKManager.getInstance writes. It stays empty
     * when no SIM is ready or the number cannot be read.
     */
    public static String gameid, appid, agentid, currentPhone = "", sdkVersion2 = "3.0.1";
    public static boolean hasSimCard, isLoginSuccess, isClientPay;
    public static String ttbRecord = "", ttbPwd = "";
    public static int clientVersion, ttb, ttbrate, voucherMoney;
    public static List<GameChannel> channels = new ArrayList<GameChannel>();
    public static String voucherCode, callbackUrl, orderid;
    /**
     * isContinuePay is a string flag that FloatWebActivity sets to "2" once a recharge page
     * reports success.
     */
    public static String isHasPsd = "0", isContinuePay = "1";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "login_success".equals(intent.getStringExtra("login_success"))) {
            isLoginSuccess = true;
            saveAccount();
        }
        // START_NOT_STICKY means a killed process does not recreate the service with a null
        // intent, so a lost start is not replayed.
        return START_NOT_STICKY;
    }

    /** Puts the current account first in upsdk.db, one entry per username. */
    private void saveAccount() {
        UserInfo u = UserManager.getInstance(this).getUserInfo();
        // Without a username there is no key for the entry, so the file is left as it is.
        if (u == null || TextUtils.isEmpty(u.username)) {
            return;
        }
        List<UserData> list = null;
        // An empty or unparsable file leaves list null, because a JSON parse error is a
        // RuntimeException. The file is then rewritten with only the current account.
        try {
            list = new Gson().fromJson(Util.loadDataFromFile(this, "upsdk.db"),
                    new TypeToken<ArrayList<UserData>>() {
                    }.getType());
        } catch (RuntimeException e) {
        }
        // Example: the file holds [b, a, c] and the current user is a; the result is [a, b, c].
        List<UserData> saved = new ArrayList<UserData>();
        UserData d = new UserData();
        d.setA(u.username);
        // A null password or phone is stored as "", so every saved entry carries both fields.
        d.setB(u.password == null ? "" : u.password);
        d.setC(Util.getCurrentApplicationName(this));
        d.setP(u.phone == null ? "" : u.phone);
        saved.add(d);
        if (list != null) {
            for (UserData old : list) {
                if (old != null && !u.username.equals(old.getA())) {
                    saved.add(old);
                }
            }
        }
        Util.saveDataToFile(this, "upsdk.db", new Gson().toJson(saved));
    }
}
