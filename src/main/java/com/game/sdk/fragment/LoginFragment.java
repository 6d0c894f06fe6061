/*
 * Shows the account-and-password login form, prefilled from the most recent account saved as JSON
 * in a file on external storage. Taps are routed by onClick: the submit button posts username and
 * password to the user-login endpoint, and the other links ask the hosting SDKLoginActivity to
 * switch to register, forgotten-password, phone or one-click login. A successful reply goes to
 * fillLoginUser with the typed password. A failure clears TTWAppService.isLoginSuccess, shows the
 * server message and reports it to the listener, if one was set.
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

import com.game.sdk.TTWAppService;
import com.game.sdk.domain.GameUserResult;
import com.game.sdk.domain.LoginErrorMsg;
import com.game.sdk.domain.OnLoginListener;
import com.game.sdk.domain.UserData;
import com.game.sdk.ui.SDKLoginActivity;
import com.game.sdk.util.Util;
import com.game.sdk.util.okhttputils.OkhttpRequestUtil;
import com.game.sdk.util.okhttputils.ServiceInterface;
import com.game.sdk.util.okhttputils.TCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Map;

/**
 * 账号密码登录
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Set through setLoginListener; while it stays null, login failures are only shown as a toast.
	 */
	private OnLoginListener loginListener;
	private EditText etUsername;
	private EditText etPassword;
	private Button btnLogin;
	private TextView tvRegister;
	private TextView tvForget;
	private TextView tvPhone;
	private TextView tvOneClike;

	public void setLoginListener(OnLoginListener loginListener) {
		this.loginListener = loginListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId("login_account_layout"), null);
		etUsername = (EditText) view.findViewById(getViewId("et_account_username"));
		etPassword = (EditText) view.findViewById(getViewId("et_account_password"));
		btnLogin = (Button) view.findViewById(getViewId("btn_account_submit"));
		tvRegister = (TextView) view.findViewById(getViewId("tv_account_register"));
		tvForget = (TextView) view.findViewById(getViewId("tv_account_forget"));
		tvPhone = (TextView) view.findViewById(getViewId("tv_account_phone"));
		tvOneClike = (TextView) view.findViewById(getViewId("tv_account_one_clike"));
		btnLogin.setOnClickListener(this);
		tvRegister.setOnClickListener(this);
		tvForget.setOnClickListener(this);
		tvPhone.setOnClickListener(this);
		tvOneClike.setOnClickListener(this);
		// Runs after all fields are bound, since getSqliteUser does nothing while etUsername is
		// still null.
		getSqliteUser();
		return view;
	}

	/**
	 * 读取SD卡里最近登录的账号
	 */
	public void getSqliteUser() {
		// getSqliteUser is public, so it can be called before onCreateView has bound the fields;
		// it then returns quietly.
		if (etUsername == null) {
			return;
		}
		try {
			// The file holds a JSON array of UserData; a missing or unreadable file yields "" and
			// nothing is filled.
			String accInfos = Util.loadDataFromFile(getActivity(), "upsdk.db");
			if (TextUtils.isEmpty(accInfos)) {
				return;
			}
			ArrayList<UserData> users = new Gson().fromJson(accInfos, new TypeToken<ArrayList<UserData>>() {
			}.getType());
			if (users != null && users.size() > 0) {
				// Only the first entry is used: its getA value becomes the account and its getB
				// value the password.
				etUsername.setText(users.get(0).getA());
				etPassword.setText(users.get(0).getB());
			}
		} catch (Exception e) {
			// Malformed JSON lands here and leaves both fields as they were.
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// The cast requires this fragment to be hosted by SDKLoginActivity; any other host throws
		// a ClassCastException on the first tap.
		SDKLoginActivity activity = (SDKLoginActivity) getActivity();
		if (v == btnLogin) {
			login();
		} else if (v == tvRegister) {
			activity.goRegister();
		} else if (v == tvForget) {
			activity.goForgetPassword();
		} else if (v == tvPhone) {
			// PhoneLoginFragment's back link returns to the one-click screen only when fragmentTag
			// is 1, so 0 makes it come back to this account form.
			SDKLoginActivity.fragmentTag = 0;
			activity.goPhoneLogin();
		} else if (v == tvOneClike) {
			activity.goOneClikeLogin();
		}
	}

	private void login() {
		String username = etUsername.getText().toString().trim();
		// The password is not trimmed, so leading or trailing spaces are sent as typed, unlike the
		// username.
		final String password = etPassword.getText().toString();
		// An empty field stops here with a toast, and no request is sent.
		if (TextUtils.isEmpty(username)) {
			makeToastShort("请输入账号");
			return;
		}
		if (TextUtils.isEmpty(password)) {
			makeToastShort("请输入密码");
			return;
		}
		// loginParams supplies the shared request fields; the credentials are added on top of
		// them.
		Map<String, Object> params = loginParams();
		params.put("username", username);
		params.put("password", password);
		OkhttpRequestUtil.post(getActivity(), ServiceInterface.postGameUserLogin, params,
				new TCallback<GameUserResult>(getActivity(), GameUserResult.class) {
					@Override
					public void onSuccess(GameUserResult u, int code) {
						// The typed password is passed on together with the server's user data.
						fillLoginUser(u, password);
					}

					@Override
					public void onFaild(int code, String msg) {
						// A failure marks the SDK as not logged in before the user and the
						// listener are told.
						TTWAppService.isLoginSuccess = false;
						makeToastShort(msg);
						if (loginListener != null) {
							loginListener.loginError(new LoginErrorMsg(code, msg));
						}
					}
				});
	}
}
