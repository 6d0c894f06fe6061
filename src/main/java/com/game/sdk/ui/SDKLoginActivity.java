/*
 * Hosts the SDK's login flow, swapping one screen fragment at a time into the content container:
 * auto, one-click, phone and account login, register, forgot password, sub-account and the two
 * binding screens. onCreate fills a UserInfo with device and app identifiers, shares it through
 * UserManager, then picks the first screen from the isExit extra, a first-install preference and
 * SIM presence. Every go* method sets window gravity, lazily builds its fragment with the static
 * login listener, and hands it to addFragment. addFragment hides or removes the previous screen by
 * tag before showing the next. onCreate also fetches platform-coin payment text into TTWAppService
 * statics.
 */
package com.game.sdk.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.game.sdk.TTWAppService;
import com.game.sdk.TTWSDKManager;
import com.game.sdk.domain.DeviceMsg;
import com.game.sdk.domain.GamePayResult;
import com.game.sdk.domain.OnLoginListener;
import com.game.sdk.domain.UserInfo;
import com.game.sdk.floatwindow.FloatWebActivity;
import com.game.sdk.fragment.AutoLoginFragment;
import com.game.sdk.fragment.BangdingFragment;
import com.game.sdk.fragment.BangdingPhoneFragment;
import com.game.sdk.fragment.ForgetPasswordFragment;
import com.game.sdk.fragment.LoginFragment;
import com.game.sdk.fragment.OneClikeLoginFragment;
import com.game.sdk.fragment.PhoneLoginFragment;
import com.game.sdk.fragment.RegisterFragment;
import com.game.sdk.fragment.SmallAccountFragment;
import com.game.sdk.util.Constants;
import com.game.sdk.util.UserManager;
import com.game.sdk.util.Util;
import com.game.sdk.util.okhttputils.OkhttpRequestUtil;
import com.game.sdk.util.okhttputils.ServiceInterface;
import com.game.sdk.util.okhttputils.TCallback;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class SDKLoginActivity extends FragmentActivity {
    /**
     * Tag of the screen now shown; it stays empty until the first addFragment call, so that first
     * call has no previous screen to hide.
     */
    private String currentTag = "";
    private static final String TAG_AUTOLOGIN = "autologin";
    private static final String TAG_PHONE_LOGIN = "phone_login";
    private static final String TAG_LOGIN = "login";
    private static final String TAG_BANGDING = "bangding";
    private static final String TAG_BANGDING_PHONE = "bangding_phone";
    private static final String TAG_REGISTER = "register";
    private static final String TAG_ONE_CLIKE_LOGIN = "one_clike_login";
    private static final String TAG_FORGET_PASSWORD = "forget_password";
    private static final String TAG_SMALL_ACCOUNT_LOGIN = "samll_acconut_login";
    private LoginFragment loginFragment;
    private AutoLoginFragment autoLoginFragment;
    private BangdingFragment bangdingFragment;
    private BangdingPhoneFragment bangdingPhoneFragment;
    private RegisterFragment registerFragment;
    private FragmentManager sfm;
    private PhoneLoginFragment phoneLoginFragment;
    private OneClikeLoginFragment oneClikeLoginFragment;
    private ForgetPasswordFragment forgetPasswordFragment;
    private SmallAccountFragment smallAccountFragment;
    private UserInfo userInfo;
    private View content;
    private boolean isExit = false;
    public static int fragmentTag;

    /**
     * Written by goLogin and read by hideFragmentByTag: 0 means screens being left are only hidden
     * and kept for reuse, any other value means they are removed, except the register screen.
     */
    public static int smallAccountTag;

    /**
     * Static, so they must be set before a fragment is first built; each fragment copies the
     * listener once at creation, and a later change reaches only fragments built afterwards.
     */
    public static OnLoginListener onLoginListener;
    public static TTWSDKManager.OnLoginFloatShowListener onLoginFloatShowListener;

    /**
     * Matched against requestCode in onRequestPermissionsResult to tell the storage permission
     * result apart from other requests.
     */
    public int REQUEST_EXTERNAL_STORAGE = 1;
    private String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // On KitKat the status bar becomes translucent; on Lollipop and later that flag is cleared
        // again and the layout is drawn behind fully transparent status and navigation bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(Color.TRANSPARENT);

            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        //禁止外部点击取消弹框
        setFinishOnTouchOutside(false);
        //申请读写内存权限
        Util.checkPermission(SDKLoginActivity.this);
        sfm = getSupportFragmentManager();
        // The layout and the container are looked up by resource name at runtime rather than
        // through R constants, so both names must exist in the host app's resources.
        int tId = getResources().getIdentifier("activity_sdklogin_layout", "layout",
                getPackageName());
        setContentView(tId);
        content = findViewById(getResources().getIdentifier("content", "id",
                getPackageName()));
        // True when this screen is opened again after an exit; it skips straight to the full login
        // list.
        isExit = getIntent().getBooleanExtra("isExit", false);

        userInfo = new UserInfo();
        // Device data is collected only once per process, while the shared DeviceMsg has no IMEI
        // yet.
        if (TextUtils.isEmpty(TTWAppService.dm.imeil)) {
            Util.getGameAndAppId(this);
            // 获取到TelephonyManager
            final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // 获取当前手机的IMEI码
            final DeviceMsg dm = new DeviceMsg();
            dm.deviceinfo = "android" + Build.VERSION.RELEASE;
            // The message posted here is handled after onCreate returns, so dm.imeil and dm.userua
            // are still unset when the fields are copied below; writing userInfo.imeil here fills
            // the IMEI in later on the same object.
            new android.os.Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    dm.imeil = Util.getDeviceId(SDKLoginActivity.this);
                    dm.userua = Util.getUserUa(SDKLoginActivity.this);
                    userInfo.imeil = dm.imeil;
                }
            }.sendEmptyMessage(0);

            // The new DeviceMsg is published at once, before the handler has filled in its IMEI
            // and user agent.
            TTWAppService.dm = dm;

        }

        // Copies the shared identifiers into the user object on every start, including when they
        // came from an earlier run.
        userInfo.imeil = TTWAppService.dm.imeil;
        userInfo.deviceinfo = TTWAppService.dm.deviceinfo;
        userInfo.agent = TTWAppService.agentid;
        userInfo.device = 2;
        userInfo.appid = TTWAppService.appid;
        userInfo.gameid = TTWAppService.gameid;
        setUserInfo(userInfo);
        // The same UserInfo is handed to UserManager, where other screens and dialogs read appuid,
        // loginToken and username from it.
        UserManager.getInstance(this).setUserInfo(userInfo);

        //第一次进入的时候
        SharedPreferences sharedPreferences = getSharedPreferences(Constants.CONFIG, MODE_PRIVATE);
        // The default of true means a missing preference is treated as a first install.
        boolean firstInstall = sharedPreferences.getBoolean(Constants.NEWVERSION_ISFIRST_INSTALL, true);
        // Example: isExit=false, firstInstall=true and no SIM card gives goLogin(0); isExit=false
        // and firstInstall=false gives the auto-login screen.
        if (isExit) {
            //显示其他所有的登录方式
            goLogin(0);
        } else if (firstInstall) {
            if (TTWAppService.hasSimCard) {
                goOneClikeLogin();
            } else {
                //显示其他所有的登录方式
                goLogin(0);
            }
        } else {
            goAutoLogin();
        }
        //请求平台币的充值方式
        getQibiPayText();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    public void goAutoLogin() {
        // Only the auto-login screen sits at the top of the window; every other screen is centred.
        getWindow().setGravity(Gravity.TOP);
        if (autoLoginFragment == null) {
            autoLoginFragment = new AutoLoginFragment();
            autoLoginFragment.setLoginListener(onLoginListener);
        }
        addFragment(autoLoginFragment, TAG_AUTOLOGIN);
    }

    public void goOneClikeLogin() {
        getWindow().setGravity(Gravity.CENTER);
        if (oneClikeLoginFragment == null) {
            oneClikeLoginFragment = new OneClikeLoginFragment();
            oneClikeLoginFragment.setLoginListener(onLoginListener);
        }
        addFragment(oneClikeLoginFragment, TAG_ONE_CLIKE_LOGIN);
    }

    public void goPhoneLogin() {
        getWindow().setGravity(Gravity.CENTER);
        if (phoneLoginFragment == null) {
            phoneLoginFragment = new PhoneLoginFragment();
            phoneLoginFragment.setLoginListener(onLoginListener);
        }
        addFragment(phoneLoginFragment, TAG_PHONE_LOGIN);
    }

    public void goLogin(int smallAcTag) {
        // Passing 0 from onCreate keeps later screens hidden instead of removed when they are
        // left.
        smallAccountTag = smallAcTag;
        getWindow().setGravity(Gravity.CENTER);
        if (loginFragment == null) {
            loginFragment = new LoginFragment();
            loginFragment.setLoginListener(onLoginListener);
        }
        addFragment(loginFragment, TAG_LOGIN);
    }


    public void goForgetPassword() {
        getWindow().setGravity(Gravity.CENTER);
        if (forgetPasswordFragment == null) {
            forgetPasswordFragment = new ForgetPasswordFragment();
            forgetPasswordFragment.setLoginListener(onLoginListener);
            forgetPasswordFragment.setOnLoginFloatShowListener(onLoginFloatShowListener);
        }
        addFragment(forgetPasswordFragment, TAG_FORGET_PASSWORD);
    }

    public void goSmallAccountLogin() {
        getWindow().setGravity(Gravity.CENTER);
        // Unlike the other screens, a new sub-account fragment is built on every call, so it never
        // reuses an earlier instance's state.
        smallAccountFragment = new SmallAccountFragment();
        smallAccountFragment.setLoginListener(onLoginListener);
        smallAccountFragment.setOnLoginFloatShowListener(onLoginFloatShowListener);
        addFragment(smallAccountFragment, TAG_SMALL_ACCOUNT_LOGIN);
    }

    public void goRegister() {
        getWindow().setGravity(Gravity.CENTER);
        if (registerFragment == null) {
            registerFragment = new RegisterFragment();
            registerFragment.setLoginListener(onLoginListener);
        }
        addFragment(registerFragment, TAG_REGISTER);
    }

    public void goBangding() {
        getWindow().setGravity(Gravity.CENTER);
        if (bangdingFragment == null) {
            // The two binding screens are built without any login or float-show listener.
            bangdingFragment = new BangdingFragment();
        }
        addFragment(bangdingFragment, TAG_BANGDING);
    }

    public void goBangdingPhone() {
        getWindow().setGravity(Gravity.CENTER);
        if (bangdingPhoneFragment == null) {
            bangdingPhoneFragment = new BangdingPhoneFragment();
        }
        addFragment(bangdingPhoneFragment, TAG_BANGDING_PHONE);
    }

    /**
     * Any exception from the fragment manager is swallowed, so a failed hide just leaves the old
     * screen in place.
     */
    public void hideFragmentByTag(String tag) {
        try {

            Fragment f = sfm.findFragmentByTag(tag);
            if (f != null) {
                // Example: with smallAccountTag 1, leaving the login screen removes it, while
                // leaving the register screen only hides it.
                if ("register".equals(tag) || smallAccountTag == 0) {
                    FragmentTransaction transaction = sfm.beginTransaction();
                    transaction.hide(f);
                    transaction.commitAllowingStateLoss();
                } else {
                    FragmentTransaction transaction = sfm.beginTransaction();
                    transaction.remove(f);
                    transaction.commitAllowingStateLoss();
                }

            }
        } catch (Exception e) {
        }
    }

    /**
     * Hides or removes the current screen first, then shows the fragment already registered under
     * tag, or adds f under that tag if none is found.
     */
    protected void addFragment(Fragment f, String tag) {
        if (currentTag.length() > 0) {
            hideFragmentByTag(currentTag);
        }
        currentTag = tag;
        FragmentTransaction transaction = sfm.beginTransaction();
        // Lookup by tag lets a hidden screen be shown again with its state instead of adding a
        // second copy.
        Fragment f1 = sfm.findFragmentByTag(tag);
        if (f1 != null) {
            transaction.show(f1);
        } else {
            transaction.add(content.getId(), f, tag);
        }
        // Allowing state loss lets the switch go through even after the activity state has been
        // saved.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }


    /**
     * 跳转到游戏内的官方H5页面
     */
    public void web(String title, String command) {
        Intent intent = new Intent(this, FloatWebActivity.class);
        // The page address is the protocol and domain constants followed directly by command, so
        // command must supply its own leading path separator if one is needed.
        String url = Constants.H5_PROTOCOL + Constants.H5_DOMAIN + command;
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        // NEW_TASK lets the web page start as its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

        }
    }

    /**
     * Sends an empty-parameter GET and stores the coin record, coin password and client version in
     * TTWAppService statics for later screens.
     */
    private void getQibiPayText() {
        Map<String, Object> params = new HashMap<>();
        OkhttpRequestUtil.get(SDKLoginActivity.this, ServiceInterface.getGameTTBText, params, new TCallback<GamePayResult>(SDKLoginActivity.this, GamePayResult.class) {
            @Override
            public void onSuccess(GamePayResult gamePayText, int code) {
                TTWAppService.ttbRecord = gamePayText.getTtb_record();
                TTWAppService.ttbPwd = gamePayText.getTtb_pwd();
                TTWAppService.clientVersion = gamePayText.getVersion();

            }

            @Override
            public void onFaild(int code, String msg) {

                // On failure the three values are reset to empty strings and 0, so readers never
                // keep a value from an earlier success.
                TTWAppService.ttbRecord = "";
                TTWAppService.ttbPwd = "";
                TTWAppService.clientVersion = 0;

            }
        });
    }

    //按下返回键使输入键盘隐藏
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed: it only closes the soft keyboard and never reaches the default
        // handling that would finish the activity.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            View v = getWindow().peekDecorView();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm.isActive() && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                    && imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request code is handled; results for any other code are ignored here.
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            boolean isGranted = true;
            // Stops at the first denied permission, so one denial is enough to skip the reload.
            for (int i=0;i<grantResults.length;i++){
                if (grantResults[i]!= PackageManager.PERMISSION_GRANTED){
                    isGranted = false;
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                    break;
                }
            }
            // An empty grantResults array leaves isGranted true, and the reload still runs.
            if (isGranted){
                //读取SD卡里的数据
                if (loginFragment!=null){
                    // Reloads saved users into the login screen only if that screen has already
                    // been built.
                    loginFragment.getSqliteUser();
                }
            }
        }
    }
}
