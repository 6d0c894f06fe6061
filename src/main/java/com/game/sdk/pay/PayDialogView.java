/*
 * Shows the in-game payment panel: it inflates a portrait or landscape layout by resource name and
 * lists the payment channels from TTWAppService.channels in a horizontal PullRecyclerView. Once
 * setBundle supplies the order, initData fills in the user name, coin balance, voucher line and
 * amount due. A tap on pay checks real-name status on the server and then hands the bundle to the
 * payment class picked by the selected channel's parent_key. Each setVisibility call refetches the
 * coin balance and can resume an interrupted payment. State is shared through static TTWAppService
 * fields and the Constants.CONFIG preferences, where PAY_MODEL and PAY_POSITION hold the last
 * choice.
 */
package com.game.sdk.pay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.game.sdk.TTWAppService;
import com.game.sdk.domain.GamePayResult;
import com.game.sdk.domain.GameRealName;
import com.game.sdk.domain.OnPaymentListener;
import com.game.sdk.domain.PaymentErrorMsg;
import com.game.sdk.domain.UserInfo;
import com.game.sdk.ui.ChargeActivity;
import com.game.sdk.ui.GameVoucherActivity;
import com.game.sdk.ui.TixingDialog;
import com.game.sdk.util.Constants;
import com.game.sdk.util.UserManager;
import com.game.sdk.util.Util;
import com.game.sdk.util.okhttputils.OkhttpRequestUtil;
import com.game.sdk.util.okhttputils.ServiceInterface;
import com.game.sdk.util.okhttputils.TCallback;
import com.game.sdk.view.PullRecyclerView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * add payview
 */
public class PayDialogView extends LinearLayout implements View.OnClickListener {
	private Context mContext;
	private ImageView payBackBtn;
	private TextView userNameTxt, remainderTxt, commodityTxt, sumMoneyTxt,
			gameVoucherTxt, sumMoneyQibi;
	private Button payBtn;
	private PullRecyclerView recyclerView;
	private LinearLayoutManager mLayoutManager;
	private PayAdapter mAdapter;
	/**
	 * Order data from the caller. This view reads productname, money and usable_num from it, and
	 * writes key and callbackurl into it before the bundle goes to a payment class.
	 */
	private Bundle bundle;
	/**
	 * Static listener that receives the cancel result when the back button is pressed; it must be
	 * assigned before then because it is called without a null check.
	 */
	public static OnPaymentListener paymentListener;

	public Bundle getBundle() {
		return bundle;
	}

