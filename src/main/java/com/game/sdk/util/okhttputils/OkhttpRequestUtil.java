/*
 * Sends asynchronous requests to the SDK server and passes each outcome to a TCallback through its
 * reply method. On a 2xx status that is the body text; on an unparsable URL, a network failure or
 * any other status it is null. get and post differ only in the flag they pass to send, and every
 * call shares one client.
 */
package com.game.sdk.util.okhttputils;

import android.content.Context;

import com.game.sdk.util.Constants;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Requests to the SDK server: URL = H5_PROTOCOL + H5_DOMAIN + path; GET sends a query, POST a form. */
public class OkhttpRequestUtil {
    /**
     * Shared by all calls so OkHttp can pool connections. A call ends in onFailure after 10 s
     * without a connection or 20 s without read data.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build();

    public static <T> void get(Context context, String path, Map<String, Object> params, TCallback<T> callback) {
        send(path, params, false, callback);
    }

    public static <T> void post(Context context, String path, Map<String, Object> params, TCallback<T> callback) {
        send(path, params, true, callback);
    }

    private static void send(String path, Map<String, Object> params, boolean post, final TCallback<?> callback) {
        HttpUrl url = HttpUrl.parse(Constants.H5_PROTOCOL + Constants.H5_DOMAIN + path);
        // An unparsable URL, such as one whose protocol part is not http or https, reports null at
        // once. That report runs on the caller's thread, not on a network thread.
        if (url == null) {
            callback.reply(null);
            return;
        }
        HttpUrl.Builder query = url.newBuilder();
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            // Null values are sent as empty strings and others as their String.valueOf text, so an
            // Integer 5 becomes "5". The map must not be null, and its iteration order sets the
            // parameter order.
            String value = e.getValue() == null ? "" : String.valueOf(e.getValue());
            if (post) {
                form.add(e.getKey(), value);
            } else {
                query.addQueryParameter(e.getKey(), value);
            }
        }
        // With no body attached the builder defaults to GET, so only the POST branch needs a call.
        Request.Builder request = new Request.Builder().url(query.build());
        if (post) {
            request.post(form.build());
        }
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.reply(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A non-2xx reply is passed on as null, so its body text never reaches the
                    // callback.
                    callback.reply(response.isSuccessful() ? response.body().string() : null);
                } finally {
                    // Closing in finally releases the connection even when reply throws.
                    response.close();
                }
            }
        });
    }
}
