// Stand-in for the xuanwu jiyan SDK's callback type.
package com.xuanwu.jiyansdk.utils;

public interface CompletionCallback {
    <T> void handler(T value, JiYanException e);
}
