// Stand-in for the xuanwu jiyan SDK's error type.
package com.xuanwu.jiyansdk.utils;

public class JiYanException extends Exception {
    public JiYanException(String msg) {
        super(msg);
    }

    public String getMsg() {
        return getMessage();
    }
}
