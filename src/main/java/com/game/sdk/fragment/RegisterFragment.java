/*
 * Creates an account from a username and password and logs straight in with it. It reuses the
 * account login layout: the title is changed, the submit button is relabelled, the link row is
 * hidden and the back link is shown. Submit posts the credentials to the register endpoint.
 * Success goes to fillLoginUser with the typed password, so the new account is handled like a
 * login, while failure only shows the server message. Back returns to account login through
 * goLogin(0).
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

import com.game.sdk.domain.GameUserResult;
import com.game.sdk.domain.OnLoginListener;
import com.game.sdk.ui.SDKLoginActivity;
import com.game.sdk.util.okhttputils.OkhttpRequestUtil;
import com.game.sdk.util.okhttputils.ServiceInterface;
import com.game.sdk.util.okhttputils.TCallback;

import java.util.Map;

/**
 * 注册账号，成功后直接登录
 */
public class RegisterFragment extends BaseFragment implements View.OnClickListener {
	private OnLoginListener loginListener;
	private EditText etUsername;
	private EditText etPassword;
	private Button btnRegister;
	private TextView tvBack;

	public void setLoginListener(OnLoginListener loginListener) {
		this.loginListener = loginListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Shares the account login layout: the login links are hidden and the back link shown.
		View view = inflater.inflate(getLayoutId("login_account_layout"), null);
		((TextView) view.findViewById(getViewId("tv_account_title"))).setText("注册账号");
		// Hiding this row removes the shared layout's login links from this screen.
		view.findViewById(getViewId("lin_account_links")).setVisibility(View.GONE);
		etUsername = (EditText) view.findViewById(getViewId("et_account_username"));
		etPassword = (EditText) view.findViewById(getViewId("et_account_password"));
		btnRegister = (Button) view.findViewById(getViewId("btn_account_submit"));
		tvBack = (TextView) view.findViewById(getViewId("tv_account_back"));
		btnRegister.setText("注册");
		// The back link is shown here because it is this screen's route back to account login.
		tvBack.setVisibility(View.VISIBLE);
		btnRegister.setOnClickListener(this);
		tvBack.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v == tvBack) {
			((SDKLoginActivity) getActivity()).goLogin(0);
		} else if (v == btnRegister) {
			register();
		}
	}

	private void register() {
		String username = etUsername.getText().toString().trim();
		// Kept untrimmed and final, so the callback passes the exact typed password to
		// fillLoginUser.
		final String password = etPassword.getText().toString();
		// An empty field stops here with a toast before any request is made.
		if (TextUtils.isEmpty(username)) {
			makeToastShort("请输入账号");
			return;
		}
		if (TextUtils.isEmpty(password)) {
			makeToastShort("请输入密码");
			return;
		}
		Map<String, Object> params = loginParams();
		params.put("username", username);
		params.put("password", password);
		OkhttpRequestUtil.post(getActivity(), ServiceInterface.postGameUserRegister, params,
				new TCallback<GameUserResult>(getActivity(), GameUserResult.class) {
					@Override
					public void onSuccess(GameUserResult u, int code) {
						fillLoginUser(u, password);
					}

					@Override
					public void onFaild(int code, String msg) {
						// Unlike the login screens, a failed registration leaves
						// TTWAppService.isLoginSuccess untouched and reports only by toast.
						makeToastShort(msg);
					}
				});
	}
}
