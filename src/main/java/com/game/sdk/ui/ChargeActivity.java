package com.game.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.game.sdk.domain.OnPaymentListener;
import com.game.sdk.pay.PayDialogView;

/**
 * 支付页面，承载 PayDialogView
 */
public class ChargeActivity extends Activity {
    public static OnPaymentListener paymentListener;
    public static int usable_num;

    private PayDialogView payDialogView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        payDialogView = new PayDialogView(this);
        setContentView(payDialogView);
        payDialogView.setBundle(getIntent().getExtras());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 刷新奇币余额；充值页报告成功后在此继续支付
        payDialogView.setVisibility(View.VISIBLE);
    }
}
