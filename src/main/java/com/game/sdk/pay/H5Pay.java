/*
 * Places the same pay order as AliPay from a Bundle, then opens the returned payment URL in
 * FloatWebActivity. Construction reads the Bundle, shows a progress dialog and posts the order at
 * once. The callback either reports a voucher-covered success with money 0 or launches the web
 * page. Both paths finish the hosting Activity, so the Context must be an Activity.
 */
package com.game.sdk.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.game.sdk.TTWAppService;
import com.game.sdk.domain.GamePayResult;
import com.game.sdk.domain.PaymentCallbackInfo;
import com.game.sdk.floatwindow.FloatWebActivity;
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
 * h5支付
 */
public class H5Pay {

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

	public H5Pay(Context context, Bundle bundle) {
		this.mContext = context;
		this.bundle = bundle;
		initData(bundle);
	}

	private void initData(Bundle bundle) {
		// Touching outside hides this dialog, but the request still runs and its callback still
		// acts.
		progressDialog = ProgressDialog.show(mContext, "", "加载中...");
		progressDialog.setCanceledOnTouchOutside(true);
		roleid = bundle.getString("roleid");
		roleName = bundle.getString("roleName");
		serverid = bundle.getString("serverid");
		serverName = bundle.getString("serverName");
		// A missing "money" entry defaults to 0, and that value goes out as the amount.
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
		// The factor is always 1000..9999: nextInt(9999) is 0..9998, the modulo brings it to
		// 0..8999, and adding 1000 shifts it. For example, 9100 gives 100 + 1000 = 1100.
		int factor = new Random().nextInt(9999) % 9000 + 1000;
		// The ID is the millisecond clock followed by the four-digit factor. It is kept only in
		// this object and sent with the order.
		orderID = "" + System.currentTimeMillis() + factor;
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
				
		// This path does not set TTWAppService.isClientPay, unlike AliPay.
		OkhttpRequestUtil.post(mContext, ServiceInterface.getGamePayOrder, params, new TCallback<GamePayResult>(mContext, GamePayResult.class) {

			@Override
			public void onSuccess(GamePayResult response, int id) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// "voucherpay" means the voucher covered the order, so success is reported with
				// money 0 and no page is opened.
				if ("voucherpay".equals(response.getData())) {
					PaymentCallbackInfo info = new PaymentCallbackInfo();
					info.money = 0;
					info.msg = "充值成功";
					if (ChargeActivity.paymentListener != null) {
						ChargeActivity.paymentListener.paymentSuccess(info);
					}
					((Activity) mContext).finish();
					return;
				}
				// Any other data is taken as the URL of the pay page.
				web("充值中心",response.getData());
			}

			@Override
			public void onFaild(int id, String msg) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				try {
					// A failure only shows the server message; the Activity stays open so the user
					// can retry.
					Util.toastText(mContext, "" + msg);
				} catch (Exception e) {

				}
			}
		});

	}

	/**
	 * The URL and title go to FloatWebActivity as extras. FLAG_ACTIVITY_NEW_TASK lets
	 * startActivity work from any Context, and the calling Activity is finished afterwards so the
	 * charge screen closes behind the web page.
	 */
	private void web(String title, String url) {
		Intent intent = new Intent(mContext, FloatWebActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
		((Activity) mContext).finish();

	}
	
}
