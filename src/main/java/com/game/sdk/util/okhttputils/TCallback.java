package com.game.sdk.util.okhttputils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;

/**
 * Reply handler of OkhttpRequestUtil: {"code":1,"msg":..,"data":..} gives onSuccess(data as T, code),
 * any other code onFaild(code, msg), both on the main looper. Callers' anonymous subclasses reach
 * their own fields (handler, mContext ...) unqualified, so every member here stays private or
 * package-private.
 */
public abstract class TCallback<T> {
    private final Type type;

    public TCallback(Context context, Type type) {
        this.type = type;
    }

    public abstract void onSuccess(T result, int code);

    public abstract void onFaild(int code, String msg);

    /** Called on an OkHttp thread with the reply body, or null when the call failed. */
    void reply(String body) {
        int code = -1;
        String msg = "网络连接失败";
        T data = null;
        if (body != null) {
            try {
                JsonObject o = JsonParser.parseString(body).getAsJsonObject();
                code = o.get("code").getAsInt();
                JsonElement m = o.get("msg");
                msg = m == null || m.isJsonNull() ? "" : m.getAsString();
                if (code == 1) {
                    data = new Gson().fromJson(o.get("data"), type);
                }
            } catch (RuntimeException e) {
                code = -1;
                msg = "数据解析失败";
            }
        }
        final int c = code;
        final String s = msg;
        final T d = data;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (c == 1) {
                    onSuccess(d, c);
                } else {
                    onFaild(c, s);
                }
            }
        });
    }
}
