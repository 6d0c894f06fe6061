/*
 * Hosts the payment view PayDialogView full screen and holds two static values shared with the pay
 * classes. On creation it resets usable_num, hands the intent extras to the view and asks the
 * voucher endpoint which vouchers fit the order amount. A successful reply stores their count and
 * hands the view its bundle again. The back key is routed to the view's own back button.
 */
package com.game.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.game.sdk.TTWAppService;
import com.game.sdk.domain.GameVoucher;
import com.game.sdk.domain.OnPaymentListener;
import com.game.sdk.domain.UserInfo;
import com.game.sdk.pay.PayDialogView;
import com.game.sdk.util.UserManager;
import com.game.sdk.util.okhttputils.OkhttpRequestUtil;
import com.game.sdk.util.okhttputils.ServiceInterface;
import com.game.sdk.util.okhttputils.TCallback;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 支付页面，承载 PayDialogView
 */
public class ChargeActivity extends Activity {
    /**
     * Read by QibiPay when a payment succeeds; while it is null, a success goes unreported.
     */
    public static OnPaymentListener paymentListener;
    /**
     * Count of usable vouchers, also written by GameVoucherActivity; it stays 0 when the voucher
     * request fails.
     */
    public static int usable_num;

    private PayDialogView payDialogView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        payDialogView = new PayDialogView(this);
        setContentView(payDialogView);
        // 本订单可用的代金券张数
        usable_num = 0;
        // Set before the request, so the view is filled at once without waiting for the voucher
        // count.
        payDialogView.setBundle(getIntent().getExtras());
        UserInfo info = UserManager.getInstance(this).getUserInfo();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gameid", TTWAppService.gameid);
        params.put("sdk_uid", info.appuid);
        params.put("token", info.loginToken);
        params.put("username", info.username);
        params.put("money", getIntent().getIntExtra("money", 0));
        OkhttpRequestUtil.get(this, ServiceInterface.getGameVoucher, params,
                new TCallback<ArrayList<GameVoucher>>(this, new TypeToken<ArrayList<GameVoucher>>() {
                }.getType()) {
                    @Override
                    public void onSuccess(ArrayList<GameVoucher> vouchers, int code) {
                        usable_num = vouchers.size();
                        // Re-applies the current bundle now that usable_num has changed.
                        payDialogView.setBundle(payDialogView.getBundle());
                    }

                    @Override
                    public void onFaild(int code, String msg) {
                    }
                });
    }

    /**
     * super.onBackPressed is not called, so the activity closes only if the back button's handler
     * does so.
     */
    @Override
    public void onBackPressed() {
        // 返回键与返回按钮相同：支付取消
        payDialogView.findViewById(getResources().getIdentifier("payBackBtn", "id", getPackageName())).performClick();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 刷新奇币余额；充值页报告成功后在此继续支付
        payDialogView.setVisibility(View.VISIBLE);
    }
}
