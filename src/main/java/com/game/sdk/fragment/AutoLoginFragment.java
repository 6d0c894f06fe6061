/*
 * Shows a spinning "logging in" view for the first remembered account and, after a two-second
 * pause, logs that account in unless the user switches account first. initView reads the saved
 * account list as JSON, picks an entry, fills the shared UserInfo from UserManager, starts the
 * animation and schedules the delayed login. The login goes through postUserLogin when a password
 * is known, and otherwise through postUserAutoLogin using mobile, token and country code saved in
 * preferences. Both requests update the shared UserInfo on success and go on to the small-account
 * screen. On failure they report to the listener and return to the login page.
 */
package com.game.sdk.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.game.sdk.TTWAppService;
import com.game.sdk.domain.GameUserResult;
import com.game.sdk.domain.LoginErrorMsg;
import com.game.sdk.domain.OnLoginListener;
import com.game.sdk.domain.UserData;
import com.game.sdk.domain.UserInfo;
import com.game.sdk.ui.SDKLoginActivity;
import com.game.sdk.util.Constants;
import com.game.sdk.util.DensityUtil;
import com.game.sdk.util.UserManager;
import com.game.sdk.util.Util;
import com.game.sdk.util.okhttputils.OkhttpRequestUtil;
import com.game.sdk.util.okhttputils.ServiceInterface;
import com.game.sdk.util.okhttputils.TCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AutoLoginFragment extends BaseFragment {
	/**
	 * Receives a LoginErrorMsg when either login request fails, so it must be set before the
	 * delayed login fires.
	 */
	private OnLoginListener loginListener;
	private ImageView iconRotate;
	private TextView loginUsername;
	private Button switchAccountBtn;

	/**
	 * The UserManager's UserInfo object, which the server login requests build on. It is first
	 * filled from the chosen stored account, then overwritten with the server reply.
	 */
	private UserInfo currentUserInfo;

	/**
	 * Preferences under Constants.AUTO_LOGIN_INFO. The editor stores the values that a later run's
	 * delayed login reads back.
	 */
	private SharedPreferences sp;
	private Editor editor;

	private View rlLayout;

	/**
	 * Set by the switch-account button and checked once by the delayed runnable, which then resets
	 * it. A tap within the two seconds stops the automatic login.
	 */
	private boolean cancelLogin = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId("login_rotate_view_layout"), null);
		sp = getActivity().getSharedPreferences(Constants.AUTO_LOGIN_INFO, Context.MODE_PRIVATE);
		editor = sp.edit();
		initView(view);
		return view;
	}

	public static final AutoLoginFragment newInstance() {
		return new AutoLoginFragment();
	}

	public OnLoginListener getLoginListener() {
		return loginListener;
	}

	public void setLoginListener(OnLoginListener loginListener) {
		this.loginListener = loginListener;
	}

	private void initView(View v) {
		rlLayout = v.findViewById(getViewId("rel_auto_login_layout"));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.dip2px(getActivity(), 215),
				DensityUtil.dip2px(getActivity(), 68));
		// setMargins takes pixels, so the 100 top margin is not scaled by density the way the 215
		// x 68 dp size is.
		params.setMargins(0, 100, 0, 0);
		rlLayout.setLayoutParams(params);
		iconRotate = (ImageView) v.findViewById(getViewId("icon_rotate"));
		loginUsername = (TextView) v.findViewById(getViewId("logining_uname"));
		switchAccountBtn = (Button) v.findViewById(getViewId("switch_account"));

		String accInfos = "";

		ArrayList<UserData> mArs = new ArrayList<UserData>();
		ArrayList<UserData> mAr = new ArrayList<UserData>();
		// Saved accounts are stored as a JSON array of UserData. An empty result leaves mArs
		// empty, which sends the user to the login page below.
		accInfos = Util.loadDataFromFile(getActivity(), "upsdk.db");

		if (!TextUtils.isEmpty(accInfos)) {
			try {
				Gson gson = new Gson();
				mArs = gson.fromJson(accInfos.toString(), new TypeToken<ArrayList<UserData>>() {
				}.getType());
			} catch (Exception e) {
				e.printStackTrace();
				// A parse error whose text mentions gson removes upsdk.db from the external
				// storage root, so that file's content is not parsed again.
				if (e.toString().contains("gson")) {
					File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
							"upsdk.db");
					if (file.exists() && file.isFile()) {
						file.delete();
					}
				}
			}
		}
		currentUserInfo = UserManager.getInstance(getActivity()).getUserInfo();
		// Defaults to true when the flag was never written, so a missing flag also forces the
		// manual login page.
		boolean isFirstInstall = getActivity().getSharedPreferences(Constants.CONFIG, Context.MODE_PRIVATE).getBoolean(
				Constants.NEWVERSION_ISFIRST_INSTALL, true);

		// Gson yields null for some inputs, hence the null check. goLogin(1) failures are
		// swallowed, e.g. when the host activity is not an SDKLoginActivity.
		if (mArs == null || mArs.size() == 0 || isFirstInstall) {
			try {
				((SDKLoginActivity) getActivity()).goLogin(1);
			} catch (Exception e) {
			}

		} else {

			// Copies each stored account and keeps, in mAr, only those whose C equals the current
			// application name. The first of these is preferred. If none match, the first of all
			// stored accounts is used.
			for (int i = 0; i < mArs.size(); i++) {
				UserData ud = new UserData();
				ud.setA(mArs.get(i).getA());
				ud.setB(mArs.get(i).getB());
				ud.setC(mArs.get(i).getC());
				ud.setP(mArs.get(i).getP());
				if (Util.getCurrentApplicationName(getActivity()).equals(mArs.get(i).getC())) {
					mAr.add(ud);
				}
			}

			if (mAr.size() != 0) {
				// Field P is shown and used as the username unless it is the empty string, in
				// which case field A is used. Field B becomes the password either way.
				if ("".equals(mAr.get(0).getP())) {
					loginUsername.setText(mAr.get(0).getA());
					currentUserInfo.username = mAr.get(0).getA();
				} else {
					loginUsername.setText(mAr.get(0).getP());
					currentUserInfo.username = mAr.get(0).getP();
				}
				currentUserInfo.password = mAr.get(0).getB();
				currentUserInfo.userType = "1";
			} else {
				if ("".equals(mArs.get(0).getP())) {
					loginUsername.setText(mArs.get(0).getA());
					currentUserInfo.username = mArs.get(0).getA();
				} else {
					loginUsername.setText(mArs.get(0).getP());
					currentUserInfo.username = mArs.get(0).getP();
				}
				currentUserInfo.password = mArs.get(0).getB();
				currentUserInfo.userType = "1";
			}

			// Turns the icon 0 to 359 degrees about its centre at a constant rate, one turn per
			// 888 ms, restarting forever until the view goes away.
			RotateAnimation ra = new RotateAnimation(0f, 359f, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			ra.setInterpolator(new LinearInterpolator());
			ra.setDuration(888);
			ra.setRepeatCount(Animation.INFINITE);
			ra.setStartOffset(0);
			ra.setRepeatMode(Animation.RESTART);
			iconRotate.startAnimation(ra);
			switchAccountBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelLogin = true;
					// When a user is logged in, a logout request is sent first. Success or failure
					// both lead to the login page, so a network error cannot trap the user here.
					if (UserManager.getInstance(getActivity()).checkLogin()) {
						// Log the current user out on the server before going back to the login page
						Map<String, Object> logoutParams = new HashMap<String, Object>();
						logoutParams.put("username", currentUserInfo.username);
						logoutParams.put("device", currentUserInfo.device);
						logoutParams.put("imeil", currentUserInfo.imeil);
						logoutParams.put("gameid", TTWAppService.gameid);
						logoutParams.put("agent", TTWAppService.agentid);
						OkhttpRequestUtil.get(AutoLoginFragment.this.getActivity(), ServiceInterface.getGameUserLogout,
								logoutParams,
								new TCallback<GameUserResult>(AutoLoginFragment.this.getActivity(),
										GameUserResult.class) {

									@Override
									public void onSuccess(GameUserResult u, int code) {
										try {
											((SDKLoginActivity) AutoLoginFragment.this.getActivity()).goLogin(1);
										} catch (Exception e) {
										}
									}

									@Override
									public void onFaild(int code, String msg) {
										try {
											((SDKLoginActivity) AutoLoginFragment.this.getActivity()).goLogin(1);
										} catch (Exception e) {
										}
									}
								});
					} else {
						try {
							((SDKLoginActivity) getActivity()).goLogin(1);
						} catch (Exception e) {
						}
					}
				}
			});

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The fragment may have been detached during the two-second delay, so a null
					// activity aborts as well.
					if (cancelLogin || getActivity() == null) {
						cancelLogin = false;
						return;
					}
					SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
							Constants.AUTO_LOGIN_INFO, Context.MODE_PRIVATE);
					String mobile = sharedPreferences.getString("mobile", "");
					String token = sharedPreferences.getString("token", "");
					String openid = sharedPreferences.getString("openid", "");
					int country_code = sharedPreferences.getInt("country_code", 0);
					// Without a password the saved country code decides the route. The first two
					// branches together cover every non-zero code. Only 0, the default when
					// nothing was saved, falls through to the login page. Example: a stored 86
					// takes the second branch and calls postUserAutoLogin.
					if (TextUtils.isEmpty(currentUserInfo.password)) {
						if (country_code == 10000
								|| country_code == 10001) {
							postUserAutoLogin(country_code, mobile, token, openid);
						} else if (!(country_code == 0 || country_code == 10000
								|| country_code == 10001)) {
							postUserAutoLogin(country_code, mobile, token, openid);
						} else {
							((SDKLoginActivity) getActivity()).goLogin(1);
						}
					} else {
						postUserLogin();
					}
				}
			}, 2000);
		}
	}

	/**
	 * Token-based login for accounts without a stored password. The country code picks the
	 * login_type sent: 10000 gives "1", 10001 gives "0", and any other value gives "2" with the
	 * code itself sent as country_code.
	 */
	private void postUserAutoLogin(final int country_code, final String mobile, final String token, final String openid) {
		Map<String, Object> params = new HashMap<String, Object>();
		if (country_code == 10000) {
			params.put("login_type", "1");
		} else if (country_code == 10001) {
			params.put("login_type", "0");
		} else {
			params.put("login_type", "2");
			params.put("country_code", country_code);
		}
		params.put("mobile", mobile);
		params.put("token", token);
		params.put("openid", openid);
		params.put("device", currentUserInfo.device);
		params.put("imeil", currentUserInfo.imeil);
		params.put("gameid", TTWAppService.gameid);
		params.put("appid", TTWAppService.appid);
		params.put("agent", TTWAppService.agentid);

		OkhttpRequestUtil.post(getActivity(), ServiceInterface.postMemberAl, params,
				new TCallback<GameUserResult>(getActivity(), GameUserResult.class) {

					@Override
					public void onSuccess(final GameUserResult u, int code) {
						try {
							// The server's username replaces the stored one, and the password is
							// cleared, since this login relies on the token.
							currentUserInfo.userType = "1";
							currentUserInfo.username = u.getApp_username();
							currentUserInfo.password = "";
							currentUserInfo.sign = u.getApp_sign();
							currentUserInfo.loginTime = u.getApp_logintime();
							currentUserInfo.uid = u.getUid();
							currentUserInfo.phone = u.getMobile();
							currentUserInfo.appuid = u.getApp_uid();
							currentUserInfo.birthday = u.getBirthday();
							currentUserInfo.loginToken = u.getToken();
							UserManager.getInstance(getActivity()).setUserInfo(currentUserInfo);
							Util.getGameMsg(getActivity());

							// Saving the returned phone, token and code lets the next delayed
							// login take this same token path again. The openid is not rewritten
							// here.
							editor.putString("mobile", currentUserInfo.phone);
							editor.putString("token", currentUserInfo.loginToken);
							editor.putInt("country_code", country_code);
							editor.commit();

							((SDKLoginActivity) getActivity()).goSmallAccountLogin();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFaild(int code, String msg) {
						TTWAppService.isLoginSuccess = false;
						LoginErrorMsg erromsg = new LoginErrorMsg(code, msg);
						loginListener.loginError(erromsg);
						makeToastShort(msg);
						try {
							((SDKLoginActivity) getActivity()).goLogin(1);
						} catch (Exception e) {
						}
					}
				});
	}

	/**
	 * Password login with the username and password taken from the chosen stored account.
	 */
	private void postUserLogin() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", currentUserInfo.username);
		params.put("password", currentUserInfo.password);
		params.put("device", currentUserInfo.device);
		params.put("imeil", currentUserInfo.imeil);
		params.put("gameid", TTWAppService.gameid);
		params.put("appid", TTWAppService.appid);
		params.put("agent", TTWAppService.agentid);

		OkhttpRequestUtil.post(getActivity(), ServiceInterface.postGameUserLogin, params,
				new TCallback<GameUserResult>(getActivity(), GameUserResult.class) {

					@Override
					public void onSuccess(GameUserResult u, int code) {
						try {
							// Fills the shared UserInfo from the reply but keeps the stored
							// password. It does not write the auto-login preferences.
							currentUserInfo.userType = "1";
							currentUserInfo.username = u.getApp_username();
							currentUserInfo.sign = u.getApp_sign();
							currentUserInfo.loginTime = u.getApp_logintime();
							currentUserInfo.uid = u.getUid();
							currentUserInfo.phone = u.getMobile();
							currentUserInfo.appuid = u.getApp_uid();
							currentUserInfo.birthday = u.getBirthday();
							currentUserInfo.loginToken = u.getToken();
							UserManager.getInstance(getActivity()).setUserInfo(currentUserInfo);
							Util.getGameMsg(getActivity());
							((SDKLoginActivity) getActivity()).goSmallAccountLogin();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFaild(int code, String msg) {
						TTWAppService.isLoginSuccess = false;
						LoginErrorMsg erromsg = new LoginErrorMsg(code, msg);
						loginListener.loginError(erromsg);
						makeToastShort(msg);
						try {
							((SDKLoginActivity) getActivity()).goLogin(1);
						} catch (Exception e) {
						}
					}
				});

	}
}
