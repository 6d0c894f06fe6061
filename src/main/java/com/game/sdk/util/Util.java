/*
 * Static helpers the SDK calls from many places: storage permission requests, SDK settings read
 * from app string resources, device, package and signature queries, toasts, network and
 * orientation checks, and UTF-8 text files in the external storage root. getGameAndAppId stores
 * gameid, appid, agentid and the web domain, which requests and toFloatWebActivity read later, so
 * it has to run first. getGameMsg refreshes the pay channels and coin rate in TTWAppService for
 * the logged-in user.
 */
package com.game.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.game.sdk.TTWAppService;
import com.game.sdk.domain.GamePayResult;
import com.game.sdk.domain.UserInfo;
import com.game.sdk.floatwindow.FloatWebActivity;
import com.game.sdk.util.okhttputils.OkhttpRequestUtil;
import com.game.sdk.util.okhttputils.ServiceInterface;
import com.game.sdk.util.okhttputils.TCallback;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class Util {
    private static final String[] STORAGE = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    /** Asks for the storage permissions (request code 1) when one of them is missing. */
    public static void checkPermission(Activity activity) {
        // Stops at the first missing permission and requests both at once, so each call makes at
        // most one request.
        for (String p : STORAGE) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, STORAGE, 1);
                return;
            }
        }
    }

    /** Reads the SDK settings (string resources of the app) into TTWAppService and Constants. */
    public static void getGameAndAppId(Context context) {
        // Each value is "" when the app defines no such string resource.
        Constants.H5_DOMAIN = setting(context, "zy_sdk_domain");
        TTWAppService.gameid = setting(context, "zy_game_id");
        TTWAppService.appid = setting(context, "zy_app_id");
        TTWAppService.agentid = setting(context, "zy_agent_id");
    }

    private static String setting(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 for an unknown name; "" then stands for the missing setting
        // instead of an exception from getString.
        return id == 0 ? "" : context.getString(id);
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null; callers get "" instead.
        return id == null ? "" : id;
    }

    public static String getUserUa(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Throwable e) {
            // Any failure to get the WebView agent falls back to the http.agent system property,
            // which may itself be null.
            return System.getProperty("http.agent");
        }
    }

    public static void toastText(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** Fetches the pay channels and the coin rate of the logged-in user into TTWAppService. */
    public static void getGameMsg(Context context) {
        UserInfo u = UserManager.getInstance(context).getUserInfo();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gameid", TTWAppService.gameid);
        params.put("sdk_uid", u.appuid);
        params.put("token", u.loginToken);
        params.put("username", u.username);
        OkhttpRequestUtil.get(context, ServiceInterface.getGameMsg, params,
                new TCallback<GamePayResult>(context, GamePayResult.class) {
                    @Override
                    public void onSuccess(GamePayResult result, int code) {
                        // Cleared first so old and new channels never mix; a reply without paylist
                        // leaves the list empty.
                        TTWAppService.channels.clear();
                        if (result.getPaylist() != null) {
                            TTWAppService.channels.addAll(result.getPaylist());
                        }
                        TTWAppService.ttbrate = result.getTtbrate();
                    }

                    // On failure, channels and ttbrate keep their previous values.
                    @Override
                    public void onFaild(int code, String msg) {
                    }
                });
    }

    public static boolean checkPackage(Context context, String packageName) {
        try {
            // Flags 0 request no extra data, since only whether the package exists matters here.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int getAppVersion(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 stands for a package that is not installed.
            return 0;
        }
    }

    /** MD5 (lower-case hex) of the app's first signing certificate, "" when there is none. */
    public static String getAppSignMd5(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Only the first signature is hashed; an app with none throws and ends up in the
            // catch.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(info.signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : md5) {
                // b & 0xff turns the signed byte into 0 to 255, so it prints as two hex digits;
                // byte -1 becomes 255, written "ff", and 16 digest bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getCurrentApplicationName(Context context) {
        try {
            CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
            return label == null ? "" : label.toString();
        } catch (Exception e) {
            // Any failure while reading the label gives "".
            return "";
        }
    }

    /** Text of external storage file fileName, "" when it cannot be read. */
    public static String loadDataFromFile(Context context, String fileName) {
        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                // The buffer is sized to the file length. readFully fills it completely or throws
                // EOFException, an IOException, if the file shrank in the meantime.
                byte[] buf = new byte[(int) file.length()];
                in.readFully(buf);
                return new String(buf, "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A missing file raises FileNotFoundException, an IOException, so it also yields "".
            return "";
        }
    }

    public static void saveDataToFile(Context context, String fileName, String data) {
        try {
            // FileOutputStream without append replaces any earlier content; the file sits in the
            // same root that loadDataFromFile reads from.
            OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), fileName));
            try {
                out.write(data.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Write failures are only logged, and the caller is not told.
            e.printStackTrace();
        }
    }

    public static boolean isScreenPORTRAIT(Context context) {
        // Square and undefined orientations count as not portrait.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isNetWorkConneted(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing ConnectivityManager or no active network counts as not connected.
        return info != null && info.isConnected();
    }

    /** Opens the SDK web page at path url of the SDK server. */
    public static void toFloatWebActivity(Context context, String title, String url) {
        Intent intent = new Intent(context, FloatWebActivity.class);
        // url is a path such as Constants.URL_Chong_Zhi with protocol and domain put in front, so
        // H5_DOMAIN must already be set.
        intent.putExtra("url", Constants.H5_PROTOCOL + Constants.H5_DOMAIN + url);
        intent.putExtra("title", title);
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
