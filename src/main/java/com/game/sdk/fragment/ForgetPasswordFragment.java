/*
 * Resets a forgotten password by phone. It shows the shared phone-code layout with the password
 * field made visible. "Get code" sends an SMS code of type "forget", and submit posts the mobile,
 * code and new password. Both success and the back view return through
 * SDKLoginActivity.goLogin(0).
 */
package com.game.sdk.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.game.sdk.TTWSDKManager;
import com.game.sdk.domain.GameUserResult;
import com.game.sdk.domain.OnLoginListener;
import com.game.sdk.ui.SDKLoginActivity;
import com.game.sdk.util.okhttputils.OkhttpRequestUtil;
import com.game.sdk.util.okhttputils.ServiceInterface;
import com.game.sdk.util.okhttputils.TCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 忘记密码：手机号+验证码设置新密码，然后回到账号登录
 */
public class ForgetPasswordFragment extends BaseFragment implements View.OnClickListener {
	private OnLoginListener loginListener;
	private TTWSDKManager.OnLoginFloatShowListener onLoginFloatShowListener;
	private EditText etMobile;
	private EditText etCode;
	private EditText etPassword;
	private Button btnGetCode;
	private Button btnSubmit;
	private TextView tvBack;

	public void setLoginListener(OnLoginListener loginListener) {
		this.loginListener = loginListener;
	}

	public void setOnLoginFloatShowListener(TTWSDKManager.OnLoginFloatShowListener onLoginFloatShowListener) {
		this.onLoginFloatShowListener = onLoginFloatShowListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Same layout as the bind screen, which leaves et_phone_password alone; this screen is the
		// one that makes it visible.
		View view = inflater.inflate(getLayoutId("login_phone_code_layout"), null);
		((TextView) view.findViewById(getViewId("tv_phone_title"))).setText("找回密码");
		etMobile = (EditText) view.findViewById(getViewId("et_phone_mobile"));
		etCode = (EditText) view.findViewById(getViewId("et_phone_code"));
		etPassword = (EditText) view.findViewById(getViewId("et_phone_password"));
		btnGetCode = (Button) view.findViewById(getViewId("btn_phone_get_code"));
		btnSubmit = (Button) view.findViewById(getViewId("btn_phone_submit"));
		tvBack = (TextView) view.findViewById(getViewId("tv_phone_back"));
		etPassword.setVisibility(View.VISIBLE);
		btnSubmit.setText("确认修改");
		btnGetCode.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
		tvBack.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v == btnGetCode) {
			sendSmsCode(etMobile.getText().toString().trim(), "forget");
		} else if (v == btnSubmit) {
			resetPassword();
		} else if (v == tvBack) {
			((SDKLoginActivity) getActivity()).goLogin(0);
		}
	}

	private void resetPassword() {
		String mobile = etMobile.getText().toString().trim();
		String smsCode = etCode.getText().toString().trim();
		// Unlike mobile and code, the password is not trimmed. Spaces are sent as typed, so "  "
		// passes the empty check below.
		String password = etPassword.getText().toString();
		if (TextUtils.isEmpty(mobile)) {
			makeToastShort("请输入手机号");
			return;
		}
		if (TextUtils.isEmpty(smsCode)) {
			makeToastShort("请输入验证码");
			return;
		}
		if (TextUtils.isEmpty(password)) {
			makeToastShort("请输入新密码");
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", mobile);
		params.put("code", smsCode);
		params.put("password", password);
		// No account token is sent; the SMS code is what ties the request to the number.
		OkhttpRequestUtil.post(getActivity(), ServiceInterface.postForgetPassword, params,
				new TCallback<GameUserResult>(getActivity(), GameUserResult.class) {
					@Override
					public void onSuccess(GameUserResult u, int code) {
						makeToastShort("密码修改成功");
						((SDKLoginActivity) getActivity()).goLogin(0);
					}

					@Override
					public void onFaild(int code, String msg) {
						// The entered values stay in place, so the user can retry.
						makeToastShort(msg);
					}
				});
	}
}
