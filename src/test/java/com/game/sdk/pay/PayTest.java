/*
 * Drives the charge screen end to end under Robolectric: each test registers a user on the local
 * server, starts the game shell, logs in and fires the page's pay call, then builds ChargeActivity
 * from the intent the shell started. The shell, its controller and the charge activity are kept in
 * fields, so open must run before pay, and row, text and tap always act on the newest charge
 * screen. Channel rows are indexed 0 to 4 in the order Alipay, WeChat, coins, now-pay and web pay.
 * Results are read back from toasts, dialogs, started intents and the server's coin balances.
 */
package com.game.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.game.sdk.SdkTestBase;
import com.game.sdk.TTWAppService;
import com.game.sdk.floatwindow.FloatWebActivity;
import com.game.sdk.floatwindow.RealNameWebActivity;
import com.game.sdk.ui.ChargeActivity;
import com.game.sdk.ui.GameVoucherActivity;
import com.game.sdk.ui.TixingDialog;
import com.lanrobex.myapplication.SDKActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends SdkTestBase {
    /**
     * Base URL the screens are expected to load; it has to match the host and port that ShellTest
     * finds in Constants.H5_DOMAIN.
     */
    private static final String SERVER = "http://127.0.0.1:18723";
    private SDKActivity shell;
    private ActivityController<ChargeActivity> c;
    private ChargeActivity charge;

    /**
     * Every user gets the password "pw", which open then passes to login.
     */
    private void user(String user) throws Exception {
        server.addUser(user, "pw", null);
    }

    /**
     * Waits for TTWAppService.channels to hold five entries before paying, since the tests read
     * five channel rows by index.
     */
    private void open(String user, String money, int channel) throws Exception {
        shell = startShell();
        login(shell, user, "pw");
        waitFor(() -> TTWAppService.channels.size() == 5);
        pay(money, channel);
    }

    /**
     * ttb is set to -1 first so the wait below only passes once the new screen has loaded a fresh
     * value. The money is the third js argument, e.g. "6" is later shown in sumMoneyTxt as 6. A
     * negative channel leaves every row unselected.
     */
    private void pay(String money, int channel) throws Exception {
        TTWAppService.ttb = -1;
        js(shell, "pay", "60元宝", "s1", money, "r1", "n1", "cp", "o1");
        // getNextStartedActivity takes the intent the shell's pay call started, and setup runs
        // create, start and resume on it.
        c = Robolectric.buildActivity(ChargeActivity.class, shadowOf(shell).getNextStartedActivity()).setup();
        charge = c.get();
        waitFor(() -> TTWAppService.ttb >= 0);
        if (channel >= 0) {
            row(channel).performClick();
        }
    }

    /**
     * The RecyclerView lays out no children until it is measured, so a fixed 2000x200 size is
     * forced before child n is read.
     */
    private View row(int n) {
        RecyclerView rv = charge.findViewById(id("recyclerView"));
        rv.measure(MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        rv.layout(0, 0, 2000, 200);
        return rv.getChildAt(n);
    }

    private String text(String id) {
        return ((TextView) charge.findViewById(id(id))).getText().toString();
    }

    private void tap(String id) {
        click(charge.getWindow().getDecorView(), id);
    }

    /**
     * Clears earlier toasts so the wait cannot match a stale message; the prefix match lets
     * callers ignore trailing details such as the amount.
     */
    private void payAndWait(String toastStart) throws Exception {
        ShadowToast.reset();
        tap("payBtn");
        waitToast(toastStart);
    }

    private void waitToast(String start) throws Exception {
        waitFor(() -> toast() != null && toast().startsWith(start));
    }

    /**
     * Coin payment asks for a password in a QibiPayDialog: the helper waits until it shows, types
     * the password and confirms, and leaves the caller to wait for the resulting toast.
     */
    private void coinPassword(String pwd) throws Exception {
        ShadowToast.reset();
        tap("payBtn");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof QibiPayDialog && ShadowDialog.getLatestDialog().isShowing());
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        type(d, "et_qibi_pay_pwd", pwd);
        click(d, "btn_qibi_pay_confirm");
    }

    /**
     * Registers the com.tencent.mm package with the shadow package manager so the screen's check
     * for the WeChat client passes.
     */
    private void installWeChat() {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    private WebView h5Dialog() throws Exception {
        tap("payBtn");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof H5PayDialog);
        WebView wv = ShadowDialog.getLatestDialog().findViewById(id("wv_h5pay_dialog"));
        assertEquals("weixin://wxpay/bizpayurl?pr=" + TTWAppService.orderid, shadowOf(wv).getLastLoadedUrl());
        return wv;
    }

    @Test
    public void payScreenShowsOrderAndBackCancels() throws Exception {
        // screen fields, channel rows, no network / no (or deselected) channel refused, back button and back key cancel
        user("pay18");
        // Two vouchers and 120 coins feed the header fields; channel -1 opens the screen without
        // selecting a row.
        server.setCoins("pay18", 120);
        server.addVoucher("pay18", "a18", 5);
        server.addVoucher("pay18", "b18", 6);
        open("pay18", "6", -1);
        assertEquals("pay18", text("userNameTxt"));
        assertEquals("120奇币", text("remainderTxt"));
        assertEquals("60元宝", text("commodityTxt"));
        // The voucher count arrives after the other fields, so it is polled instead of asserted at
        // once.
        waitFor(() -> "2张可用".equals(text("gameVoucherTxt")));
        assertEquals("6", text("sumMoneyTxt"));
        String[] names = {"支付宝", "微信", "奇币", "现在支付", "网页支付"};
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], ((TextView) row(i).findViewById(id("payItemTxt"))).getText().toString());
        }
        // With no active network, pay is refused with the connection error; the saved NetworkInfo
        // is then put back so the next tap reaches the channel check.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        payAndWait("网络连接错误，请检查当前网络状态！");
        shadowOf(cm).setActiveNetworkInfo(net);
        payAndWait("请选择要支付的方式！");
        // Selecting coins shows the coin total beside the money: 6 yuan shows as 60 coins, ten
        // coins per yuan.
        row(2).performClick();
        assertEquals(View.VISIBLE, charge.findViewById(id("sumMoneyQibi")).getVisibility());
        assertEquals(" (60奇币)", text("sumMoneyQibi"));
        // A second click on the same row deselects it, so pay is refused again.
        row(2).performClick();
        payAndWait("请选择要支付的方式！");
        tap("payBackBtn");
        assertTrue(toast().startsWith("充值失败：code:2") && toast().endsWith("预充值的金额：6"));
        assertTrue(charge.isFinishing());
        // A second screen for 30, closed with the back key, reports the same code with amount 30.
        pay("30", -1);
        charge.onBackPressed();
        idle();
        assertTrue(toast().startsWith("充值失败：code:2") && toast().endsWith("预充值的金额：30"));
    }

    @Test
    public void realNameRequiredOpensRealNamePage() throws Exception {
        // is_auth 1 stops the payment at TixingDialog; once verified the payment goes ahead
        user("pay19");
        // With real-name required, the pay tap stops at a TixingDialog.
        server.setRealNameRequired("pay19", true);
        open("pay19", "6", 0);
        tap("payBtn");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TixingDialog);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "btn_real_name");
        // The dialog's button starts RealNameWebActivity with this user's realname URL, flag "2"
        // and is_skip "0". It also closes the dialog, leaving the charge screen open with pay
        // still enabled.
        Intent i = shadowOf(charge).getNextStartedActivity();
        assertEquals(RealNameWebActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(SERVER + "/sdk/realname?username=pay19", i.getStringExtra("url"));
        assertEquals("2", i.getStringExtra("flag"));
        assertEquals("0", i.getStringExtra("is_skip"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(charge.isFinishing());
        assertTrue(charge.findViewById(id("payBtn")).isEnabled());
        WebView wv = Robolectric.buildActivity(RealNameWebActivity.class, i).setup().get().findViewById(id("wv_float_web"));
        assertEquals(i.getStringExtra("url"), shadowOf(wv).getLastLoadedUrl());
        // Once the requirement is lifted, the same tap goes on to Alipay, which reports the 6001
        // cancel.
        server.setRealNameRequired("pay19", false);
        payAndWait("充值失败：code:6001");
    }

    @Test
    public void h5PayOpensPayPage() throws Exception {
        user("pay20");
        // Web pay (row 4) finishes the charge screen and hands payment to FloatWebActivity with an
        // h5pay URL carrying the order id.
        open("pay20", "6", 4);
        tap("payBtn");
        waitFor(() -> charge.isFinishing());
        Intent i = shadowOf(charge).getNextStartedActivity();
        assertEquals(FloatWebActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getStringExtra("url").startsWith(SERVER + "/sdk/h5pay?orderid="));
        WebView wv = Robolectric.buildActivity(FloatWebActivity.class, i).setup().get().findViewById(id("wv_float_web"));
        assertEquals(i.getStringExtra("url"), shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void weChatNeedsClientThenOpensWeixinLink() throws Exception {
        user("pay21");
        open("pay21", "6", 1);
        // Without the WeChat package the tap only shows a toast; after installWeChat the same
        // screen opens the dialog.
        payAndWait("您未安装微信客户端");
        installWeChat();
        WebView wv = h5Dialog();
        String url = shadowOf(wv).getLastLoadedUrl();
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url));
        Intent i = shadowOf(charge).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(url, i.getDataString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aliPayReportsCancelAndSuccess() throws Exception {
        user("pay22");
        open("pay22", "6", 0);
        // PayTask reports a cancel until setPaid(true) is called; the cancel toast carries code
        // 6001 and the amount, and the screen finishes.
        payAndWait("充值失败：code:6001");
        assertTrue(toast().endsWith("预充值的金额：6"));
        assertTrue(charge.isFinishing());
        PayTask.setPaid(true);
        pay("30", 0);
        payAndWait("充值金额数：30\n温馨提示：充值成功");
        assertTrue(charge.isFinishing());
    }

    @Test
    public void coinsCheckBalanceAndPassword() throws Exception {
        // too few coins, then a wrong and a right coin password
        user("pay23");
        server.setCoins("pay23", 50);
        server.setCoinPassword("pay23", "888");
        open("pay23", "6", 2);
        // 50 coins cannot cover 6 yuan (60 coins), so pay is refused before any password is asked.
        payAndWait("貌似奇币不够！快去充值吧，骚年!");
        server.setCoins("pay23", 100);
        // Pause and resume make the screen reload; the wait needs both the new balance and
        // isHasPsd "1" before paying.
        c.pause().resume();
        waitFor(() -> "100奇币".equals(text("remainderTxt")) && "1".equals(TTWAppService.isHasPsd));
        coinPassword("111");
        waitToast("支付密码错误");
        // A wrong password leaves the balance untouched at 100.
        assertEquals(100, server.coins("pay23"));
        coinPassword("888");
        waitToast("充值金额数：6");
        // The right password deducts 60 coins: 100 - 60 = 40.
        assertEquals(40, server.coins("pay23"));
        assertTrue(charge.isFinishing());
    }

    @Test
    public void nowPayNeedsWeChatThenOpensWeixinLink() throws Exception {
        // the pay page's dialog closes on a certificate error, a load error, and a link no app opens
        user("pay24");
        open("pay24", "6", 3);
        payAndWait("您未安装微信客户端");
        installWeChat();
        WebView wv = h5Dialog();
        // Each of three failures closes the dialog: a certificate error here, a load error next,
        // and a link no activity handles last; pay is reopened on row 3 before each one.
        shadowOf(wv).getWebViewClient().onReceivedSslError(wv, new SslErrorHandler(), null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        pay("6", 3);
        wv = h5Dialog();
        shadowOf(wv).getWebViewClient().onReceivedError(wv, WebViewClient.ERROR_CONNECT, "", shadowOf(wv).getLastLoadedUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        pay("6", 3);
        wv = h5Dialog();
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, so the
        // link handler takes its failure path and shows the toast checked below.
        shadowOf(app).checkActivities(true);
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, shadowOf(wv).getLastLoadedUrl()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("无法打开支付应用", toast());
    }

    @Test
    public void vouchersLowerTotalOrPayAll() throws Exception {
        // a 10 voucher on 30 lets 200 coins pay the rest; a 30 voucher pays all without Alipay
        user("pay25");
        // On a 30 yuan order only two vouchers are listed as usable, v10 first, so v50 is not
        // offered.
        server.setCoins("pay25", 200);
        server.addVoucher("pay25", "v10", 10);
        server.addVoucher("pay25", "v30", 30);
        server.addVoucher("pay25", "v50", 50);
        open("pay25", "30", 2);
        chooseVoucher(2, 0);
        assertEquals("v10", TTWAppService.voucherCode);
        assertEquals("-10 元", text("gameVoucherTxt"));
        // 30 - 10 = 20 yuan, shown as 200 coins, which spends the whole balance; the toast still
        // reports the order's 30.
        assertEquals("20", text("sumMoneyTxt"));
        assertEquals(" (200奇币)", text("sumMoneyQibi"));
        payAndWait("充值金额数：30");
        assertEquals(0, server.coins("pay25"));
        // With v10 used, v30 is the only usable voucher left; it brings the total to 0, and the
        // success toast shows amount 0.
        pay("30", 0);
        chooseVoucher(1, 0);
        assertEquals("0", text("sumMoneyTxt"));
        payAndWait("充值金额数：0");
        assertTrue(charge.isFinishing());
    }

    /**
     * Tapping the voucher field starts GameVoucherActivity; money 30 is asserted here, so only 30
     * yuan orders can use this helper. The list is the first child of the content view and is
     * usable once its adapter is set. Clicking item pick finishes the picker, and pause/resume
     * lets the charge screen show the choice as a negative amount.
     */
    private void chooseVoucher(int usable, int pick) throws Exception {
        tap("gameVoucherTxt");
        Intent i = shadowOf(charge).getNextStartedActivity();
        assertEquals(30, i.getIntExtra("money", 0));
        GameVoucherActivity v = Robolectric.buildActivity(GameVoucherActivity.class, i).setup().get();
        ListView list = (ListView) ((ViewGroup) v.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(usable, list.getAdapter().getCount());
        list.performItemClick(null, pick, 0);
        assertTrue(v.isFinishing());
        c.pause().resume();
        waitFor(() -> text("gameVoucherTxt").startsWith("-"));
    }

    @Test
    public void rechargeThenPaymentReplays() throws Exception {
        user("pay26");
        open("pay26", "6", 2);
        // recharge sets the balance to 100; the pending 6 yuan coin payment then goes ahead on its
        // own, leaving 40, and isContinuePay moves from "2" to "1".
        recharge("pay26");
        waitToast("充值金额数：6");
        assertEquals(40, server.coins("pay26"));
        assertEquals("1", TTWAppService.isContinuePay);
    }

    /**
     * Tapping the balance opens FloatWebActivity on the recharge page. Calling rechargeSuccess
     * through its "android" JS interface sets isContinuePay to "2" and finishes the page, and
     * pause/resume on the charge screen then lets the payment continue.
     */
    private void recharge(String user) {
        tap("remainderTxt");
        Intent i = shadowOf(charge).getNextStartedActivity();
        FloatWebActivity web = Robolectric.buildActivity(FloatWebActivity.class, i).setup().get();
        WebView wv = web.findViewById(id("wv_float_web"));
        assertEquals(SERVER + "/sdk/recharge", shadowOf(wv).getLastLoadedUrl());
        server.setCoins(user, 100);
        ((FloatWebActivity.JsInterface) shadowOf(wv).getJavascriptInterface("android")).rechargeSuccess();
        assertEquals("2", TTWAppService.isContinuePay);
        assertTrue(web.isFinishing());
        c.pause().resume();
    }
}
