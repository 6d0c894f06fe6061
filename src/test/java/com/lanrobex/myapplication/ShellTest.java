/*
 * Covers the game shell SDKActivity and the SDK rules it rests on: login loading the game page,
 * the page's pay, logout and upload calls, the back key, the float account switch, lifecycle
 * reporting, login screen choice, saved accounts and request error mapping. Tests work against the
 * local server and read results from alert dialogs, logs, the upsdk.db account file and static
 * TTWAppService and Constants fields.
 */
package com.lanrobex.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.game.sdk.SdkTestBase;
import com.game.sdk.TTWAppService;
import com.game.sdk.domain.GamePayResult;
import com.game.sdk.domain.UserData;
import com.game.sdk.domain.UserInfo;
import com.game.sdk.ui.ChargeActivity;
import com.game.sdk.ui.SDKLoginActivity;
import com.game.sdk.util.Constants;
import com.game.sdk.util.UserManager;
import com.game.sdk.util.Util;
import com.game.sdk.util.okhttputils.OkhttpRequestUtil;
import com.game.sdk.util.okhttputils.ServiceInterface;
import com.game.sdk.util.okhttputils.TCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jjsg.bazhang.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The game shell and the SDK core rules it rests on. */
public class ShellTest extends SdkTestBase {

    /**
     * Reads the accounts kept in upsdk.db, stored as a JSON list of UserData.
     */
    private List<UserData> saved() {
        return new Gson().fromJson(Util.loadDataFromFile(app, "upsdk.db"), new TypeToken<ArrayList<UserData>>() {
        }.getType());
    }

