// Stand-in for the xuanwu jiyan SDK's GlobalAuthInfo: the operator found at init and a telecom auth code.
package com.xuanwu.jiyansdk;

public class GlobalAuthInfo {
    static String initOpType = "";

    public static String getInitOpType() {
        return initOpType;
    }

    public static String getAuthCode() {
        return "ac_" + initOpType;
    }
}
