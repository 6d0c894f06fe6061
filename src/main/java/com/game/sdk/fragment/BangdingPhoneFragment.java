/*
 * Binds a phone number to the logged-in account, reusing the shared phone-code layout with its own
 * title and button texts. "Get code" sends an SMS code of type "bind". Bind checks both fields,
 * then posts them with the account's sdk_uid, token and username. On success it writes the number
 * into the shared UserInfo and closes the activity. "Later" closes the activity without binding.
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
import com.game.sdk.domain.UserInfo;
import com.game.sdk.util.UserManager;
import com.game.sdk.util.okhttputils.OkhttpRequestUtil;
import com.game.sdk.util.okhttputils.ServiceInterface;
import com.game.sdk.util.okhttputils.TCallback;

import java.util.HashMap;
import java.util.Map;

public class BangdingPhoneFragment extends BaseFragment implements View.OnClickListener {
	private EditText etMobile;
	private EditText etCode;
	private Button btnGetCode;
	private Button btnBind;
	private TextView tvLater;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's XML layout params are dropped. The password
		// reset screen uses the same layout.
		View view = inflater.inflate(getLayoutId("login_phone_code_layout"), null);
		((TextView) view.findViewById(getViewId("tv_phone_title"))).setText("绑定手机号");
		etMobile = (EditText) view.findViewById(getViewId("et_phone_mobile"));
		etCode = (EditText) view.findViewById(getViewId("et_phone_code"));
		btnGetCode = (Button) view.findViewById(getViewId("btn_phone_get_code"));
		btnBind = (Button) view.findViewById(getViewId("btn_phone_submit"));
		tvLater = (TextView) view.findViewById(getViewId("tv_phone_back"));
		btnBind.setText("立即绑定");
		tvLater.setText("稍后绑定");
		btnGetCode.setOnClickListener(this);
		btnBind.setOnClickListener(this);
		tvLater.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Each view is compared by identity against the fields set in onCreateView.
		if (v == btnGetCode) {
			sendSmsCode(etMobile.getText().toString().trim(), "bind");
		} else if (v == btnBind) {
			bindPhone();
		} else if (v == tvLater) {
			getActivity().finish();
		}
	}

	private void bindPhone() {
		// Declared final so the callback can store it. Only emptiness is checked before sending.
		final String mobile = etMobile.getText().toString().trim();
		String smsCode = etCode.getText().toString().trim();
		if (TextUtils.isEmpty(mobile)) {
			makeToastShort("请输入手机号");
			return;
		}
		if (TextUtils.isEmpty(smsCode)) {
			makeToastShort("请输入验证码");
			return;
		}
		UserInfo u = UserManager.getInstance(getActivity()).getUserInfo();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sdk_uid", u.appuid);
		params.put("token", u.loginToken);
		params.put("username", u.username);
		params.put("mobile", mobile);
		params.put("code", smsCode);
		OkhttpRequestUtil.post(getActivity(), ServiceInterface.postBindPhone, params,
				new TCallback<GameUserResult>(getActivity(), GameUserResult.class) {
					@Override
					public void onSuccess(GameUserResult result, int code) {
						// Sets the phone on whatever UserInfo UserManager returns now, not on the
						// object read before the request.
						UserManager.getInstance(getActivity()).getUserInfo().phone = mobile;
						makeToastShort("绑定成功");
						getActivity().finish();
					}

					@Override
					public void onFaild(int code, String msg) {
						// Shows the server message as given and keeps the screen open for another
						// try.
						makeToastShort(msg);
					}
				});
	}
}
