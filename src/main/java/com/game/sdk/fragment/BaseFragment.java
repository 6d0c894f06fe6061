/*
 * Gives the login-flow fragments shared helpers: resource lookup by name, toasts that check for a
 * null activity, and requests several screens repeat. loginParams builds the device and game part
 * of a login request. fillLoginUser copies a login reply into the shared UserInfo and moves
 * SDKLoginActivity on to its small-account step. sendSmsCode requests a verification code, and
 * AgreePrivacy records consent. fillLoginUser casts the host activity, so it needs
 * SDKLoginActivity as the host.
 */
package com.game.sdk.fragment;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.game.sdk.TTWAppService;
import com.game.sdk.domain.GameUserResult;
import com.game.sdk.domain.UserInfo;
import com.game.sdk.ui.SDKLoginActivity;
import com.game.sdk.util.UserManager;
import com.game.sdk.util.Util;
import com.game.sdk.util.okhttputils.OkhttpRequestUtil;
import com.game.sdk.util.okhttputils.ServiceInterface;
import com.game.sdk.util.okhttputils.TCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses declare private initView/postUserLogin/... and static newInstance(), so none of those
 * names may appear here as inheritable members.
 */
public abstract class BaseFragment extends Fragment {

	public int getLayoutId(String name) {
		// Resources come from the fragment and the package name from its activity. Both need the
		// fragment attached, and a missing name gives 0.
		return getResources().getIdentifier(name, "layout", getActivity().getPackageName());
	}

	public int getViewId(String name) {
		return getResources().getIdentifier(name, "id", getActivity().getPackageName());
	}

	public void makeToastShort(String msg) {
		// A detached fragment, such as one getting a reply after its screen closed, shows nothing.
		if (getActivity() != null) {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		}
	}

	public void makeToastLong(String msg) {
		if (getActivity() != null) {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 同意隐私协议，服务端之后不再要求弹窗
	 */
	public void AgreePrivacy() {
		UserInfo u = UserManager.getInstance(getActivity()).getUserInfo();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("gameid", TTWAppService.gameid);
		params.put("sdk_uid", u.appuid);
		params.put("token", u.loginToken);
		params.put("username", u.username);
		// Both callbacks are empty, so the result is never shown or retried.
		OkhttpRequestUtil.post(getActivity(), ServiceInterface.postAgreePrivacy, params,
				new TCallback<GameUserResult>(getActivity(), GameUserResult.class) {
					@Override
					public void onSuccess(GameUserResult result, int code) {
					}

					@Override
					public void onFaild(int code, String msg) {
					}
				});
	}

	/** The device and game params every login request sends, as AutoLoginFragment.postUserLogin does. */
	Map<String, Object> loginParams() {
		UserInfo u = UserManager.getInstance(getActivity()).getUserInfo();
		Map<String, Object> params = new HashMap<String, Object>();
		// Read fresh on each call, so the ids that TTWSDKManager.getInstance loads into
		// TTWAppService must already be set.
		params.put("device", u.device);
		params.put("imeil", u.imeil);
		params.put("gameid", TTWAppService.gameid);
		params.put("appid", TTWAppService.appid);
		params.put("agent", TTWAppService.agentid);
		return params;
	}

	/** Fills the shared user from a login reply, then goes on to the small accounts. */
	void fillLoginUser(GameUserResult r, String password) {
		UserInfo u = UserManager.getInstance(getActivity()).getUserInfo();
		// userType is always set to "1" here, and password is stored exactly as the caller passes
		// it.
		u.userType = "1";
		u.username = r.getApp_username();
		u.password = password;
		u.sign = r.getApp_sign();
		u.loginTime = r.getApp_logintime();
		u.uid = r.getUid();
		u.phone = r.getMobile();
		u.appuid = r.getApp_uid();
		u.birthday = r.getBirthday();
		u.loginToken = r.getToken();
		// Writes the same object back, then loads game messages before the small-account step.
		UserManager.getInstance(getActivity()).setUserInfo(u);
		Util.getGameMsg(getActivity());
		((SDKLoginActivity) getActivity()).goSmallAccountLogin();
	}

	/** type: "login", "forget" or "bind" */
	void sendSmsCode(String mobile, String type) {
		// An empty number stops here, and no request is sent.
		if (TextUtils.isEmpty(mobile)) {
			makeToastShort("请输入手机号");
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", mobile);
		params.put("type", type);
		OkhttpRequestUtil.post(getActivity(), ServiceInterface.getSmsCode, params,
				new TCallback<GameUserResult>(getActivity(), GameUserResult.class) {
					@Override
					public void onSuccess(GameUserResult result, int code) {
						makeToastShort("验证码已发送");
					}

					@Override
					public void onFaild(int code, String msg) {
						makeToastShort(msg);
					}
				});
	}
}
