// Stand-in for the xuanwu jiyan SDK's NetworkInfo: the operator of the SIM (TelephonyManager.getSimOperator).
package com.xuanwu.jiyansdk.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class NetworkInfo {
    public static Context context;

    public static OperatorType getOperatorType() {
        return getOperatorType(context);
    }

    public static OperatorType getOperatorType(Context c) {
        TelephonyManager tm = c == null ? null : (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        String op = tm == null ? null : tm.getSimOperator();
        if ("46000".equals(op) || "46002".equals(op) || "46007".equals(op)) {
            return OperatorType.CMCC;
        }
        if ("46001".equals(op) || "46006".equals(op)) {
            return OperatorType.CUCC;
        }
        if ("46003".equals(op) || "46005".equals(op) || "46011".equals(op)) {
            return OperatorType.CTCC;
        }
        return OperatorType.UNKNOWN;
    }
}
