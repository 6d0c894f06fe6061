/*
 * Asks for the game-coin payment password and starts the payment with it. Confirm with a non-empty
 * trimmed password stores it in the caller's bundle under "ttbpwd", constructs QibiPay, which
 * sends the order at once, and closes the dialog. An empty password only shows a toast. Cancel
 * just closes the dialog, and touches outside do not close it.
 */
package com.game.sdk.pay;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.game.sdk.util.Util;

/**
 * 奇币支付密码对话框
 */
public class QibiPayDialog extends Dialog {

	private Context mContext;
	private Bundle bundle;
	private EditText etPwd;

	public QibiPayDialog(Context context, int theme, Bundle bundle) {
		super(context, theme);
		this.mContext = context;
		this.bundle = bundle;
		init();
	}

	private int getIdentifier(String name, String type) {
		return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
	}

	private void init() {
		setContentView(getIdentifier("dialog_qibi_pay", "layout"));
		setCanceledOnTouchOutside(false);
		etPwd = (EditText) findViewById(getIdentifier("et_qibi_pay_pwd", "id"));
		findViewById(getIdentifier("btn_qibi_pay_confirm", "id")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pwd = etPwd.getText().toString().trim();
				if (TextUtils.isEmpty(pwd)) {
					Util.toastText(mContext, "请输入奇币支付密码");
					return;
				}
				// The caller's bundle itself is changed, so the password stays in it after the
				// dialog closes.
				bundle.putString("ttbpwd", pwd);
				new QibiPay(mContext, bundle);
				dismiss();
			}
		});
		findViewById(getIdentifier("btn_qibi_pay_cancel", "id")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
