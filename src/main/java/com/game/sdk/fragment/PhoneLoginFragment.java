/*
 * Implements login by mobile number and SMS code. The get-code button passes the trimmed number to
 * sendSmsCode with purpose "login", and the submit button posts number, code and country code 86
 * to the phone-login endpoint. On success the number, the returned token and the country code are
 * saved in the AUTO_LOGIN_INFO preferences before fillLoginUser runs with an empty password. On
 * failure TTWAppService.isLoginSuccess is cleared, the message is shown and the listener, if set,
 * gets the error. The back link chooses its target from SDKLoginActivity.fragmentTag.
 */
package com.game.sdk.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.game.sdk.TTWAppService;
import com.game.sdk.domain.GameUserResult;
import com.game.sdk.domain.LoginErrorMsg;
import com.game.sdk.domain.OnLoginListener;
import com.game.sdk.ui.SDKLoginActivity;
import com.game.sdk.util.Constants;
import com.game.sdk.util.okhttputils.OkhttpRequestUtil;
import com.game.sdk.util.okhttputils.ServiceInterface;
import com.game.sdk.util.okhttputils.TCallback;

import java.util.Map;

/**
 * 手机号+验证码登录
 */
public class PhoneLoginFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Only the failure path uses this listener, and it may stay null.
	 */
	private OnLoginListener loginListener;
	private EditText etMobile;
	private EditText etCode;
	private Button btnGetCode;
	private Button btnLogin;
	private TextView tvBack;

	public void setLoginListener(OnLoginListener loginListener) {
		this.loginListener = loginListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId("login_phone_code_layout"), null);
		etMobile = (EditText) view.findViewById(getViewId("et_phone_mobile"));
		etCode = (EditText) view.findViewById(getViewId("et_phone_code"));
		btnGetCode = (Button) view.findViewById(getViewId("btn_phone_get_code"));
		btnLogin = (Button) view.findViewById(getViewId("btn_phone_submit"));
		tvBack = (TextView) view.findViewById(getViewId("tv_phone_back"));
		btnGetCode.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		tvBack.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v == btnGetCode) {
			// This line does no check of its own, so an empty field is passed on as "".
			sendSmsCode(etMobile.getText().toString().trim(), "login");
		} else if (v == btnLogin) {
			phoneLogin();
		} else if (v == tvBack) {
			// When fragmentTag is 1, back goes to one-click login. Any other value, such as the 0
			// that LoginFragment sets before opening this screen, goes to account login through
			// goLogin(0).
			if (SDKLoginActivity.fragmentTag == 1) {
				((SDKLoginActivity) getActivity()).goOneClikeLogin();
			} else {
				((SDKLoginActivity) getActivity()).goLogin(0);
			}
		}
	}

	private void phoneLogin() {
		final String mobile = etMobile.getText().toString().trim();
		String smsCode = etCode.getText().toString().trim();
		// An empty number or code stops here with a toast, and no request is sent.
		if (TextUtils.isEmpty(mobile)) {
			makeToastShort("请输入手机号");
			return;
		}
		if (TextUtils.isEmpty(smsCode)) {
			makeToastShort("请输入验证码");
			return;
		}
		Map<String, Object> params = loginParams();
		params.put("mobile", mobile);
		params.put("code", smsCode);
		// The country code is fixed at 86, both here and in the saved auto-login data.
		params.put("country_code", 86);
		OkhttpRequestUtil.post(getActivity(), ServiceInterface.postPhoneLogin, params,
				new TCallback<GameUserResult>(getActivity(), GameUserResult.class) {
					@Override
					public void onSuccess(GameUserResult u, int code) {
						// Auto login later sends login_type 2 with these.
						SharedPreferences.Editor editor = getActivity().getSharedPreferences(Constants.AUTO_LOGIN_INFO,
								Context.MODE_PRIVATE).edit();
						// mobile is final so this callback can still read it after phoneLogin has
						// returned.
						editor.putString("mobile", mobile);
						editor.putString("token", u.getToken());
						editor.putInt("country_code", 86);
						// commit writes synchronously, so the saved data is on disk before
						// fillLoginUser runs.
						editor.commit();
						// This login has no password, so an empty string is passed.
						fillLoginUser(u, "");
					}

					@Override
					public void onFaild(int code, String msg) {
						// As in account login, a failure marks the SDK as not logged in before the
						// message is shown.
						TTWAppService.isLoginSuccess = false;
						makeToastShort(msg);
						if (loginListener != null) {
							loginListener.loginError(new LoginErrorMsg(code, msg));
						}
					}
				});
	}
}
