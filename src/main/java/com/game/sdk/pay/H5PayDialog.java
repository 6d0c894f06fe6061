/*
 * Shows a WebView that loads a payment URL. Any link the page moves to that does not start with
 * "http" is handed to another app through ACTION_VIEW, and the dialog then closes itself. It also
 * closes itself on an SSL error or a page load error.
 */
package com.game.sdk.pay;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.game.sdk.util.Util;

/**
 * 微信第三方支付
 */
public class H5PayDialog extends Dialog {
	
	private Context mContext;
	private WebView wvH5pay;
	private String urlData;
	
	public H5PayDialog(Context context,String urlData) {
		super(context);
		this.mContext=context;
		this.urlData=urlData;
		init(context);
	}
	
	private void init(final Context context) {
		// The layout and the WebView are looked up by name at runtime, so resources named
		// dialog_h5pay_layout and wv_h5pay_dialog must exist in the host app's package.
		setContentView(context.getResources().getIdentifier("dialog_h5pay_layout", "layout", context.getPackageName()));
		setCanceledOnTouchOutside(false);
		// The user cannot close the dialog; it is dismissed once the link goes to an external app
		// or the page fails to load.
		setCancelable(false);
		wvH5pay=(WebView) findViewById(getContext().getResources().getIdentifier("wv_h5pay_dialog", "id", getContext().getPackageName()));
		// JavaScript, DOM storage and script-opened windows are enabled so the pay page can run
		// its scripts and redirect.
		wvH5pay.getSettings().setJavaScriptEnabled(true);
		wvH5pay.getSettings().setLoadsImagesAutomatically(true);
		wvH5pay.getSettings().setAppCacheEnabled(false);
		wvH5pay.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    wvH5pay.getSettings().setUseWideViewPort(true);
	    wvH5pay.getSettings().setPluginState(WebSettings.PluginState.ON);
		wvH5pay.getSettings().setAllowFileAccess(true);
	    wvH5pay.getSettings().setDomStorageEnabled(true);
	    wvH5pay.getSettings().setLoadsImagesAutomatically(true);
	    wvH5pay.getSettings().setLoadWithOverviewMode(true);
		wvH5pay.setWebViewClient(new WebViewClient(){

			@Override
			public void onReceivedSslError(WebView view,SslErrorHandler handler,SslError error) {
				//证书无效时中止加载
				handler.cancel();
				// The dialog is dismissed as well as the load cancelled, so no blank dialog stays
				// on screen.
				H5PayDialog.this.dismiss();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				H5PayDialog.this.dismiss();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view,String url) {
				// 非http链接交给外部应用打开
				if (!url.startsWith("http") && !url.startsWith("https")) {
					try {
						Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
						mContext.startActivity(intent);
						H5PayDialog.this.dismiss();
					} catch (Exception e) {
						// startActivity throws when no installed app handles the scheme. The user
						// is told, and the dialog still closes.
						Util.toastText(mContext, "无法打开支付应用");
						H5PayDialog.this.dismiss();
					}
					// Returning true stops the WebView from trying to load the custom-scheme link
					// itself.
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}});
		wvH5pay.loadUrl(urlData);
	}
	
}
