/*
 * Places the same pay order as the other pay classes but opens the returned URL in an H5PayDialog.
 * That dialog is shrunk to 10x10 pixels and follows the page's redirect to an external payment
 * app. The order ID is also written to the shared static TTWAppService.orderid. A voucher-covered
 * order is reported as success with money 0 and finishes the Activity. The dialog path does not
 * finish the Activity here.
 */
package com.game.sdk.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.game.sdk.TTWAppService;
import com.game.sdk.domain.GamePayResult;
import com.game.sdk.domain.PaymentCallbackInfo;
import com.game.sdk.ui.ChargeActivity;
import com.game.sdk.util.UserManager;
import com.game.sdk.util.Util;
import com.game.sdk.util.okhttputils.OkhttpRequestUtil;
import com.game.sdk.util.okhttputils.ServiceInterface;
import com.game.sdk.util.okhttputils.TCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * 微信支付
 */
public class H5PayWeixin {

	private Context mContext = null;
	private Bundle bundle = null;
	private ProgressDialog progressDialog;

	private String roleid;
	private String roleName;
	private String serverid;
	private String serverName;
	private int charge_money;
	private String productname;
	private String productdesc;
	private String orderID;
	private String fcallbackurl;
	private String attach;
	private String callbackurl;
	private String key;

	public H5PayWeixin(Context context, Bundle bundle) {
		this.mContext = context;
		this.bundle = bundle;
		initData(bundle);
	}

	/**
	 * Shows the progress dialog before the request, and the callback dismisses it on every path.
	 */
	private void initData(Bundle bundle) {
		progressDialog = ProgressDialog.show(mContext, "", "加载中...");
		progressDialog.setCanceledOnTouchOutside(true);
		roleid = bundle.getString("roleid");
		roleName = bundle.getString("roleName");
		serverid = bundle.getString("serverid");
		serverName = bundle.getString("serverName");
		// A missing "money" entry makes the amount 0.
		charge_money = bundle.getInt("money", 0);
		productname = bundle.getString("productname");
		productdesc = bundle.getString("productdesc");
		fcallbackurl = bundle.getString("fcallbackurl");
		attach = bundle.getString("attach");
		key = bundle.getString("key");
		callbackurl = bundle.getString("callbackurl");
		payH5();
	}

	private void payH5() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("order_type", "1");
		params.put("pay_type", key);
		params.put("gameid", TTWAppService.gameid);
		params.put("appid", TTWAppService.appid);
		params.put("username", UserManager.getInstance(mContext).getUserInfo().username);
		// Gives a four-digit factor in 1000..9999. For example, nextInt returning 9998 gives 998 +
		// 1000 = 1998, which is appended to the millisecond clock.
		int factor = new Random().nextInt(9999) % 9000 + 1000;
		orderID = "" + System.currentTimeMillis() + factor;
		// Written to the shared static so code outside this class can read the ID of the latest
		// order. Each new payment overwrites it.
		TTWAppService.orderid=orderID;
		params.put("orderid", orderID);
		params.put("amount", charge_money);
		params.put("productname", productname);
		params.put("product_desc", productdesc);
		params.put("roleid", roleid);
		params.put("serverid", serverid);
		params.put("attach", attach);
		params.put("rolename", roleName);
		params.put("servername", serverName);
		params.put("imeil", TTWAppService.dm.imeil);
		params.put("agent", TTWAppService.agentid);
		params.put("gid", UserManager.getInstance(mContext).getUserInfo().gid);
		params.put("sdk_uid", UserManager.getInstance(mContext).getUserInfo().appuid);
		params.put("token", UserManager.getInstance(mContext).getUserInfo().loginToken);
		params.put("nickname", UserManager.getInstance(mContext).getUserInfo().nickname);
		
		params.put("md5signstr", "");
		
		//增加代 金卷支付
		if(!TextUtils.isEmpty(TTWAppService.voucherCode)) {
			params.put("code", TTWAppService.voucherCode);
		}
				
		OkhttpRequestUtil.post(mContext, ServiceInterface.getGamePayOrder, params, new TCallback<GamePayResult>(mContext, GamePayResult.class) {

			@Override
			public void onSuccess(GamePayResult response, int id) {
				// A voucher that paid in full is reported as success with money 0, and the
				// Activity closes without showing a dialog.
				if ("voucherpay".equals(response.getData())) {
					PaymentCallbackInfo info = new PaymentCallbackInfo();
					info.money = 0;
					info.msg = "充值成功";
					if (ChargeActivity.paymentListener != null) {
						ChargeActivity.paymentListener.paymentSuccess(info);
					}
					((Activity) mContext).finish();
				} else {
					// Any other data is taken as the URL that the hidden dialog loads.
					H5PayDialog dialog = new H5PayDialog(mContext,response.getData());
					WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
					// A 10x10 pixel window keeps the WebView practically invisible while the page
					// loads and hands off to the external app.
					layoutParams.width = 10;
					layoutParams.height = 10;
					dialog.getWindow().setAttributes(layoutParams);
					dialog.show();
				}
				// The progress dialog is closed only after either branch has run, so on the dialog
				// path it stays up until the pay dialog has been shown.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onFaild(int id, String msg) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				try {
					// Only a toast is shown on failure, and any exception from it is swallowed,
					// leaving the Activity open.
					Util.toastText(mContext, "" + msg);
				} catch (Exception e) {

				}
			}
		});

	}
	
}
