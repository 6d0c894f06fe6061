/*
 * Robolectric tests of the SDK login screen. Each starts from the game shell and works through
 * SDKLoginActivity's fragments as a user would: account, phone, one-click and box-app logins,
 * registration, password reset, automatic login, small accounts, phone binding and error messages.
 * shell wraps the static login listener so a test can read the callback or error the SDK reports,
 * while the wrapped listener still runs. Server state (users, SMS codes, sessions, forced
 * failures) comes from the local SdkServer, and saved state is checked in upsdk.db and the
 * auto-login preferences.
 */
package com.game.sdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.game.sdk.SdkTestBase;
import com.game.sdk.domain.LoginErrorMsg;
import com.game.sdk.domain.LogincallBack;
import com.game.sdk.domain.OnLoginListener;
import com.game.sdk.domain.UserInfo;
import com.game.sdk.ui.SDKLoginActivity;
import com.game.sdk.ui.UserPrivacyDialog;
import com.game.sdk.util.Constants;
import com.game.sdk.util.UserManager;
import com.game.sdk.util.Util;
import com.lanrobex.myapplication.SDKActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class LoginTest extends SdkTestBase {
    /**
     * Fragment tags exactly as the screen registers them, spelling included.
     */
    private static final String SMALL = "samll_acconut_login", ONE = "one_clike_login";
    /**
     * Last login result and last error message seen by the wrapper in shell. JUnit makes a fresh
     * instance per test, so both start as null.
     */
    private LogincallBack got;
    private String err;

    private SDKActivity shell() {
        SDKActivity s = startShell();
        // The listener installed during startShell is kept and called after recording, so the
        // shell's own handling still runs.
        final OnLoginListener l = SDKLoginActivity.onLoginListener;
        SDKLoginActivity.onLoginListener = new OnLoginListener() {
            public void loginSuccess(LogincallBack c) {
                got = c;
                l.loginSuccess(c);
            }

            public void loginError(LoginErrorMsg m) {
                err = m.msg;
                l.loginError(m);
            }
        };
        return s;
    }

    private SDKLoginActivity start() {
        return next(shell(), SDKLoginActivity.class);
    }

    private View v(SDKLoginActivity a, String tag) {
        return fragment(a, tag).getView();
    }

    private String text(View root, String id) {
        return ((TextView) root.findViewById(id(id))).getText().toString();
    }

    private UserInfo user() {
        return UserManager.getInstance(app).getUserInfo();
    }

    private void awaitToast(String text) throws Exception {
        waitFor(() -> text.equals(toast()));
    }

    /**
     * Requests a code for the number and waits for the code-sent toast. It then enters either the
     * code the server issued or "x" as a wrong code.
     */
    private void code(View root, String mobile, boolean right) throws Exception {
        type(root, "et_phone_mobile", mobile);
        click(root, "btn_phone_get_code");
        awaitToast("验证码已发送");
        type(root, "et_phone_code", right ? server.smsCode(mobile) : "x");
    }

    /**
     * Waits until the list has at least one row, then measures and lays it out so the first row
     * view exists. Call it again after a change to get the current first row.
     */
    private View row(SDKLoginActivity a) throws Exception {
        RecyclerView list = (RecyclerView) view(a, SMALL, "id_stickynavlayout_innerscrollview");
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 600, 600);
        return list.getChildAt(0);
    }

    private View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Returns the newest started activity and clears the rest, so a later call returns null unless
     * something new starts.
     */
    private Intent started() {
        Intent newest = shadowOf(app).getNextStartedActivity();
        shadowOf(app).clearNextStartedActivities();
        return newest;
    }

    /**
     * Installs a package under the box app's name with the given version code, which the one-click
     * screen checks. In these tests 440 is asked and 439 gets the low-version toast.
     */
    private void box(int version) {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.upgadata.up7723";
        p.versionCode = version;
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    private SharedPreferences autoInfo() {
        return app.getSharedPreferences(Constants.AUTO_LOGIN_INFO, Context.MODE_PRIVATE);
    }

    // the newest saved account fills the form; one-click link and back; login -> small accounts
    @Test
    public void accountLoginWithSavedAccount() throws Exception {
        server.addUser("acc09", "pass09", null);
        Util.saveDataToFile(app, "upsdk.db", "[{\"A\":\"acc09\",\"B\":\"pass09\",\"C\":\"g\",\"P\":\"\"},"
                + "{\"A\":\"old09\",\"B\":\"old\",\"C\":\"g\",\"P\":\"\"}]");
        SDKLoginActivity a = start();
        View l = v(a, "login");
        assertEquals("acc09", text(l, "et_account_username"));
        click(l, "tv_account_one_clike");
        click(v(a, ONE), "iv_one_clike_user_login");
        click(v(a, "login"), "btn_account_submit");
        waitFor(() -> fragment(a, SMALL) != null);
        assertEquals("acc09", text(v(a, SMALL), "tv_account_username"));
        // The login is confirmed through the server's session table, not only through the screen.
        assertTrue(server.hasSession("acc09"));
    }

    @Test
    public void registerLogsIn() throws Exception {
        SDKLoginActivity a = start();
        click(v(a, "login"), "tv_account_register");
        View r = v(a, "register");
        type(r, "et_account_username", "reg10");
        type(r, "et_account_password", "pass10");
        click(r, "btn_account_submit");
        waitFor(() -> fragment(a, SMALL) != null);
        // Registration signs in directly, so the new name becomes the SDK's current user.
        assertEquals("reg10", user().username);
        assertTrue(server.hasSession("reg10"));
    }

    // new password by SMS code, then login with it
    @Test
    public void forgetPasswordThenLogin() throws Exception {
        server.addUser("fg11", "oldpw11", "13900000011");
        SDKLoginActivity a = start();
        click(v(a, "login"), "tv_account_forget");
        View f = v(a, "forget_password");
        code(f, "13900000011", true);
        type(f, "et_phone_password", "newpw11");
        click(f, "btn_phone_submit");
        // A successful reset returns to the account login screen, where the new password is then
        // accepted.
        waitFor(() -> fragment(a, "login") != null);
        assertEquals("密码修改成功", toast());
        View l = v(a, "login");
        type(l, "et_account_username", "fg11");
        type(l, "et_account_password", "newpw11");
        click(l, "btn_account_submit");
        waitFor(() -> fragment(a, SMALL) != null);
    }

    // phone login saves mobile/token/86; back goes to account login; a later start logs in by token,
    // and with no saved token login type goes to the login page
    @Test
    public void phoneLoginThenAutoLoginByToken() throws Exception {
        SDKLoginActivity a = start();
        click(v(a, "login"), "tv_account_phone");
        View p = v(a, "phone_login");
        code(p, "13900000012", true);
        click(p, "btn_phone_submit");
        waitFor(() -> fragment(a, SMALL) != null);
        assertEquals("13900000012", autoInfo().getString("mobile", ""));
        assertEquals(user().loginToken, autoInfo().getString("token", ""));
        assertEquals(86, autoInfo().getInt("country_code", 0));
        // p still refers to the phone-login view, so its back link is clicked even while the
        // small-account screen is shown.
        click(p, "tv_phone_back");
        assertNotNull(fragment(a, "login"));

        // Clears the first-install flag and writes a upsdk.db entry for this app with an empty
        // password and the phone in P. Together with the saved token, the next start shows the
        // automatic login for that number.
        app.getSharedPreferences(Constants.CONFIG, 0).edit().putBoolean(Constants.NEWVERSION_ISFIRST_INSTALL, false).commit();
        Util.saveDataToFile(app, "upsdk.db", "[{\"A\":\"m13900000012\",\"B\":\"\",\"C\":\"" + Util.getCurrentApplicationName(app)
                + "\",\"P\":\"13900000012\"}]");
        SDKLoginActivity b = start();
        assertEquals("13900000012", text(v(b, "autologin"), "logining_uname"));
        // Two seconds of virtual time let the automatic login's delay pass before the test waits
        // for the server reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitFor(() -> fragment(b, SMALL) != null);
        assertEquals("m13900000012", user().username);
        // With the saved token cleared, the same upsdk.db entry no longer logs in, and the account
        // login screen shows instead.
        autoInfo().edit().clear().commit();
        SDKLoginActivity c = start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNotNull(fragment(c, "login"));
    }

    // SIM -> one-click screen: number, carrier, box login shown, agreement links, phone link back, login
    @Test
    public void oneClickLogin() throws Exception {
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // A ready SIM with a number, plus the read-phone-state permission, makes the one-click
        // screen the first one shown.
        tm.setSimState(TelephonyManager.SIM_STATE_READY);
        tm.setSimOperator("46000");
        tm.setLine1Number("13900000013");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SDKLoginActivity a = start();
        View o = v(a, ONE);
        // The number is masked down to its first 3 and last 4 digits.
        assertEquals("139****0013", text(o, "tv_one_clike_phone"));
        assertEquals("中国移动提供认证服务", text(o, "tv_one_clike_phone_carrier"));
        waitFor(() -> o.findViewById(id("rel_one_clike_client_login")).getVisibility() == View.VISIBLE);
        TextView t = o.findViewById(id("tv_one_clike_protocol"));
        Spanned s = (Spanned) t.getText();
        String urls = "";
        for (ClickableSpan c : s.getSpans(0, s.length(), ClickableSpan.class)) {
            // Only the two agreement spans are clicked. Each opens an activity, and its url extra
            // is collected in span order.
            if (s.subSequence(s.getSpanStart(c), s.getSpanEnd(c)).toString().matches("《(用户|隐私)协议》")) {
                c.onClick(t);
                urls += started().getStringExtra("url") + " ";
            }
        }
        assertEquals("http://127.0.0.1:18723/sdk/userAgreement http://127.0.0.1:18723/sdk/privacyAgreement ", urls);
        click(o, "iv_one_clike_phone_login");
        click(v(a, "phone_login"), "tv_phone_back");
        assertNotNull(fragment(a, ONE));
        ((CheckBox) o.findViewById(id("cb_one_clike_protocol"))).setChecked(true);
        click(o, "btn_one_clike_login");
        waitFor(() -> fragment(a, SMALL) != null);
        assertEquals("13900000013", user().phone);
        assertEquals(10000, autoInfo().getInt("country_code", 0));
    }

    // box app >= 440 is asked; its broadcast openid logs in
    @Test
    public void boxAppAuthorisedLogin() throws Exception {
        box(440);
        SDKLoginActivity a = start();
        click(v(a, "login"), "tv_account_one_clike");
        click(v(a, ONE), "iv_one_clike_client_login");
        Intent ask = started();
        assertEquals("com.upgadata.up7723.AUTH_LOGIN", ask.getAction());
        assertEquals("com.upgadata.up7723", ask.getPackage());
        // Simulates the box app's answer: a broadcast carrying the openid, sent to an action named
        // after this app's package.
        app.sendBroadcast(new Intent(app.getPackageName() + ".BZ_AUTH_LOGIN").putExtra("openid", "op14"));
        waitFor(() -> fragment(a, SMALL) != null);
        assertEquals(10001, autoInfo().getInt("country_code", 0));
        assertEquals("op14", autoInfo().getString("openid", ""));
        assertTrue(server.hasSession(user().username));
    }

    // after a login, the next start logs in with the saved password; switch account logs out;
    // a screen closed before the auto login starts sends nothing
    @Test
    public void autoLoginAndSwitchAccount() throws Exception {
        server.addUser("auto15", "pw1515", null);
        // A complete login comes first, so the following start has a saved password to log in
        // with.
        login(shell(), "auto15", "pw1515");
        SDKLoginActivity a = start();
        assertEquals("auto15", text(v(a, "autologin"), "logining_uname"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitFor(() -> fragment(a, SMALL) != null);
        assertTrue(server.hasSession("auto15"));
        SDKLoginActivity b = start();
        // Clicked before the automatic login's delay passes; the server session from the earlier
        // login is then ended.
        click(v(b, "autologin"), "switch_account");
        waitFor(() -> fragment(b, "login") != null);
        assertFalse(server.hasSession("auto15"));
        // A screen created and destroyed at once: after its delay no login reaches the server, so
        // the session stays closed.
        Robolectric.buildActivity(SDKLoginActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(server.hasSession("auto15"));
    }

    // privacy once, gid to the listener, upsdk.db, bind prompt; next session: rename, hint, no privacy
    @Test
    public void smallAccounts() throws Exception {
        server.addUser("sm16", "pw1616", null);
        SDKLoginActivity a = login(shell(), "sm16", "pw1616");
        // The privacy dialog appeared on this first choice of a small account.
        assertTrue(ShadowDialog.getLatestDialog() instanceof UserPrivacyDialog);
        // The game is given the small account's gid as the username, not the account name.
        assertEquals(user().gid, got.username);
        assertTrue(Util.loadDataFromFile(app, "upsdk.db").startsWith("[{\"A\":\"sm16\",\"B\":\"pw1616\""));
        assertNotNull(fragment(a, "bangding"));
        click(v(a, "bangding"), "shaoHouBangDingBtn");
        // Choosing to bind later closes the login screen.
        assertTrue(a.isFinishing());

        // With isExit true the new screen opens on the account login form, and submitting it logs
        // in again with the saved account.
        SDKLoginActivity b = Robolectric.buildActivity(SDKLoginActivity.class,
                new Intent().putExtra("isExit", true)).setup().get();
        click(v(b, "login"), "btn_account_submit");
        waitFor(() -> fragment(b, SMALL) != null);
        assertEquals("小号sm16", text(row(b), "tv_small_account_name"));
        assertEquals("选择小号(1/10)", text(v(b, SMALL), "tv_chose_account"));
        // Clicking the name opens the rename dialog, which reuses the add dialog's field and
        // confirm button.
        click(row(b), "tv_small_account_name");
        type(dialog(), "et_small_account_add_name", "新名16");
        click(dialog(), "tv_small_account_add_confirm");
        waitFor(() -> text(row(b), "tv_small_account_name").equals("新名16"));
        click(v(b, SMALL), "iv_account_problem");
        View hint = dialog();
        waitFor(() -> text(hint, "tv_small_account_hint_content").length() > 0);
        click(row(b), "rel_item_small_account");
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // Privacy was accepted in the first session, so this time the service starts without the
        // dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof UserPrivacyDialog);
    }

    // bind prompt -> phone + code binds (wrong code refused) and closes
    @Test
    public void bindPhone() throws Exception {
        server.addUser("bd17", "pw1717", null);
        SDKLoginActivity a = login(shell(), "bd17", "pw1717");
        click(v(a, "bangding"), "liJiBangDingBtn");
        View b = v(a, "bangding_phone");
        // A wrong code is tried first and the screen stays open; the issued code then binds the
        // phone.
        code(b, "13900000017", false);
        click(b, "btn_phone_submit");
        awaitToast("验证码错误");
        type(b, "et_phone_code", server.smsCode("13900000017"));
        click(b, "btn_phone_submit");
        waitFor(a::isFinishing);
        assertEquals("绑定成功", toast());
        assertEquals("13900000017", user().phone);
    }

    // empty fields, wrong password, duplicate username, list load refused, empty nickname (nothing added),
    // sign-in refused then retried
    @Test
    public void accountErrors() throws Exception {
        server.addUser("err1", "pw1234", null);
        SDKLoginActivity a = start();
        View l = v(a, "login");
        // Empty fields are refused on the device with an immediate toast, before any server
        // request.
        click(l, "btn_account_submit");
        assertEquals("请输入账号", toast());
        type(l, "et_account_username", "err1");
        click(l, "btn_account_submit");
        assertEquals("请输入密码", toast());
        type(l, "et_account_password", "wrong1");
        click(l, "btn_account_submit");
        awaitToast("用户名或密码错误");
        // The server's refusal also reaches the game listener, with the same text.
        assertEquals("用户名或密码错误", err);
        click(l, "tv_account_register");
        View r = v(a, "register");
        click(r, "btn_account_submit");
        assertEquals("请输入账号", toast());
        type(r, "et_account_username", "err1");
        type(r, "et_account_password", "pw5678");
        click(r, "btn_account_submit");
        awaitToast("用户名已存在");
        click(r, "tv_account_back");
        type(l, "et_account_password", "pw1234");
        // The small-account list request fails once; the screen still opens and adding accounts
        // still works.
        server.failNext("getTrumpetTl");
        click(l, "btn_account_submit");
        waitFor(() -> fragment(a, SMALL) != null);
        click(v(a, SMALL), "iv_new_small_account");
        Dialog add = ShadowDialog.getLatestDialog();
        click(dialog(), "tv_small_account_add_confirm");
        awaitToast("昵称不能为空");
        // An empty nickname is refused on the device, and the dialog stays open for another try.
        assertTrue(add.isShowing());
        // the refused name leaves nothing behind: two named adds list exactly those two
        type(dialog(), "et_small_account_add_name", "甲号");
        click(dialog(), "tv_small_account_add_confirm");
        waitFor(() -> !add.isShowing());
        click(v(a, SMALL), "iv_new_small_account");
        type(dialog(), "et_small_account_add_name", "乙号");
        click(dialog(), "tv_small_account_add_confirm");
        SmallAccountFragment f = (SmallAccountFragment) fragment(a, SMALL);
        // Waits until the second add is the last entry; the list then holds exactly the two named
        // accounts, in the order they were added.
        waitFor(() -> f.mData.size() > 0 && "乙号".equals(f.mData.get(f.mData.size() - 1).getNickname()));
        assertEquals("甲号", f.mData.get(0).getNickname());
        assertEquals(2, f.mData.size());
        // The header shows the account count over 10.
        assertEquals("选择小号(2/10)", text(v(a, SMALL), "tv_chose_account"));
        server.failNext("postMemberGa");
        // Reset so the wait below sees the new toast, not an older one with the same text.
        ShadowToast.reset();
        click(row(a), "rel_item_small_account");
        awaitToast("服务器繁忙");
        click(row(a), "rel_item_small_account");
        // The retry succeeds and reaches the privacy step of a first choice.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UserPrivacyDialog);
    }

    // wrong SMS code on phone login; unbound phone on forget; one-click unticked / without SIM; box app missing / old
    @Test
    public void codeAndOneClickErrors() throws Exception {
        SDKLoginActivity a = start();
        click(v(a, "login"), "tv_account_phone");
        View p = v(a, "phone_login");
        code(p, "13900000020", false);
        click(p, "btn_phone_submit");
        awaitToast("验证码错误");
        assertEquals("验证码错误", err);
        click(p, "tv_phone_back");
        click(v(a, "login"), "tv_account_forget");
        View f = v(a, "forget_password");
        type(f, "et_phone_mobile", "13900000021");
        click(f, "btn_phone_get_code");
        awaitToast("该手机号未绑定账号");
        click(f, "tv_phone_back");
        click(v(a, "login"), "tv_account_one_clike");
        View o = v(a, ONE);
        click(o, "btn_one_clike_login");
        assertEquals("请阅读“协议”后勾选同意再登录", toast());
        ((CheckBox) o.findViewById(id("cb_one_clike_protocol"))).setChecked(true);
        click(o, "btn_one_clike_login");
        // Ticked, but with no SIM (resetSdk removes it), the one-click login fails with a toast.
        assertEquals("一键登录失败，请使用其他方式登录", toast());
        click(o, "iv_one_clike_client_login");
        // With no box app installed, the click opens a web page instead.
        assertEquals("http://www.7723.com", started().getDataString());
        box(439);
        click(o, "iv_one_clike_client_login");
        assertEquals("当前盒子版本较低,暂不支持授权登录", toast());
        // The outdated box app is not asked: no activity is started.
        assertNull(started());
        // None of the failed attempts reached the small-account screen.
        assertNull(fragment(a, SMALL));
    }
}
