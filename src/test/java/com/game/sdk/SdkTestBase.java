/*
 * Base for Robolectric tests of the SDK. Before each test it starts the local SdkServer on a fixed
 * port, resets the SDK's static fields to known defaults and removes the SIM card. Tests then
 * drive screens with helpers that type, click and idle the main looper. waitFor polls because
 * server replies come on OkHttp threads and reach the UI only when the main looper runs. login
 * chains next, fragment, type, click and runStartedServices into a full sign-in, and js calls the
 * shell page's bridge.
 */
package com.game.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.alipay.sdk.app.PayTask;
import com.game.sdk.domain.DeviceMsg;
import com.game.sdk.domain.UserInfo;
import com.game.sdk.ui.SDKLoginActivity;
import com.game.sdk.ui.UserPrivacyDialog;
import com.game.sdk.util.UserManager;
import com.lanrobex.myapplication.SDKActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;

import sdkserver.SdkServer;

/** Starts the stand-in server, resets the SDK's static state, and drives the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static SdkServer server;
    protected Application app;

    @Before
    public void resetSdk() throws Exception {
        server = SdkServer.start(18723);
        app = RuntimeEnvironment.getApplication();
        // Robolectric keeps static fields from one test to the next
        TTWAppService.dm = new DeviceMsg();
        TTWAppService.isContinuePay = "1";
        TTWAppService.isHasPsd = "0";
        TTWAppService.voucherCode = null;
        TTWAppService.voucherMoney = 0;
        TTWAppService.channels.clear();
        // Replaces the cached user with an empty UserInfo so no login carries over from the
        // previous test.
        UserManager.getInstance(app).setUserInfo(new UserInfo());
        SDKLoginActivity.fragmentTag = 0;
        SDKLoginActivity.smallAccountTag = 0;
        PayTask.setPaid(false);
        // a phone without a SIM card unless a test puts one in
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // Clears the private static fields instance and floatView by reflection, so the next
        // TTWSDKManager use builds them anew. If either field is renamed, every test fails here
        // with NoSuchFieldException.
        for (String name : new String[]{"instance", "floatView"}) {
            Field f = TTWSDKManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Runs every task already queued on the main looper, including replies posted from network
     * threads.
     */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (server replies arrive on OkHttp threads). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 250 rounds with a 20 ms sleep, about 5 s plus idling time, before the test
        // fails. The condition is checked after each idle, so a reply already delivered passes on
        // the first round.
        for (int i = 0; i < 250; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    protected int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected Fragment fragment(FragmentActivity a, String tag) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that is detached or hidden counts as absent. Waiting for a non-null result
        // therefore waits for the screen actually shown.
        return f != null && f.isAdded() && !f.isHidden() ? f : null;
    }

    protected View view(FragmentActivity a, String tag, String id) {
        // Throws NullPointerException when the tagged fragment is not shown. An unknown id name
        // gives 0, and so a null view.
        return fragment(a, tag).getView().findViewById(id(id));
    }

    protected void type(View root, String id, String text) {
        ((EditText) root.findViewById(id(id))).setText(text);
    }

    protected void click(View root, String id) {
        root.findViewById(id(id)).performClick();
        // Idles after the click so tasks it posted to the main looper have run before the test
        // checks anything.
        idle();
    }

    /** Launches the game shell and lets its 1.5 s login delay pass. */
    protected SDKActivity startShell() {
        SDKActivity shell = Robolectric.buildActivity(SDKActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        return shell;
    }

    /** Opens the activity that the given one started last. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        // Reading the intent removes it from the queue, so each started activity can be opened
        // only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs TTWAppService for each startService call, as the system would. */
    protected void runStartedServices() {
        Intent intent;
        // Drains every queued startService intent, giving each one a fresh service instance.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(TTWAppService.class, intent).create().startCommand(0, 1);
        }
    }

    /** From the shell's login screen: account login, a new small account, enter the game. */
    protected SDKLoginActivity login(SDKActivity shell, String user, String password) throws Exception {
        final SDKLoginActivity a = next(shell, SDKLoginActivity.class);
        View login = fragment(a, "login").getView();
        type(login, "et_account_username", user);
        type(login, "et_account_password", password);
        click(login, "btn_account_submit");
        waitFor(() -> fragment(a, "samll_acconut_login") != null);
        final RecyclerView list = (RecyclerView) view(a, "samll_acconut_login", "id_stickynavlayout_innerscrollview");
        waitFor(() -> list.getAdapter() != null);
        click(fragment(a, "samll_acconut_login").getView(), "tv_new_small_account");
        View add = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        type(add, "et_small_account_add_name", "小号" + user);
        click(add, "tv_small_account_add_confirm");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Measuring and laying out the list at 600 by 600 px creates its row views; without this,
        // getChildAt(0) would be null.
        list.measure(0, 0);
        list.layout(0, 0, 600, 600);
        list.getChildAt(0).findViewById(id("rel_item_small_account")).performClick();
        // Choosing a small account either starts the SDK service at once or first shows the
        // privacy dialog. That dialog must be continued before the service starts.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null
                || ShadowDialog.getLatestDialog() instanceof UserPrivacyDialog);
        if (shadowOf(app).peekNextStartedService() == null) {
            click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "btn_user_privacy_continue");
        }
        runStartedServices();
        return a;
    }

    /** Calls the game page's JS interface "android" of the shell. */
    protected void js(SDKActivity shell, String method, Object... args) throws Exception {
        Object bridge = shadowOf((WebView) shell.findViewById(com.jjsg.bazhang.R.id.root_web_view))
                .getJavascriptInterface("android");
        // Every public method with this name is invoked, overloads included, so args must fit each
        // of them.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        idle();
    }
}
