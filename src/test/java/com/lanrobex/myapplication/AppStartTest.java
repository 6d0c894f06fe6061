/*
 * Starts the shell on a new install with no SIM card and checks the fullscreen window, the
 * background image and the page's "android" JavaScript bridge. It then checks that the login
 * screen opens on the account login fragment with the device id saved. Finally it walks that
 * fragment's visible views and prints their texts and input hints as a plain-text picture of the
 * first screen.
 */
package com.lanrobex.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.game.sdk.SdkTestBase;
import com.game.sdk.ui.SDKLoginActivity;
import com.game.sdk.util.UserManager;
import com.jjsg.bazhang.R;

import org.junit.Test;

/** The app's start (README): launches the shell and prints the SDK screen that opens. */
public class AppStartTest extends SdkTestBase {

    @Test
    public void newInstallWithoutSimOpensAccountLogin() throws Exception {
        // the base gives the phone no SIM card; the first start reads the device id
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev0001");
        SDKActivity shell = startShell();
        assertTrue((shell.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        ImageView bg = shell.findViewById(R.id.gameBg);
        assertEquals(R.mipmap.h_bg, shadowOf(bg.getDrawable()).getCreatedFromResId());
        assertNotNull(shadowOf((WebView) shell.findViewById(R.id.root_web_view)).getJavascriptInterface("android"));

        SDKLoginActivity login = next(shell, SDKLoginActivity.class);
        assertNotNull(fragment(login, "login"));
        assertEquals("dev0001", UserManager.getInstance(app).getUserInfo().imeil);
        StringBuilder screen = new StringBuilder("Screen: " + login.getClass().getSimpleName() + " / "
                + fragment(login, "login").getClass().getSimpleName() + "\n");
        texts(fragment(login, "login").getView(), screen);
        System.out.println(screen);
    }

    /**
     * Depth-first over visible views: an EditText prints its hint, a TextView with text prints
     * that text, and only other ViewGroups are descended. A hidden view drops its whole subtree,
     * and an empty TextView prints nothing.
     */
    private void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof EditText) {
            out.append("  [input] ").append(((EditText) v).getHint()).append('\n');
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("  ").append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
