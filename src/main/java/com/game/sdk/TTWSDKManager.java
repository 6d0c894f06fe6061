/*
 * Fronts the SDK for the game. getInstance loads ids and a masked SIM number into TTWAppService.
 * showLogin and showPay pass listeners to the login and charge activities through static fields,
 * then start those activities. After login, a floating "switch account" button can sit on the
 * activity's decor view. Dialogs and the float use the held activity, which is the last one passed
 * to getInstance or showLogin. Switching account calls the server logout and clears the user
 * whatever the reply. It then sets isExit for the next showLogin and notifies the listener stored
 * by logout().
 */
package com.game.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.game.sdk.domain.GameUserResult;
import com.game.sdk.domain.OnLoginListener;
import com.game.sdk.domain.OnLogoutListener;
import com.game.sdk.domain.OnPaymentListener;
import com.game.sdk.domain.UserInfo;
import com.game.sdk.pay.PayDialogView;
import com.game.sdk.ui.ChargeActivity;
import com.game.sdk.ui.SDKLoginActivity;
import com.game.sdk.util.DensityUtil;
import com.game.sdk.util.UserManager;
import com.game.sdk.util.Util;
import com.game.sdk.util.okhttputils.OkhttpRequestUtil;
import com.game.sdk.util.okhttputils.ServiceInterface;
import com.game.sdk.util.okhttputils.TCallback;
import com.umeng.analytics.MobclickAgent;
import com.xuanwu.jiyansdk.AuthHelper;

import java.util.HashMap;
import java.util.Map;

/** The game's entry to the SDK: login, pay, exit, and the switch-account float button. */
public class TTWSDKManager {
    /**
     * Single shared manager, created on the first getInstance call.
     */
    private static TTWSDKManager instance;
    /**
     * The field is static so the static onDestroy can remove the float. At most one float exists,
     * because showFloat returns early while this is set.
     */
    private static View floatView;
    private Activity activity;
    private OnLogoutListener logoutListener;
    /**
     * Set by a finished account switch. The next showLogin copies it into the "isExit" extra and
     * resets it, so it is used only once.
     */
    private boolean isExit;

    public interface OnLoginFloatShowListener {
        void loginSuccessFloatEvent(boolean show);
    }

    public static TTWSDKManager getInstance(Context context) {
        if (instance == null) {
            instance = new TTWSDKManager();
        }
        // Only an Activity replaces the held one; an application context keeps the previous
        // activity.
        if (context instanceof Activity) {
            instance.activity = (Activity) context;
        }
        Util.getGameAndAppId(context);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only a SIM in SIM_STATE_READY counts. A missing TelephonyManager also counts as no SIM.
        TTWAppService.hasSimCard = tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
        String phone = "";
        try {
            // Without phone permission getLine1Number throws SecurityException, and phone stays
            // empty.
            if (TTWAppService.hasSimCard && tm.getLine1Number() != null) {
                // Removes every non-digit character, so a country code stays on as leading digits.
                phone = tm.getLine1Number().replaceAll("\\D", "");
            }
        } catch (SecurityException e) {
        }
        // +86 138 1234 5678 -> 138****5678
        if (phone.length() >= 11) {
            // Trace for 13 digits 8613812345678: substring(2,5) is "138" and substring(9) is
            // "5678". A number under 11 digits, such as 10086, is kept unmasked.
            phone = phone.substring(phone.length() - 11, phone.length() - 8) + "****" + phone.substring(phone.length() - 4);
        }
        TTWAppService.currentPhone = phone;
        // Runs on every getInstance call, not only the first.
        AuthHelper.init(context);
        return instance;
    }

    public void showLogin(Activity activity, final boolean showFloat, OnLoginListener listener) {
        this.activity = activity;
        SDKLoginActivity.onLoginListener = listener;
        // Replaced on each showLogin, so the latest showFloat choice wins. A false show or a false
        // showFloat removes any float that is present.
        SDKLoginActivity.onLoginFloatShowListener = new OnLoginFloatShowListener() {
            @Override
            public void loginSuccessFloatEvent(boolean show) {
                if (show && showFloat) {
                    showFloat();
                } else {
                    removeFloat();
                }
            }
        };
        Intent intent = new Intent(activity, SDKLoginActivity.class);
        intent.putExtra("isExit", isExit);
        isExit = false;
        activity.startActivity(intent);
    }

