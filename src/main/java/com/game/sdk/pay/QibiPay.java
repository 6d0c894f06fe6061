/*
 * Places a game-coin payment order as soon as it is constructed. The constructor shows a progress
 * dialog, reads the amount from the bundle and calls pay. pay builds the order from the bundle,
 * the logged-in user, the SDK settings in TTWAppService and any chosen voucher code, then posts it
 * to the pay-order endpoint. On success the dialog closes, ChargeActivity.paymentListener is told
 * the amount paid and the host activity finishes. On failure the dialog closes and the message is
 * shown.
 */
package com.game.sdk.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.game.sdk.TTWAppService;
import com.game.sdk.domain.GamePayResult;
import com.game.sdk.domain.PaymentCallbackInfo;
import com.game.sdk.domain.UserInfo;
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
 * 奇币支付
 */
public class QibiPay {

	private Context mContext;
	private ProgressDialog progressDialog;
	/**
	 * Amount from the bundle's "money" entry, 0 when absent; it is kept for the success report.
	 */
	private int charge_money;

	public QibiPay(Context context, Bundle bundle) {
		this.mContext = context;
		progressDialog = ProgressDialog.show(mContext, "", "加载中...");
		// A touch outside can dismiss the dialog, which is why both callbacks check isShowing
		// before dismissing it.
		progressDialog.setCanceledOnTouchOutside(true);
		charge_money = bundle.getInt("money", 0);
		pay(bundle);
	}

	private void pay(Bundle bundle) {
		UserInfo info = UserManager.getInstance(mContext).getUserInfo();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("order_type", "1");
		params.put("pay_type", bundle.getString("key"));
		// Filled in by QibiPayDialog; "" when the bundle carries no password.
		params.put("ttbpwd", bundle.getString("ttbpwd", ""));
		params.put("gameid", TTWAppService.gameid);
		params.put("appid", TTWAppService.appid);
		params.put("username", info.username);
		// nextInt(9999) gives 0 to 9998. The % 9000 folds 9000 to 9998 back onto 0 to 998, and +
		// 1000 shifts the range to 1000 to 9999, so the suffix always has four digits; for
		// example, 9500 becomes 500 and then 1500.
		int factor = new Random().nextInt(9999) % 9000 + 1000;
		// The order id is the current time in milliseconds followed directly by that four-digit
		// number.
		params.put("orderid", "" + System.currentTimeMillis() + factor);
		params.put("amount", charge_money);
		params.put("productname", bundle.getString("productname"));
		params.put("product_desc", bundle.getString("productdesc"));
		params.put("roleid", bundle.getString("roleid"));
		params.put("serverid", bundle.getString("serverid"));
		params.put("attach", bundle.getString("attach"));
		params.put("rolename", bundle.getString("roleName"));
		params.put("servername", bundle.getString("serverName"));
		params.put("imeil", TTWAppService.dm.imeil);
		params.put("agent", TTWAppService.agentid);
		params.put("gid", info.gid);
		params.put("sdk_uid", info.appuid);
		params.put("token", info.loginToken);
		params.put("nickname", info.nickname);
		params.put("md5signstr", "");
		// A voucher chosen in GameVoucherActivity is sent only when its code is non-empty.
		if (!TextUtils.isEmpty(TTWAppService.voucherCode)) {
			params.put("code", TTWAppService.voucherCode);
		}

		OkhttpRequestUtil.post(mContext, ServiceInterface.getGamePayOrder, params, new TCallback<GamePayResult>(mContext, GamePayResult.class) {

			@Override
			public void onSuccess(GamePayResult response, int id) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// "voucherpay": 代金券已抵扣全部金额
				PaymentCallbackInfo info = new PaymentCallbackInfo();
				// Response data of "voucherpay" reports 0 as paid; any other data reports the full
				// charge_money.
				info.money = "voucherpay".equals(response.getData()) ? 0 : charge_money;
				info.msg = "充值成功";
				// The listener is optional, but the activity is finished either way, which
				// requires mContext to be an Activity.
				if (ChargeActivity.paymentListener != null) {
					ChargeActivity.paymentListener.paymentSuccess(info);
				}
				((Activity) mContext).finish();
			}

			@Override
			public void onFaild(int id, String msg) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Only the message is shown; the host activity is not finished.
				Util.toastText(mContext, "" + msg);
			}
		});
	}
}
