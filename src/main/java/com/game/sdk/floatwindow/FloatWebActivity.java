/*
 * Shows a web page on a screen without a title bar. The intent's "title" extra fills the header
 * and the back view finishes the screen. The "url" extra loads in a WebView with JavaScript and
 * DOM storage enabled. A page can call window.android.rechargeSuccess(), which sets
 * TTWAppService.isContinuePay to "2" and closes the screen. Views are found by resource name, so
 * the layout must define each one.
 */
package com.game.sdk.floatwindow;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.game.sdk.TTWAppService;

/**
 * 网页页面（充值、协议、H5支付）
 */
public class FloatWebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or requestWindowFeature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getIdentifier("float_web_layout", "layout"));
        ((TextView) findViewById(getIdentifier("tv_float_web_title", "id")))
                .setText(getIntent().getStringExtra("title"));
        findViewById(getIdentifier("tv_float_web_back", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView webView = (WebView) findViewById(getIdentifier("wv_float_web", "id"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new JsInterface(), "android");
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    private int getIdentifier(String name, String type) {
        // Returns 0 when the name is missing, and findViewById(0) then yields null.
        return getResources().getIdentifier(name, type, getPackageName());
    }

    public class JsInterface {
        /**
         * 充值页面充值成功后调用，返回支付页面时继续支付
         */
        @JavascriptInterface
        public void rechargeSuccess() {
            TTWAppService.isContinuePay = "2";
            finish();
        }
    }
}
