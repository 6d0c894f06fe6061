/*
 * Places a pay order with the server using the values in a Bundle. Unless the server says a
 * voucher covered the order, it passes the returned order string to the Alipay SDK. Construction
 * reads the Bundle, shows a progress dialog and posts the order at once. The HTTP callback either
 * reports a voucher success or starts a background thread for PayTask.payV2, whose result map
 * comes back through the Handler. Both end paths report to ChargeActivity.paymentListener and
 * finish the hosting Activity, so the Context passed in must be an Activity.
 */
package com.game.sdk.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.game.sdk.TTWAppService;
import com.game.sdk.domain.GamePayResult;
import com.game.sdk.domain.PaymentCallbackInfo;
import com.game.sdk.domain.PaymentErrorMsg;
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
 * 阿里支付
 */
public class AliPay {

	/**
	 * Cast to Activity for PayTask and for finish(), so any other kind of Context fails at those
	 * casts.
	 */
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

	/**
	 * Tags the PayTask result message; handleMessage ignores any other code.
	 */
	private static final int RQF_PAY = 1000;

	/**
	 * Construction starts the whole payment, and no further call is needed. The handler field
	 * initializer runs before this body, so the handler exists before pay() can send to it.
	 */
	public AliPay(Context context, Bundle bundle) {
		this.mContext = context;
		this.bundle = bundle;
		initData(bundle);
	}

	private void initData(Bundle bundle) {
		// Touching outside hides the dialog, but the order request keeps running either way.
		progressDialog = ProgressDialog.show(mContext, "", "加载中...");
		progressDialog.setCanceledOnTouchOutside(true);
		roleid = bundle.getString("roleid");
		roleName = bundle.getString("roleName");
		serverid = bundle.getString("serverid");
		serverName = bundle.getString("serverName");
		// A missing "money" entry gives 0, which is then sent as the order amount.
		charge_money = bundle.getInt("money", 0);
		productname = bundle.getString("productname");
		productdesc = bundle.getString("productdesc");
		fcallbackurl = bundle.getString("fcallbackurl");
		attach = bundle.getString("attach");
		key = bundle.getString("key");
		callbackurl = bundle.getString("callbackurl");
		pay();
	}

	public void pay() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("order_type", "1");
		params.put("pay_type", key);
		params.put("gameid", TTWAppService.gameid);
		params.put("appid", TTWAppService.appid);
		params.put("username", UserManager.getInstance(mContext).getUserInfo().username);
		// nextInt(9999) yields 0..9998, so the modulo gives 0..8999 and the factor always falls in
		// 1000..9999. For example, 9500 % 9000 + 1000 = 1500, which is appended to the millisecond
		// clock to form the order ID.
		int factor = new Random().nextInt(9999) % 9000 + 1000;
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
		
		// Marks on the shared service that a client-side payment is under way before the order is
		// posted.
		TTWAppService.isClientPay = true;
		OkhttpRequestUtil.post(mContext, ServiceInterface.getGamePayOrder, params, new TCallback<GamePayResult>(mContext, GamePayResult.class) {

			@Override
			public void onSuccess(final GamePayResult response, int id) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// The server returns the literal "voucherpay" instead of an order string when a
				// voucher paid in full. This is reported as success with money 0, and Alipay is
				// never opened.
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
				Runnable payRunnable = new Runnable() {

					@Override
					public void run() {
						// payV2 waits for the user to finish in the Alipay screens, so it runs on
						// this separate thread rather than in the callback.
						PayTask alipay = new PayTask((Activity) mContext);
						Map<String, String> result = alipay.payV2(response.getData(), true);
						Message msg = new Message();
						msg.what = RQF_PAY;
						msg.obj = result;
						// The result map goes back through the handler, so the listener and
						// finish() run on the handler's thread rather than on the pay thread.
						handler.sendMessage(msg);
					}
				};

				Thread payThread = new Thread(payRunnable);
				payThread.start();
			}

			@Override
			public void onFaild(int id, String msg) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				try {
					// Any exception from showing the toast is swallowed, so a failed order leaves
					// the Activity open.
					Util.toastText(mContext, "" + msg);
				} catch (Exception e) {

				}
			}
		});

	}

	/**
	 * 回调handler
	 */
	private Handler handler = new Handler() {
		// A Handler created without a Looper argument binds to the thread that constructs this
		// AliPay, so construction must happen on a thread with a Looper, normally the main thread.
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RQF_PAY: {

				AliPayResult aliPayResult = null;
				try {
					aliPayResult = new AliPayResult((Map<String, String>) msg.obj);
					// 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
					String resultInfo = aliPayResult.getResult();
					// 同步返回码resultStatus,支付结果判断依赖，判断是否校验签名
					String resultStatus = aliPayResult.getResultStatus();
					String resultMsg = aliPayResult.getMemo();
					// Only status "9000" counts as success, and it reports the full charge_money.
					if ("9000".equals(resultStatus)) {
						PaymentCallbackInfo info = new PaymentCallbackInfo();
						info.money = charge_money;
						info.msg = "充值成功";
						if (ChargeActivity.paymentListener != null) {
							ChargeActivity.paymentListener.paymentSuccess(info);
						}
					} else {
						PaymentErrorMsg payementMgs = new PaymentErrorMsg();
						// A status that is not a whole number makes parseInt throw. The empty
						// catch then skips both the listener and finish().
						payementMgs.code = Integer.parseInt(resultStatus);
						payementMgs.msg = resultMsg;
						payementMgs.money = charge_money;
						if (ChargeActivity.paymentListener != null) {
							ChargeActivity.paymentListener.paymentError(payementMgs);
						}
					}
					((Activity) mContext).finish();
					
				} catch (Exception e) {
					
				}
				break;
			}
			default:
				break;
			}
		}
	};
	
}