	/**
	 * Setting the bundle also refreshes every text, so it must come after the constructor has
	 * bound the widgets.
	 */
	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
		initData();
	}

	public PayDialogView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		// The orientation is read once here, so the layout chosen at construction stays in place
		// for the life of this view.
		String fileName = Util.isScreenPORTRAIT(mContext) ? "pay_portrait_layout"
				: "pay_landscape_layout";
		int layout_id = context.getResources().getIdentifier(fileName, "layout",
				context.getPackageName());
		LayoutInflater.from(mContext).inflate(layout_id, this);
		initWidget();
	}

	private void initWidget() {

		payBackBtn = (ImageView) findViewById(mContext.getResources()
				.getIdentifier("payBackBtn", "id", mContext.getPackageName()));
		userNameTxt = (TextView) findViewById(mContext.getResources()
				.getIdentifier("userNameTxt", "id", mContext.getPackageName()));
		remainderTxt = (TextView) findViewById(mContext.getResources()
				.getIdentifier("remainderTxt", "id", mContext.getPackageName()));
		commodityTxt = (TextView) findViewById(mContext.getResources()
				.getIdentifier("commodityTxt", "id", mContext.getPackageName()));
		gameVoucherTxt = (TextView) findViewById(mContext.getResources()
				.getIdentifier("gameVoucherTxt", "id",
						mContext.getPackageName()));
		sumMoneyTxt = (TextView) findViewById(mContext.getResources()
				.getIdentifier("sumMoneyTxt", "id", mContext.getPackageName()));
		sumMoneyQibi = (TextView) findViewById(mContext.getResources()
				.getIdentifier("sumMoneyQibi", "id",
						mContext.getPackageName()));

		recyclerView = (PullRecyclerView) findViewById(mContext.getResources()
				.getIdentifier("recyclerView", "id", mContext.getPackageName()));
		payBtn = (Button) findViewById(mContext.getResources().getIdentifier(
				"payBtn", "id", mContext.getPackageName()));

		remainderTxt.setOnClickListener(this);
		payBackBtn.setOnClickListener(this);
		payBtn.setOnClickListener(this);

		// Sets the list width from the channel count: 1 channel gives 140, 2 give 240 and 4 give
		// 380. Any other count, such as 3, leaves the layout unchanged, and both orientations pass
		// the same value.
		int channelsNum = TTWAppService.channels.size();
		if (channelsNum == 1) {
			if (Util.isScreenPORTRAIT(mContext)) {
				recyclerView.setLayout(140 * channelsNum, 0);
			} else {
				recyclerView.setLayout(140 * channelsNum, 0);
			}
		} else if (channelsNum == 2) {
			if (Util.isScreenPORTRAIT(mContext)) {
				recyclerView.setLayout(120 * channelsNum, 0);
			} else {
				recyclerView.setLayout(120 * channelsNum, 0);
			}
		} else if (channelsNum == 4) {
			if (Util.isScreenPORTRAIT(mContext)) {
				recyclerView.setLayout(95 * channelsNum, 0);
			} else {
				recyclerView.setLayout(95 * channelsNum, 0);
			}
		}

		// 设置布局管理器
		mLayoutManager = new LinearLayoutManager(getContext());
		// 设置为横向排列
		mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		recyclerView.setLayoutManager(mLayoutManager);
		// 如果可以确定每个item的高度是固定的，设置这个选项可以提高性能
		recyclerView.setHasFixedSize(true);
		// 关闭overScroll
		recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		mAdapter = new PayAdapter(mContext, TTWAppService.channels);
		recyclerView.setAdapter(mAdapter);

		// 设置单行点击事件
		mAdapter.setOnItemClickLitener(new PayAdapter.OnItemClickLitener() {
			@Override
			public void onItemClick(View view, int position) {
				View checkBox = view.findViewById(mContext.getResources()
						.getIdentifier("payItemCB", "id",
								mContext.getPackageName()));
				// Toggles between GONE and VISIBLE only; an INVISIBLE check mark is left as it is.
				if (checkBox.getVisibility() == View.GONE) {
					checkBox.setVisibility(View.VISIBLE);
				} else if (checkBox.getVisibility() == View.VISIBLE) {
					checkBox.setVisibility(View.GONE);
				}
				if (TTWAppService.channels.get(position).getParent_key()
						.contains("ttb")) {
					sumMoneyQibi.setVisibility(View.VISIBLE);
				} else {
					sumMoneyQibi.setVisibility(View.GONE);
				}
			}
		});

		// Restores the coin total's visibility from the last saved payment label, so a panel
		// reopened after a coin payment shows the coin amount before any tap.
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(
				Constants.CONFIG, mContext.MODE_PRIVATE);
		String payModel = sharedPreferences.getString(Constants.PAY_MODEL, "");
		if (payModel.contains("奇币")) {
			sumMoneyQibi.setVisibility(View.VISIBLE);
		} else {
			sumMoneyQibi.setVisibility(View.GONE);
		}

		// Scrolls to the last saved channel position, or to 0 when none is stored.
		recyclerView.smoothScrollToPosition(sharedPreferences.getInt(
				Constants.PAY_POSITION, 0));

	}

	/**
	 * Does nothing unless a user is logged in; otherwise bundle must be non-null because it is
	 * read without a check.
	 */
	private void initData() {
		if (UserManager.getInstance(mContext).checkLogin()) {
			userNameTxt.setText(UserManager.getInstance(mContext).getUserInfo().username);

			// Fires an async query; its answer lands in TTWAppService.isHasPsd later, so a pay tap
			// made before it returns sees the previous value.
			postHasPsd();

			remainderTxt.setText(TTWAppService.ttb + "奇币");
			commodityTxt.setText(bundle.getString("productname"));

			// With no voucher applied, shows the usable voucher count, preferring
			// ChargeActivity.usable_num and falling back to the bundle's usable_num when that is
			// 0; with a voucher applied, shows the deducted amount instead.
			if (TextUtils.isEmpty(TTWAppService.voucherCode)) {
				if (ChargeActivity.usable_num != 0) {
					gameVoucherTxt
							.setText(ChargeActivity.usable_num + "张可用");
				} else {
					gameVoucherTxt.setText(bundle.getInt("usable_num") + "张可用");
				}
			} else {
				gameVoucherTxt.setText("-" + TTWAppService.voucherMoney
						+ " 元");
			}
			gameVoucherTxt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the voucher picker with the order's money so it can offer matching
					// vouchers; NEW_TASK lets the start work from a non-Activity context.
					Intent intent = new Intent(mContext, GameVoucherActivity.class);
					intent.putExtra("url", "");
					intent.putExtra("money", bundle.getInt("money"));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
			});

			// The voucher is taken off and the result is floored at 0. For example, money 50 with
			// a voucher of 20 gives 30, while a voucher of 80 gives 0. The coin figure is that
			// result times ttbrate, so 30 at a rate of 10 shows 300.
			int money = bundle.getInt("money");
			if (TTWAppService.voucherMoney != 0) {
				if (money >= TTWAppService.voucherMoney) {
					money = money - TTWAppService.voucherMoney;
				} else {
					money = 0;
				}
			}
			// sumMoneyTxt holds only the integer, because the coin branch of the pay flow parses
			// it back with Integer.valueOf.
			sumMoneyTxt.setText(money + "");
			sumMoneyQibi.setText(" (" + money * TTWAppService.ttbrate + "奇币"
					+ ")");
		}
	}

	/**
	 * Asks the server whether a coin payment password is set and stores the answer globally. A
	 * failed request counts as no password ("0"), which sends coin payments to QibiPay instead of
	 * the password dialog.
	 */
	private void postHasPsd() {
		// 查询是否已设置奇币支付密码
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("gameid", TTWAppService.gameid);
		params.put("sdk_uid", UserManager.getInstance(mContext)
				.getUserInfo().appuid);
		params.put("token", UserManager.getInstance(mContext)
				.getUserInfo().loginToken);
		params.put("username", UserManager.getInstance(mContext).getUserInfo().username);
		OkhttpRequestUtil.post(mContext, ServiceInterface.postQibiPsd, params,
				new TCallback<GamePayResult>(mContext, GamePayResult.class) {

					@Override
					public void onSuccess(GamePayResult object, int code) {

						TTWAppService.isHasPsd = object.getIsset();
					}

					@Override
					public void onFaild(int code, String msg) {
						TTWAppService.isHasPsd = "0";

					}
				});

	}

	/**
	 * Dispatches taps for the balance label, the back button and the pay button, all of which
	 * share this listener.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() != payBackBtn.getId() && !Util.isNetWorkConneted(mContext)) {
			Util.toastText(mContext, "网络连接错误，请检查当前网络状态！");
			return;
		}
		if (bundle == null) {
			Util.toastText(mContext, "支付bundle不能为空！");
			return;
		}
		// The network check skips the back button; with no bundle even the back button does nothing.
		if (v.getId() == remainderTxt.getId()) {
			if (UserManager.getInstance(mContext).checkLogin() && UserManager.getInstance(mContext).getUserInfo() != null) {
				// Tapping the balance opens the coin recharge web page, but only for a logged-in
				// user with user info.
				Util.toFloatWebActivity(mContext, "奇币充值", Constants.URL_Chong_Zhi);
			} else {
				Util.toastText(mContext, "账号已掉线,请重新登录!");
			}
		}
		// 返回按钮
		if (v.getId() == payBackBtn.getId()) {
			// Cancelling reports code 2 with the order's money to the static listener, then
			// finishes the host. This requires mContext to be an Activity, or the cast fails.
			PaymentErrorMsg msg = new PaymentErrorMsg();
			msg.code = 2;
			msg.msg = "支付取消";
			msg.money = bundle.getInt("money");
			paymentListener.paymentError(msg);
			// 关闭activity
			((Activity) mContext).finish();
			return;
		}
		// 支付按钮
		if (v.getId() == payBtn.getId()) {
			// The adapter's current view holder stands for the chosen channel; without one there
			// is nothing to pay with.
			if (mAdapter.getCurrentViewHolder() == null) {
				Util.toastText(mContext, "请选择要支付的方式！");
				return;
			}
			// Disabled so repeated taps cannot start a second request; every later branch of the
			// callback enables it again.
			payBtn.setEnabled(false);
			String parent_key = mAdapter.getCurrentViewHolder().parent_key;
			String key = mAdapter.getCurrentViewHolder().key;
			String clent_flag = mAdapter.getCurrentViewHolder().clent_flag;
			// The callback URL is saved both globally in TTWAppService.callbackUrl and in the
			// bundle.
			String callbackurl = TTWAppService.callbackUrl = mAdapter
					.getCurrentViewHolder().callbackurl;
			int position = mAdapter.getCurrentViewHolder().getPosition();
			String payModel = mAdapter.getCurrentViewHolder().textView
					.getText().toString();
			bundle.putString("key", key);
			bundle.putString("callbackurl", callbackurl);

			SharedPreferences sharedPreferences = mContext
					.getSharedPreferences(Constants.CONFIG,
							mContext.MODE_PRIVATE);

			// Saves the chosen label and position so the next panel restores the scroll position
			// and the coin-total visibility.
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(Constants.PAY_MODEL, payModel);
			editor.putInt(Constants.PAY_POSITION, position);

			editor.commit();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("gameId", TTWAppService.gameid);
			map.put("gameName", Util.getCurrentApplicationName(mContext));
			map.put("productName", bundle.getString("productname"));
			map.put("money", bundle.getInt("money") + "");
			// Logs an analytics event for every pay attempt, before the real-name check and before
			// any payment starts.
			MobclickAgent.onEvent(mContext, "onEventChargeGame", map);

			UserInfo info = UserManager.getInstance(mContext).getUserInfo();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("gameid", TTWAppService.gameid);
			params.put("username", info.username);
			params.put("flag", "2");

			// The real-name query runs before every manual payment; flag "2" is sent as-is.
			OkhttpRequestUtil.get(mContext, ServiceInterface.isGameRealName,
					params, new TCallback<GameRealName>(mContext,
							GameRealName.class) {
						@Override
						public void onFaild(int code, String msg) {
							try {
								Util.toastText(mContext, msg + "");
							} catch (Exception ex) {
							}
							payBtn.setEnabled(true);
						}

						@Override
						public void onSuccess(GameRealName object, int code) {
							// When is_auth is "1", a reminder dialog is shown instead of any
							// payment, and the button is enabled again at the end.
							if ("1".equals(object.getIs_auth())) {
								int style = mContext.getResources()
										.getIdentifier(
												"BzsdkDialogThemeTransparent",
												"style",
												mContext.getPackageName());
								new TixingDialog(mContext, "2", object
										.getIs_skip(), object.getWeb(), style)
										.show();
							} else if ("1".equals(clent_flag)) {// h5支付
								new H5Pay(mContext, bundle);
							} else {
								switch (parent_key) {
								case "wxpay":
									// 微信
									if (Util.checkPackage(mContext,
											"com.tencent.mm")) {
										new H5PayWeixin(mContext, bundle);
									} else {
										Util.toastText(mContext, "您未安装微信客户端");
										payBtn.setEnabled(true);
										return;
									}
									break;
								case "alipay":
									// 支付宝
									new AliPay(mContext, bundle);
									break;
								case "ttb":
									// 奇币
									int sumMoney = Integer
											.valueOf(sumMoneyTxt.getText()
													.toString());
									if ((sumMoney * TTWAppService.ttbrate) > TTWAppService.ttb) {
										Util.toastText(mContext, "貌似奇币不够！快去充值吧，骚年!");
										payBtn.setEnabled(true);
										return;
									}
									// With a password set, the password dialog takes the payment;
									// otherwise QibiPay is started directly.
									if ("1".equals(TTWAppService.isHasPsd)) {
										int style = mContext
												.getResources()
												.getIdentifier(
														"BzsdkPayDialogThemeTransparent",
														"style",
														mContext.getPackageName());
										QibiPayDialog dialog = new QibiPayDialog(
												mContext, style, bundle);
										// Returning false leaves every key, back included, to the
										// dialog's default handling.
										dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

											@Override
											public boolean onKey(
													DialogInterface dialog,
													int keyCode, KeyEvent event) {
												return false;
											}
										});
										dialog.show();
									} else {
										new QibiPay(mContext, bundle);
									}

									break;
								case "nowpay":
									if (key.contains("weixin")) {
										if (Util.checkPackage(mContext,
												"com.tencent.mm")) {
											new NowPay(mContext, bundle);
										} else {
											Util.toastText(mContext, "您未安装微信客户端");
											payBtn.setEnabled(true);
											return;
										}
									} else {
										new NowPay(mContext, bundle);
									}
									break;

								// Unknown parent_key values start nothing; the button is simply
								// enabled again.
								default:
									break;
								}
							}
							payBtn.setEnabled(true);
						}
					});

		}
	}

	/**
	 * Any visibility change, showing or hiding, refetches the coin balance. This needs a logged-in
	 * user, because user info fields are read without a null check.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);

		// recyclerView is null until initWidget has run, so the scroll restore is skipped before
		// then.
		if (recyclerView != null) {
			SharedPreferences sharedPreferences = mContext
					.getSharedPreferences(Constants.CONFIG,
							mContext.MODE_PRIVATE);
			recyclerView.smoothScrollToPosition(sharedPreferences.getInt(
					Constants.PAY_POSITION, 0));
		}

		// 取qibi个数
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("gameid", TTWAppService.gameid);
		params.put("sdk_uid", UserManager.getInstance(mContext)
				.getUserInfo().appuid);
		params.put("token", UserManager.getInstance(mContext)
				.getUserInfo().loginToken);
		params.put("username", UserManager.getInstance(mContext).getUserInfo().username);

		OkhttpRequestUtil.get(mContext, ServiceInterface.getGameTTB, params,
				new TCallback<GamePayResult>(mContext, GamePayResult.class) {

					@Override
					public void onSuccess(GamePayResult object, int code) {

						TTWAppService.ttb = object.getTtb();
						// Refreshes every text with the new balance; this needs bundle to be set
						// if the user is logged in.
						initData();
						// A value containing "2" resumes a pending payment once: the flag is reset
						// to "1" first, then the same dispatch as the pay button runs on the
						// current holder. This path skips the real-name check and does not touch
						// the pay button's enabled state.
						if ((TTWAppService.isContinuePay).contains("2")) {
							TTWAppService.isContinuePay = "1";
							// Assumes a channel holder is still selected, because this path has no
							// null check as the pay button has.
							String parent_key = mAdapter.getCurrentViewHolder().parent_key;
							String key = mAdapter.getCurrentViewHolder().key;
							String clent_flag = mAdapter.getCurrentViewHolder().clent_flag;
							String callbackurl = TTWAppService.callbackUrl = mAdapter
									.getCurrentViewHolder().callbackurl;
							int position = mAdapter.getCurrentViewHolder()
									.getPosition();
							String payModel = mAdapter.getCurrentViewHolder().textView
									.getText().toString();
							bundle.putString("key", key);
							bundle.putString("callbackurl", callbackurl);

							SharedPreferences sharedPreferences = mContext
									.getSharedPreferences(Constants.CONFIG,
											mContext.MODE_PRIVATE);

							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.putString(Constants.PAY_MODEL, payModel);
							editor.putInt(Constants.PAY_POSITION, position);

							editor.commit();
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("gameId", TTWAppService.gameid);
							map.put("gameName",
									Util.getCurrentApplicationName(mContext));
							map.put("productName",
									bundle.getString("productname"));
							map.put("money", bundle.getInt("money") + "");
							MobclickAgent.onEvent(mContext,
									"onEventChargeGame", map);
							if ("1".equals(clent_flag)) {// h5支付
								new H5Pay(mContext, bundle);
							} else {
								switch (parent_key) {
								case "wxpay":
									// 微信
									if (Util.checkPackage(mContext,
											"com.tencent.mm")) {
										new H5PayWeixin(mContext, bundle);
									} else {
										Util.toastText(mContext, "您未安装微信客户端");
										return;
									}
									break;
								case "alipay":
									// 支付宝
									new AliPay(mContext, bundle);
									break;
								case "ttb":
									// 奇币
									int sumMoney = Integer
											.valueOf(sumMoneyTxt.getText()
													.toString());
									if ((sumMoney * TTWAppService.ttbrate) > TTWAppService.ttb) {
										Util.toastText(mContext, "貌似奇币不够！快去充值吧，骚年!");
										return;
									}
									// Unlike the pay button's exact "1" match, here any value
									// containing "1" opens the password dialog.
									if (TTWAppService.isHasPsd.contains("1")) {
										int style = mContext
												.getResources()
												.getIdentifier(
														"BzsdkPayDialogThemeTransparent",
														"style",
														mContext.getPackageName());
										QibiPayDialog dialog = new QibiPayDialog(
												mContext, style, bundle);

										dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

											@Override
											public boolean onKey(
													DialogInterface dialog,
													int keyCode, KeyEvent event) {
												return false;
											}
										});
										dialog.show();
									} else {
										new QibiPay(mContext, bundle);
									}

									break;
								case "nowpay":
									if (key.contains("weixin")) {
										if (Util.checkPackage(mContext,
												"com.tencent.mm")) {
											new NowPay(mContext, bundle);
										} else {
											Util.toastText(mContext, "您未安装微信客户端");
											return;
										}
									} else {
										new NowPay(mContext, bundle);
									}
									break;

								default:
									break;
								}
							}
						}
					}

					@Override
					public void onFaild(int code, String msg) {
					}
				});
	}

	/**
	 * Reads the label of the context's own package through PackageManager. A NameNotFoundException
	 * is swallowed, which leaves applicationInfo null when it reaches getApplicationLabel.
	 */
	private String getCurrentApplicationName(Context context) {
		ApplicationInfo applicationInfo = null;
		PackageManager packageManager = null;
		try {
			packageManager = context.getApplicationContext()
					.getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {

		}
		String applicationName = (String) packageManager
				.getApplicationLabel(applicationInfo);
		return applicationName;
	}
}