    public void showPay(Activity activity, String roleid, String roleName, String serverid, String serverName,
                        String attach, String productname, String productdesc, String money,
                        OnPaymentListener listener) {
        int amount = 0;
        try {
            // The cast truncates fractions toward zero, so "6.99" becomes 6. A null or unparsable
            // money value throws, is caught, and gives 0.
            amount = (int) Double.parseDouble(money);
        } catch (Exception e) {
        }
        Bundle bundle = new Bundle();
        bundle.putString("roleid", roleid);
        bundle.putString("roleName", roleName);
        bundle.putString("serverid", serverid);
        bundle.putString("serverName", serverName);
        bundle.putString("attach", attach);
        bundle.putString("productname", productname);
        bundle.putString("productdesc", productdesc);
        bundle.putInt("money", amount);
        bundle.putInt("usable_num", 0);
        // a new order starts without a voucher
        TTWAppService.voucherCode = "";
        TTWAppService.voucherMoney = 0;
        // The charge activity and the pay dialog both report to this same listener.
        ChargeActivity.paymentListener = listener;
        PayDialogView.paymentListener = listener;
        Intent intent = new Intent(activity, ChargeActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    public void logout(OnLogoutListener listener) {
        // Only stores the listener; loggedOut calls it after a float-triggered account switch.
        logoutListener = listener;
    }

    public void onKeyDownEvent(final OnLogoutListener listener) {
        // Uses the held activity, so getInstance with an Activity or showLogin must have run
        // first. The listener fires only on the positive button.
        new AlertDialog.Builder(activity).setTitle("温馨提示").setMessage("确定要退出游戏吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.logoutEvent();
                    }
                }).setNegativeButton("取消", null).show();
    }

    public static void onPause(Activity activity) {
        // Forwards pause and resume to the analytics agent.
        MobclickAgent.onPause(activity);
    }

    public static void onResume(Activity activity) {
        MobclickAgent.onResume(activity);
    }

    public static void onDestroy(Activity activity) {
        // Removes the float before stopping TTWAppService. removeFloat is static, so no instance
        // is needed here.
        removeFloat();
        activity.stopService(new Intent(activity, TTWAppService.class));
    }

    private void showFloat() {
        // No second float while one exists, and none without an activity to attach it to.
        if (floatView != null || activity == null) {
            return;
        }
        TextView button = new TextView(activity);
        button.setText("切换账号");
        button.setTextColor(Color.WHITE);
        // Black at alpha 0xAA (170 of 255, about 67% opaque).
        button.setBackgroundColor(0xAA000000);
        int pad = DensityUtil.dip2px(activity, 8);
        button.setPadding(pad, pad, pad, pad);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(activity).setTitle("温馨提示").setMessage("确定要切换账号吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switchAccount();
                            }
                        }).setNegativeButton("取消", null).show();
            }
        });
        // Stored before it is added so removeFloat can find it. The button sits at the start edge,
        // vertically centred, over the game's content.
        floatView = button;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(button, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
    }

    private static void removeFloat() {
        // A float whose parent is already gone is simply forgotten.
        if (floatView != null && floatView.getParent() != null) {
            ((ViewGroup) floatView.getParent()).removeView(floatView);
        }
        floatView = null;
    }

    /** Ends the session on the server and here, then lets the game log in again (full login screen). */
    private void switchAccount() {
        final UserInfo u = UserManager.getInstance(activity).getUserInfo();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", u.username);
        params.put("device", u.device);
        params.put("imeil", u.imeil);
        params.put("gameid", TTWAppService.gameid);
        params.put("agent", TTWAppService.agentid);
        // Both outcomes go to loggedOut, so the local session ends even when the server call
        // fails.
        OkhttpRequestUtil.get(activity, ServiceInterface.getGameUserLogout, params,
                new TCallback<GameUserResult>(activity, GameUserResult.class) {
                    @Override
                    public void onSuccess(GameUserResult result, int code) {
                        loggedOut(u);
                    }

                    @Override
                    public void onFaild(int code, String msg) {
                        loggedOut(u);
                    }
                });
    }

    private void loggedOut(UserInfo u) {
        // Clears the token and username on the UserInfo that was read before the request.
        u.loginToken = null;
        u.username = null;
        TTWAppService.isLoginSuccess = false;
        removeFloat();
        // The next showLogin then opens the login screen with "isExit" set to true.
        isExit = true;
        if (logoutListener != null) {
            logoutListener.logoutEvent();
        }
    }
}