    /**
     * The float button is a direct child of the decor view whose text is "切换账号"; null means no
     * float is attached, which tests check after a switch and after destroy.
     */
    private View floatButton(SDKActivity shell) {
        ViewGroup decor = (ViewGroup) shell.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View v = decor.getChildAt(i);
            if (v instanceof TextView && "切换账号".equals(((TextView) v).getText().toString())) {
                return v;
            }
        }
        return null;
    }

    private String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Clicks the positive button of the newest alert dialog, then idles so its handler runs before
     * the assertions.
     */
    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Turns the callback into one string: "ok" on success, else the code and message joined by a
     * space. The one-element array lets the anonymous callback set the value the wait polls.
     */
    private String post(String path, Map<String, Object> params) throws Exception {
        final String[] r = {null};
        OkhttpRequestUtil.post(app, path, params, new TCallback<GamePayResult>(app, GamePayResult.class) {
            @Override
            public void onSuccess(GamePayResult result, int code) {
                r[0] = "ok";
            }

            @Override
            public void onFaild(int code, String msg) {
                r[0] = code + " " + msg;
            }
        });
        waitFor(() -> r[0] != null);
        return r[0];
    }

    /**
     * Stores the user in UserManager, then starts and runs TTWAppService with login_success, which
     * adds the account to upsdk.db.
     */
    private void saveLogin(String user, String password) {
        UserInfo u = new UserInfo();
        u.username = user;
        u.password = password;
        UserManager.getInstance(app).setUserInfo(u);
        app.startService(new Intent(app, TTWAppService.class).putExtra("login_success", "login_success"));
        runStartedServices();
    }

    // login hides the background, loads the game url with the small account, saves the account
    @Test
    public void loginLoadsGameAndSavesAccount() throws Exception {
        server.addUser("shell2", "pass22", "");
        SDKActivity shell = startShell();
        login(shell, "shell2", "pass22");
        UserInfo u = UserManager.getInstance(app).getUserInfo();
        assertEquals(View.GONE, shell.findViewById(R.id.gameBg).getVisibility());
        // The game URL is zy_app_url with uid set to the user's gid plus logintime, both read from
        // the stored UserInfo.
        assertEquals(shell.getString(R.string.zy_app_url) + "?uid=" + u.gid + "&logintime=" + u.loginTime,
                shadowOf((WebView) shell.findViewById(R.id.root_web_view)).getLastLoadedUrl());
        assertTrue(TTWAppService.isLoginSuccess);
        UserData d = saved().get(0);
        // The first saved entry must read as username, password and application name, in that
        // order.
        assertEquals("shell2 pass22 " + Util.getCurrentApplicationName(app), d.getA() + " " + d.getB() + " " + d.getC());
    }

    // the page's pay opens the pay screen; its back button reports code 2 as a toast
    @Test
    public void pageOpensPayAndResultComesBackAsToast() throws Exception {
        server.addUser("shell3", "pass33", "13900000003");
        SDKActivity shell = startShell();
        login(shell, "shell3", "pass33");
        // The first argument becomes the product shown and the third, 6, the money.
        js(shell, "pay", "60元宝", "元宝", "6", "r1", "s1", "cp", "o1");
        ChargeActivity charge = next(shell, ChargeActivity.class);
        View root = charge.getWindow().getDecorView();
        assertEquals("60元宝", ((TextView) root.findViewById(id("commodityTxt"))).getText().toString());
        assertEquals("6", ((TextView) root.findViewById(id("sumMoneyTxt"))).getText().toString());
        click(root, "payBackBtn");
        // The toast text also serves as the assertion's failure message.
        assertTrue(toast(), toast().startsWith("充值失败：code:2"));
        assertTrue(charge.isFinishing());
    }

    // the page's logout shows the "logged in elsewhere" dialog; upload logs
    @Test
    public void pageLogoutShowsDialogAndUploadLogs() throws Exception {
        SDKActivity shell = startShell();
        js(shell, "logout");
        assertEquals("您的账号在其他设备上登录,点击确定退出游戏", message());
        // Upload logs under tag MainActivity as upload-->fourth argument-->second argument, so
        // "lv10" and "100" give upload-->lv10-->100.
        js(shell, "upload", "u", "100", "10", "lv10", "z1");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MainActivity");
        assertEquals("upload-->lv10-->100", logs.get(logs.size() - 1).msg);
    }

    // back asks for exit confirmation; confirming calls the listener
    @Test
    public void backKeyAsksToExit() throws Exception {
        SDKActivity shell = startShell();
        // onKeyDown is called directly rather than dispatched, so only the shell's own back
        // handling runs.
        shell.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("确定要退出游戏吗？", message());
        final boolean[] called = {false};
        // The listener is set after the dialog is already showing, and confirming still calls it.
        shell.sdkmanager.onKeyDownEvent(() -> called[0] = true);
        confirm();
        assertTrue(called[0]);
    }

    // the float button switches account: server logout, session cleared, full login screen again
    @Test
    public void floatButtonSwitchesAccount() throws Exception {
        server.addUser("shell6", "pass66", "");
        SDKActivity shell = startShell();
        login(shell, "shell6", "pass66");
        // A server session must exist first; after confirming, it is gone, checkLogin turns false,
        // the float is removed and the login screen reopens with isExit true.
        assertTrue(server.hasSession("shell6"));
        floatButton(shell).performClick();
        idle();
        assertEquals("确定要切换账号吗？", message());
        confirm();
        waitFor(() -> !UserManager.getInstance(app).checkLogin());
        assertFalse(server.hasSession("shell6"));
        assertNull(floatButton(shell));
        SDKLoginActivity again = next(shell, SDKLoginActivity.class);
        assertTrue(again.getIntent().getBooleanExtra("isExit", false));
        assertNotNull(fragment(again, "login"));
    }

    // pause/resume report to analytics; destroy removes the float and stops the service
    @Test
    public void lifecycleReportsAndDestroyCleansUp() throws Exception {
        server.addUser("shell7", "pass77", "");
        ActivityController<SDKActivity> c = Robolectric.buildActivity(SDKActivity.class).setup();
        // The shell is built with its own controller so the test can drive its lifecycle; the main
        // looper is advanced 1.6 s before login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        SDKActivity shell = c.get();
        login(shell, "shell7", "pass77");
        assertNotNull(floatButton(shell));
        // Logs are cleared so pause and resume become the first two MobclickAgent entries.
        ShadowLog.clear();
        c.pause().resume();
        assertEquals("onPause SDKActivity", ShadowLog.getLogsForTag("MobclickAgent").get(0).msg);
        assertEquals("onResume SDKActivity", ShadowLog.getLogsForTag("MobclickAgent").get(1).msg);
        c.pause().stop().destroy();
        assertNull(floatButton(shell));
        assertEquals(TTWAppService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    // screen choice (SIM first install, isExit, saved account) and the coin pay texts
    @Test
    public void loginScreenChoice() throws Exception {
        // ttbRecord is emptied so the wait below shows the one-click path set it again.
        TTWAppService.ttbRecord = "";
        // A ready SIM on first install selects the one-click login fragment.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        SDKLoginActivity a = next(startShell(), SDKLoginActivity.class);
        assertNotNull(fragment(a, "one_clike_login"));
        waitFor(() -> !TTWAppService.ttbRecord.isEmpty());
        // isExit true forces the plain login fragment.
        Intent exit = new Intent(app, SDKLoginActivity.class).putExtra("isExit", true);
        assertNotNull(fragment(Robolectric.buildActivity(SDKLoginActivity.class, exit).setup().get(), "login"));
        // With the first-install flag false and an account saved, a plain start selects the
        // autologin fragment; idle lets that choice happen before the lookup.
        app.getSharedPreferences(Constants.CONFIG, Context.MODE_PRIVATE).edit()
                .putBoolean(Constants.NEWVERSION_ISFIRST_INSTALL, false).commit();
        saveLogin("shell8", "pass88");
        a = Robolectric.buildActivity(SDKLoginActivity.class).setup().get();
        idle();
        assertNotNull(fragment(a, "autologin"));
    }

    // rule: TTWAppService keeps one entry per username, newest first, "" password for token logins
    @Test
    public void serviceSavesAccountsNewestFirst() {
        // Three saves of two names leave two entries: svcA's second save replaces its first and
        // moves it to the front, and svcB's null password is stored as "" so its line ends in a
        // space.
        saveLogin("svcA", "pa");
        saveLogin("svcB", null);
        saveLogin("svcA", "pa2");
        List<UserData> l = saved();
        assertEquals(2, l.size());
        assertEquals("svcA pa2", l.get(0).getA() + " " + l.get(0).getB());
        assertEquals("svcB ", l.get(1).getA() + " " + l.get(1).getB());
    }

    // rule: refusal -> server's code and message; bad reply and unreachable server -> -1; settings read at start
    @Test
    public void requestErrorsReachOnFaild() throws Exception {
        // Loads Constants.H5_DOMAIN and TTWAppService.gameid, which the requests below depend on.
        Util.getGameAndAppId(app);
        Map<String, Object> p = new HashMap<>();
        p.put("username", "nobody");
        // A refusal on a known path gives code 0 with the server's message; a reply that cannot be
        // parsed gives -1 数据解析失败; an unknown path gives -1 网络连接失败.
        assertEquals("0 用户名或密码错误", post(ServiceInterface.postGameUserLogin, p));
        assertEquals("-1 数据解析失败", post("/game/index.html", p));
        assertEquals("-1 网络连接失败", post("/nothing", p));
        Constants.H5_DOMAIN = "127.0.0.1:1";
        TTWAppService.gameid = null;
        try {
            assertEquals("-1 网络连接失败", post(ServiceInterface.postGameUserLogin, p));
        } finally {
            Util.getGameAndAppId(app);
        }
        assertEquals("127.0.0.1:18723 1001", Constants.H5_DOMAIN + " " + TTWAppService.gameid);
    }
}
