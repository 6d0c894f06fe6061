/*
 * Shows the one-tap carrier login screen and sends the user to the other login methods.
 * onCreateView loads the saved user info and the auto-login preferences, then initView binds the
 * widgets, pre-checks the agreement box on later installs, labels the carrier and asks the server
 * whether client-app authorization login should be offered. onResume posts configProtocol to
 * rebuild the agreement links. The login button gets a token from AuthHelper and posts it to the
 * server, while the client-app icon runs the authorization SDK and posts the returned openid. Both
 * success paths fill the shared userInfo, save mobile, token and a country_code marker to the
 * auto-login preferences, store the user and move the activity to the small-account step.
 */
package com.game.sdk.fragment;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Browser;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.game.sdk.TTWAppService;
import com.game.sdk.bzlogin.BzLoginSDKManager;
import com.game.sdk.bzlogin.LoginErrorMsg;
import com.game.sdk.bzlogin.LogincallBack;
import com.game.sdk.bzlogin.OnAuthLoginListener;
import com.game.sdk.domain.GameMsgHint;
import com.game.sdk.domain.GameUserResult;
import com.game.sdk.domain.OnLoginListener;
import com.game.sdk.domain.UserData;
import com.game.sdk.domain.UserInfo;
import com.game.sdk.ui.SDKLoginActivity;
import com.game.sdk.util.Constants;
import com.game.sdk.util.DensityUtil;
import com.game.sdk.util.PrivacySpan;
import com.game.sdk.util.UserManager;
import com.game.sdk.util.Util;
import com.game.sdk.util.okhttputils.OkhttpRequestUtil;
import com.game.sdk.util.okhttputils.ServiceInterface;
import com.game.sdk.util.okhttputils.TCallback;
import com.xuanwu.jiyansdk.AuthHelper;
import com.xuanwu.jiyansdk.GlobalAuthInfo;
import com.xuanwu.jiyansdk.utils.CompletionCallback;
import com.xuanwu.jiyansdk.utils.JiYanException;
import com.xuanwu.jiyansdk.utils.NetworkInfo;
import com.xuanwu.jiyansdk.utils.OperatorType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一键登录
 */
public class OneClikeLoginFragment extends BaseFragment implements android.view.View.OnClickListener {
    /**
     * Receives the error when either server login request fails; both failure callbacks call it
     * directly, so it must be set through setLoginListener before a login attempt can fail.
     */
    private OnLoginListener loginListener;
    private View linLayout;
    private ImageView ivLogo;
    private TextView tvCurrentPhone;// 当前手机号码
    private TextView mTextProtocol;
    private TextView mTextCarrier;
    private Button btnOneClikeLogin;// 一键登录
    private CheckBox cbProtocol;// 协议选择框
    private ImageView ivClientLogin;// 客户端登录
    private ImageView ivPhoneLogin;// 输入手机号登录
    private ImageView ivUseLogin;// 账号登录
    private View relClientLogin;// 客户端登录布局控件
    /**
     * Loaded from UserManager in onCreateView; its device fields go into both login requests, and
     * on success its account fields are overwritten with the server's result.
     */
    private UserInfo userInfo;
    private List<UserData> userLoginInfos;
    /**
     * Auto-login preferences file, opened in onCreateView; its editor is reused by the one-tap
     * success callback.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    /**
     * Created anew on each oneClikeLogin call and dismissed in every callback path of that call.
     */
    private ProgressDialog progressDialog;

