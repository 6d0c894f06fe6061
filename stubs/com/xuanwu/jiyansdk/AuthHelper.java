// Stand-in for the xuanwu jiyan carrier one-click login SDK (AuthHelper): answers from the SIM of this device.
package com.xuanwu.jiyansdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.xuanwu.jiyansdk.utils.CompletionCallback;
import com.xuanwu.jiyansdk.utils.JiYanException;
import com.xuanwu.jiyansdk.utils.NetworkInfo;
import com.xuanwu.jiyansdk.utils.OperatorType;

public class AuthHelper {
    private static Context context;

    public static void init(Context c) {
        context = c.getApplicationContext();
        NetworkInfo.context = context;
        GlobalAuthInfo.initOpType = OperatorType.getString(NetworkInfo.getOperatorType(context));
    }

    /**
     * Gives the carrier token of the SIM's line-1 number ("jy" + the 11 digits reversed, which the
     * SDK server turns back into the number), or a JiYanException when there is no SIM or number.
     */
    public static void oneClickLogin(final CompletionCallback callback) {
        String number = null;
        TelephonyManager tm = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY && tm.getLine1Number() != null) {
                number = tm.getLine1Number().replaceAll("\\D", "");
            }
        } catch (SecurityException e) {
        }
        final String token = number == null || number.length() < 11 ? null
                : "jy" + new StringBuilder(number.substring(number.length() - 11)).reverse();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null) {
                    callback.handler(null, new JiYanException("未检测到SIM卡号码"));
                } else {
                    callback.handler(token, null);
                }
            }
        });
    }
}
