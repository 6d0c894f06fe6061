/*
 * Runs an authorization login through another app. authLogin registers a receiver for
 * "<package>.BZ_AUTH_LOGIN", then starts that app's AUTH_LOGIN activity with the game id, package
 * name and signature MD5. The reply broadcast becomes loginSuccess with the openid, or loginError
 * with the "error" extra. Each authLogin and each failed launch first unregisters the earlier
 * receiver, so this manager holds at most one. onBzLoginDestroy releases it.
 */
package com.game.sdk.bzlogin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

/**
 * 7723盒子授权登录：打开盒子的授权页，盒子把结果以广播 "<本应用包名>.BZ_AUTH_LOGIN" 发回
 * （extra "openid"，失败时 "error"）。
 */
public class BzLoginSDKManager {
    private static BzLoginSDKManager instance;
    private Context context;
    private BroadcastReceiver receiver;

    private BzLoginSDKManager(Context context) {
        this.context = context;
    }

    /** One instance per application context (a process has one; tests get a new one each). */
    public static synchronized BzLoginSDKManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Contexts are compared by identity, so each distinct application context gets its own
        // manager.
        if (instance == null || instance.context != app) {
            instance = new BzLoginSDKManager(app);
        }
        return instance;
    }

    public void authLogin(String gameid, String packageName, String signMd5, final OnAuthLoginListener listener) {
        // Drops the receiver from any earlier call, so an old request cannot deliver to a second
        // listener.
        onBzLoginDestroy();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String openid = intent.getStringExtra("openid");
                // An empty or missing openid counts as failure, reported with code -1 and the
                // "error" extra as the message, which may be null.
                if (!TextUtils.isEmpty(openid)) {
                    LogincallBack data = new LogincallBack();
                    data.openid = openid;
                    listener.loginSuccess(data);
                } else {
                    listener.loginError(new LoginErrorMsg(-1, intent.getStringExtra("error")));
                }
            }
        };
        IntentFilter filter = new IntentFilter(context.getPackageName() + ".BZ_AUTH_LOGIN");
        // The answer comes from another app, so the receiver must be exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        // setPackage limits the intent to that one app. FLAG_ACTIVITY_NEW_TASK is required because
        // the application context is not an activity.
        Intent intent = new Intent("com.upgadata.up7723.AUTH_LOGIN").setPackage("com.upgadata.up7723");
        intent.putExtra("gameid", gameid);
        intent.putExtra("package_name", packageName);
        intent.putExtra("sign", signMd5);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            onBzLoginDestroy();
            listener.loginError(new LoginErrorMsg(-1, "无法打开7723盒子"));
        }
    }

    public void onBzLoginDestroy() {
        // Does nothing when no receiver is registered, so it can be called more than once.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