    /**
     * Rebuilds the agreement text from scratch: the text is cleared first, so repeated onResume
     * calls do not stack duplicate links. It then adds a prefix, one carrier-terms link chosen by
     * the operator type the auth SDK recorded at init, and the user and privacy links.
     */
    private void configProtocol() {
        mTextProtocol.setText("");
        int privacyColor = Color.parseColor("#23B929");
        mTextProtocol.append("登录即同意");
        // Any operator type other than the three listed falls to the default branch, which still
        // shows a generic carrier-terms link.
        switch (OperatorType.getOperatorType(GlobalAuthInfo.getInitOpType())) {
            case CMCC:
                final String urlBuilderCMCC = "https://wap.cmpassport.com/resources/html/contract.html";
                SpannableString spanOne = new SpannableString("《中国移动认证服务条款》");
                spanOne.setSpan(new PrivacySpan(urlBuilderCMCC, privacyColor, false, configPrivacyClickedEvent("《中国移动认证服务条款》")), 0, spanOne.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                mTextProtocol.append(spanOne);
                break;
            case CUCC:
                final String urlBuilderCU = "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true";
                SpannableString spanTwo = new SpannableString("《联通统一认证服务条款》");
                spanTwo.setSpan(new PrivacySpan(urlBuilderCU, privacyColor, false, configPrivacyClickedEvent("《联通统一认证服务条款》")), 0, spanTwo.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                mTextProtocol.append(spanTwo);
                break;
            case CTCC:
                final String urlBuilderCT = "https://e.189.cn/sdk/agreement/detail.do?hidetop=true";
                SpannableString spanThr = new SpannableString("《中国电信认证服务条款》");
                spanThr.setSpan(new PrivacySpan(urlBuilderCT, privacyColor, false, configPrivacyClickedEvent("《中国电信认证服务条款》")), 0, spanThr.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                mTextProtocol.append(spanThr);
                break;

            default:
                final String urlOther = "https://wap.cmpassport.com/resources/html/contract.html";
                SpannableString spanOther = new SpannableString("《运营商认证服务协议》");
                spanOther.setSpan(new PrivacySpan(urlOther, privacyColor, false, configPrivacyClickedEvent("《运营商认证服务协议》")), 0, spanOther.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                mTextProtocol.append(spanOther);
                break;
        }
        SpannableString user = new SpannableString("《用户协议》");
        // "userProtocol" is not a URL but a key that the click callback matches to open the user
        // agreement inside the SDK; "privacyProtocol" below works the same way.
        user.setSpan(new PrivacySpan("userProtocol", privacyColor, false,
                        configPrivacyClickedEvent("《用户协议》")), 0,
                user.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        mTextProtocol.append(user);

        SpannableString privacy = new SpannableString("《隐私协议》");
        privacy.setSpan(new PrivacySpan(
                        "privacyProtocol", privacyColor,
                        false, configPrivacyClickedEvent("《隐私协议》")), 0,
                privacy.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        mTextProtocol.append(privacy);

        // Without LinkMovementMethod the spans are drawn in colour but clicks on them are never
        // delivered.
        mTextProtocol.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static final OneClikeLoginFragment newInstance() {
        return new OneClikeLoginFragment();
    }

    public OnLoginListener getLoginListener() {
        return loginListener;
    }

    public void setLoginListener(OnLoginListener loginListener) {
        this.loginListener = loginListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the size of the main block is set explicitly afterwards in
        // initView.
        View view = inflater.inflate(
                getLayoutId("login_one_clike_view_layout"), null);
        userInfo = UserManager.getInstance(getActivity()).getUserInfo();
        userLoginInfos = new ArrayList<UserData>();
        // Same file that both login success paths write mobile, token and country_code into.
        sp = getActivity().getSharedPreferences(Constants.AUTO_LOGIN_INFO, Context.MODE_PRIVATE);
        editor = sp.edit();
        initView(view);
        return view;
    }

    private void initView(View view) {
        linLayout = view.findViewById(getViewId("lin_one_clike_layout"));
        // Forces the main block into a fixed 310 by 310 dp square, converted to pixels for the
        // current screen by DensityUtil.
        LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(DensityUtil.dip2px(getActivity(), 310),
                DensityUtil.dip2px(getActivity(), 310));
        linLayout.setLayoutParams(lay);
        ivLogo = (ImageView) view.findViewById(getViewId("iv_bzsdk_logo"));
        tvCurrentPhone = (TextView) view.findViewById(getViewId("tv_one_clike_phone"));
        mTextProtocol = (TextView) view.findViewById(getViewId("tv_one_clike_protocol"));
        mTextCarrier = (TextView) view.findViewById(getViewId("tv_one_clike_phone_carrier"));
        btnOneClikeLogin = (Button) view.findViewById(getViewId("btn_one_clike_login"));
        cbProtocol = (CheckBox) view.findViewById(getViewId("cb_one_clike_protocol"));
        ivClientLogin = (ImageView) view.findViewById(getViewId("iv_one_clike_client_login"));
        ivPhoneLogin = (ImageView) view.findViewById(getViewId("iv_one_clike_phone_login"));
        ivUseLogin = (ImageView) view.findViewById(getViewId("iv_one_clike_user_login"));
        relClientLogin = view.findViewById(getViewId("rel_one_clike_client_login"));
        ivLogo.setOnClickListener(this);
        btnOneClikeLogin.setOnClickListener(this);
        ivClientLogin.setOnClickListener(this);
        ivPhoneLogin.setOnClickListener(this);
        ivUseLogin.setOnClickListener(this);
        // Shows the number held in TTWAppService.currentPhone as it is, without formatting.
        tvCurrentPhone.setText(TTWAppService.currentPhone);

        // This local sp shadows the field and reads the CONFIG file, not the auto-login file.
        SharedPreferences sp = getActivity().getSharedPreferences(Constants.CONFIG, Context.MODE_PRIVATE);
        // The default of true makes a missing key count as a first install, leaving the box
        // unchecked; the agreement is pre-checked only when the flag was stored as false.
        boolean isfirst = sp.getBoolean(Constants.NEWVERSION_ISFIRST_INSTALL, true);
        if (!isfirst) {
            cbProtocol.setChecked(true);
        }
        whichCarrier();
        mTextProtocol.setLongClickable(false);
        // Returning true consumes the long press, so holding the link text starts no selection or
        // other long-click action.
        mTextProtocol.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        getAuthLoginIsOpen();
    }

    /**
     * 获取授权登录是否打开
     */
    private void getAuthLoginIsOpen() {
        // The request carries no parameters of its own.
        HashMap<String, Object> map = new HashMap<String, Object>();
        //发送请求
        OkhttpRequestUtil.get(getActivity(), ServiceInterface.getIndexCal, map, new TCallback<GameMsgHint>(getActivity(), GameMsgHint.class) {
            @Override
            public void onSuccess(GameMsgHint gameMsgHint, int i) {
                // Only the exact string "1" shows the client-login entry; any other value hides
                // it. On failure the visibility stays as the layout defines it.
                if ("1".equals(gameMsgHint.getIs_open())) {
                    relClientLogin.setVisibility(View.VISIBLE);
                } else {
                    relClientLogin.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFaild(int i, String s) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // 通过主线程消息延后配置协议文本
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                configProtocol();
            }
        }.sendEmptyMessage(0);
    }

    private void whichCarrier() {
        // Uses the operator of the current network, while configProtocol uses the type recorded at
        // SDK init, so the carrier label and the terms link come from different sources.
        switch (OperatorType.getOperatorType(OperatorType.getString(NetworkInfo.getOperatorType()))) {
            case CMCC:
                mTextCarrier.setText(String.format("%s提供认证服务", "中国移动"));
                break;
            case CUCC:
                mTextCarrier.setText(String.format("%s提供认证服务", "中国联通"));
                break;
            case CTCC:
                mTextCarrier.setText(String.format("%s提供认证服务", "中国电信"));
                break;
            // An unrecognised operator leaves the carrier label empty.
            default:
                mTextCarrier.setText("");
                break;
        }
    }

    /**
     * Builds the click handler for one agreement span. It dispatches on the url that PrivacySpan
     * passes in: the two sentinel keys open in-SDK web pages through SDKLoginActivity.web, and any
     * other value is treated as a real URL and opened with ACTION_VIEW.
     */
    private PrivacySpan.ClickedCallback configPrivacyClickedEvent(final String loadUrl) {
        return new PrivacySpan.ClickedCallback() {
            @Override
            public void handler(String url) {
                try {
                    if ("userProtocol".equals(url)) {
                        ((SDKLoginActivity) getActivity()).web("用户协议", Constants.URL_USER_AGREMENT);
                    } else if ("privacyProtocol".equals(url)) {
                        ((SDKLoginActivity) getActivity()).web("隐私协议", Constants.URL_PRIVACY_AGREMENT);
                    } else {
                        Uri uri = Uri.parse(url);
                        Context context = getContext();
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // Passing the app's own package as EXTRA_APPLICATION_ID lets the browser
                        // reuse one window for repeated opens from this app.
                        intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            Log.w("URLSpan", "Actvity was not found for intent, " + intent.toString());
                        }
                    }
                } catch (Exception e) {

                }
            }
        };
    }

    @Override
    public void onClick(View v) {

        // Each branch is a separate if matched by view id; the logo tap only shows the SDK
        // version.
        if (ivLogo != null && v.getId() == ivLogo.getId()) {
            makeToastLong("SDK版本为V" + TTWAppService.sdkVersion2);
        }
        if (btnOneClikeLogin != null && v.getId() == btnOneClikeLogin.getId()) {
            // One-tap login starts only when the agreement box is checked; otherwise a toast asks
            // the user to agree first.
            if (!cbProtocol.isChecked()) {
                makeToastShort("请阅读“协议”后勾选同意再登录");
            } else {
                oneClikeLogin();
            }
        }
        // 客户端登录
        if (ivClientLogin != null && v.getId() == ivClientLogin.getId()) {
            // Client login needs the companion app installed with a version code of at least 440.
            // An older version gets a toast, and a missing app sends the user to its download site
            // in a browser.
            if (Util.checkPackage(getActivity(), "com.upgadata.up7723")) {
                if (Util.getAppVersion(getActivity(), "com.upgadata.up7723") >= 440) {
                    // Sends the game id, this app's package name and its signature MD5. Only
                    // success leads anywhere, passing the returned openid to postUserAuthLogin; a
                    // login error leaves the screen unchanged.
                    BzLoginSDKManager.getInstance(getActivity()).authLogin(TTWAppService.gameid, getActivity().getPackageName(), Util.getAppSignMd5(getActivity()), new OnAuthLoginListener() {
                        @Override
                        public void loginSuccess(LogincallBack data) {
                            postUserAuthLogin(data.openid);
                        }

                        @Override
                        public void loginError(LoginErrorMsg data) {

                        }

                    });
                } else {
                    Util.toastText(getActivity(), "当前盒子版本较低,暂不支持授权登录");
                }
            } else {
                // 去下载盒子
                Uri uri = Uri.parse("http://www.7723.com");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }
        // 输入手机号登录
        if (ivPhoneLogin != null && v.getId() == ivPhoneLogin.getId()) {
            ((SDKLoginActivity) getActivity()).goPhoneLogin();
            SDKLoginActivity.fragmentTag = 1;
        }
        // 输入账号登录
        if (ivUseLogin != null && v.getId() == ivUseLogin.getId()) {
            ((SDKLoginActivity) getActivity()).goLogin(0);
        }
    }

    /**
     * Shows a progress dialog, asks the carrier auth SDK for a login token, then exchanges that
     * token for an account through postMemberOp.
     */
    private void oneClikeLogin() {
        progressDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setMessage("登录中...");
        progressDialog.show();
        // Tapping outside closes the dialog but does not stop the login; each callback checks
        // isShowing before dismissing.
        progressDialog.setCanceledOnTouchOutside(true);
        // The callback receives either an exception or a token; the token arrives as a generic
        // value and is cast to String for the request.
        AuthHelper.oneClickLogin(new CompletionCallback() {
            @Override
            public <T> void handler(T value, JiYanException e) {
                if (e != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Log.e("OneClikeLoginFragment", e.getMsg());
                    makeToastShort("一键登录失败，请使用其他方式登录");
                } else {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("app_name", Util.getCurrentApplicationName(getActivity()));
                    map.put("package_name", getActivity().getPackageName());
                    map.put("package_sign", Util.getAppSignMd5(getActivity()));
                    // Appending "" turns a null operator string into the text "null" instead of
                    // putting null in the map.
                    map.put("carrier", OperatorType.getString(NetworkInfo.getOperatorType(getActivity())) + "");
                    map.put("token", (String) value);
                    // authCode is added only when the current operator string is "telecom"; for
                    // other carriers the token is sent alone.
                    if ("telecom".equals(OperatorType.getString(NetworkInfo.getOperatorType(getActivity())))) {
                        map.put("authCode", GlobalAuthInfo.getAuthCode());
                    }
                    // Device identifiers come from the userInfo loaded in onCreateView.
                    map.put("device", userInfo.device);
                    map.put("imeil", userInfo.imeil);
                    map.put("gameid", TTWAppService.gameid);
                    map.put("appid", TTWAppService.appid);
                    map.put("agent", TTWAppService.agentid); // 渠道ID
                    map.put("deviceinfo", userInfo.deviceinfo);
                    //发送请求
                    OkhttpRequestUtil.post(getActivity(), ServiceInterface.postMemberOp, map, new TCallback<GameUserResult>(getActivity(), GameUserResult.class) {
                        @Override
                        public void onSuccess(GameUserResult gameUserResult, int i) {
                            try {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                // Copies the server's account into the shared userInfo and clears
                                // the password field.
                                userInfo.userType = "1";
                                userInfo.username = gameUserResult.getApp_username();
                                userInfo.password = "";
                                userInfo.sign = gameUserResult.getApp_sign();
                                userInfo.loginTime = gameUserResult.getApp_logintime();
                                userInfo.uid = gameUserResult.getUid();
                                userInfo.phone = gameUserResult.getMobile();
                                userInfo.appuid = gameUserResult.getApp_uid();
                                userInfo.birthday = gameUserResult.getBirthday();
                                userInfo.loginToken = gameUserResult.getToken();

                                editor.putString("mobile", userInfo.phone);
                                editor.putString("token", userInfo.loginToken);
                                // The one-tap path stores country_code 10000, while
                                // postUserAuthLogin stores 10001, so the saved data records which
                                // path produced the token.
                                editor.putInt("country_code", 10000);
                                // commit writes to disk before returning, so the token is saved
                                // before the user is stored and the screen changes.
                                editor.commit();
                                UserManager.getInstance(getActivity()).setUserInfo(userInfo);
                                Util.getGameMsg(getActivity());
                                ((SDKLoginActivity) getActivity()).goSmallAccountLogin();
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onFaild(int i, String s) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // On failure the global isLoginSuccess flag is reset, the listener
                            // gets the server's code and message, and the same message is shown as
                            // a toast.
                            TTWAppService.isLoginSuccess = false;
                            com.game.sdk.domain.LoginErrorMsg loginErrorMsg = new com.game.sdk.domain.LoginErrorMsg(i, s);
                            loginListener.loginError(loginErrorMsg);
                            makeToastShort(s);
                        }
                    });
                }
            }
        });
    }

    /**
     * 客户端登录
     */
    private void postUserAuthLogin(String openid) {
        // Posts the openid from the authorization SDK to postMemberAl with login_type "0"; unlike
        // the one-tap request, it sends no token or carrier fields.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("login_type", "0");
        map.put("openid", openid);
        map.put("device", userInfo.device);
        map.put("imeil", userInfo.imeil);
        map.put("gameid", TTWAppService.gameid);
        map.put("appid", TTWAppService.appid);
        map.put("agent", TTWAppService.agentid); // 渠道ID
        OkhttpRequestUtil.post(getActivity(), ServiceInterface.postMemberAl, map, new TCallback<GameUserResult>(getActivity(), GameUserResult.class) {
            @Override
            public void onSuccess(GameUserResult gameUserResult, int i) {
                userInfo.userType = "1";
                userInfo.username = gameUserResult.getApp_username();
                userInfo.password = "";
                userInfo.sign = gameUserResult.getApp_sign();
                userInfo.loginTime = gameUserResult.getApp_logintime();
                userInfo.uid = gameUserResult.getUid();
                userInfo.phone = gameUserResult.getMobile();
                userInfo.appuid = gameUserResult.getApp_uid();
                userInfo.birthday = gameUserResult.getBirthday();
                userInfo.loginToken = gameUserResult.getToken();
                // Opens its own editor on the same auto-login file instead of using the field, and
                // also saves the openid next to mobile and token.
                SharedPreferences.Editor editor = getActivity().getSharedPreferences(Constants.AUTO_LOGIN_INFO, Context.MODE_PRIVATE).edit();
                editor.putString("mobile", userInfo.phone);
                editor.putString("token", userInfo.loginToken);
                editor.putString("openid", openid);
                editor.putInt("country_code", 10001);
                editor.commit();
                UserManager.getInstance(getActivity()).setUserInfo(userInfo);
                Util.getGameMsg(getActivity());
                ((SDKLoginActivity) getActivity()).goSmallAccountLogin();
            }

            @Override
            public void onFaild(int i, String s) {
                // Failure handling matches the one-tap path, with no progress dialog to dismiss.
                TTWAppService.isLoginSuccess = false;
                com.game.sdk.domain.LoginErrorMsg loginErrorMsg = new com.game.sdk.domain.LoginErrorMsg(i, s);
                loginListener.loginError(loginErrorMsg);
                makeToastShort(s);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the authorization SDK's state when the fragment is destroyed.
        BzLoginSDKManager.getInstance(getActivity()).onBzLoginDestroy();
    }

}
