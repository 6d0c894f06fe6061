/*
 * Dialog with a title, a web page and a continue button, used to show an agreement. The
 * constructor binds the views, so the setters can be called right after it, and the page loads in
 * the dialog's own WebView.
 */
package com.game.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

/**
 * 隐私协议弹窗：标题 + 协议网页 + 继续按钮；只能通过继续按钮关闭
 */
public class UserPrivacyDialog extends Dialog {
    private TextView tvTitle;
    private WebView webView;
    private Button btnContinue;

    public UserPrivacyDialog(Context context, int theme) {
        super(context, theme);
        setContentView(context.getResources().getIdentifier("dialog_user_privacy", "layout", context.getPackageName()));
        // setCancelable(false) is what blocks the back key from closing the dialog.
        setCancelable(false);
        tvTitle = (TextView) findViewById(getId("tv_user_privacy_title"));
        webView = (WebView) findViewById(getId("wv_user_privacy"));
        btnContinue = (Button) findViewById(getId("btn_user_privacy_continue"));
        // With a WebViewClient set, links opened in the page load inside this WebView instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
    }

    private int getId(String name) {
        return getContext().getResources().getIdentifier(name, "id", getContext().getPackageName());
    }

    public void setTitleText(String title) {
        tvTitle.setText(title);
    }

    public void setWebLoadUrl(String url) {
        webView.loadUrl(url);
    }

    public void setUserContinueListener(View.OnClickListener listener) {
        // The button has no other handler, so this listener must dismiss the dialog itself.
        btnContinue.setOnClickListener(listener);
    }
}
