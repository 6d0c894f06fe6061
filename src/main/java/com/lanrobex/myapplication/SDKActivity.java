/*
 * Runs a fullscreen game shell: it shows an orientation-specific background, logs in through
 * TTWSDKManager, and then loads the game page in a WebView with the user's uid and login time in
 * the query string. The page reaches back into the app through a JavaScript object named "android"
 * that offers pay, upload and logout. The login success callback fills username and logintime, and
 * loadGame reads them, so the page is only requested after a successful login. The onCreate steps
 * must run in order: initView creates the views the login callbacks use, then initSdk starts the
 * login.
 */
package com.lanrobex.myapplication;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.game.sdk.TTWSDKManager;
import com.game.sdk.domain.LoginErrorMsg;
import com.game.sdk.domain.LogincallBack;
import com.game.sdk.domain.OnLoginListener;
import com.game.sdk.domain.OnLogoutListener;
import com.game.sdk.domain.OnPaymentListener;
import com.game.sdk.domain.PaymentCallbackInfo;
import com.game.sdk.domain.PaymentErrorMsg;
import com.jjsg.bazhang.R;

public class SDKActivity extends Activity {

    private static String TAG = "MainActivity";

    /**
     * Lets the anonymous JavaScript bridge pass this activity to showPay without a qualified this.
     */
    private Activity activity = this;
    private ImageView gameBgImageView;

    /**
     * Set in onCreate; the lifecycle and back-key handlers skip SDK calls while it is null.
     */
    public TTWSDKManager sdkmanager;

    private WebView webView;

    /**
     * Written only by the login success callback; username stays null until a login succeeds, so
     * loadGame then loads nothing.
     */
    private String username;
    private String logintime;


    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature only takes effect before setContentView, so the title bar is
        // removed first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        sdkmanager = TTWSDKManager.getInstance(this);

        setContentView(R.layout.my_activity_main);

        // initView must come first because loadGame, reached from the login callback, uses
        // gameBgImageView and webView.
        initView();
        initSdk();
    }

    @SuppressLint("JavascriptInterface")
    private void initView() {

        //初始化游戏界面
        gameBgImageView = findViewById(R.id.gameBg);

        //图片资源随横竖屏变换
        /**
         横屏 0
         其余为竖屏
         **/
        if (Integer.parseInt(getString(R.string.zy_app_orientation))
                ==
                0) {
            // The orientation string must parse as an integer: 0 picks the landscape background
            // and any other number picks the portrait one, while non-numeric text makes parseInt
            // throw inside onCreate.
            gameBgImageView.setImageResource(R.mipmap.h_bg);
        } else {
            gameBgImageView.setImageResource(R.mipmap.v_bg);
        }

        //初始化WebView
        webView = findViewById(R.id.root_web_view);

        WebSettings webSettings = webView.getSettings();
        // 开启JavaScript支持
        webSettings.setJavaScriptEnabled(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 开启DOM storage API 功能
        webSettings.setDomStorageEnabled(true);
        //设置支持缩放
        webSettings.setDisplayZoomControls(true);
        //设置默认编码
        webSettings.setDefaultTextEncodingName("UTF-8");
        //Sets whether smooth transition is enabled in WebView
        webSettings.setEnableSmoothTransition(true);
        //Sets whether Geolocation is enabled
        webSettings.setGeolocationEnabled(true);
        //Sets whether the WebView should load image resources
        webSettings.setLoadsImagesAutomatically(true);
        //Sets whether the WebView whether to enable Overview Mode
        webSettings.setLoadWithOverviewMode(true);
        // Set whether the WebView should request the focus node when switching from the touch mode to the touch mode
        webSettings.setNeedInitialFocus(true);
        //Sets whether the WebView supports multiple window
        webSettings.setSupportMultipleWindows(true);
        //Sets whether the WebView supports zoom
        webSettings.setSupportZoom(true);
        //Sets whether the WebView should enable support for the viewport meta tag
        webSettings.setUseWideViewPort(true);
        //启用内置缩放机制
        webSettings.setBuiltInZoomControls(true);

        // This setter exists only from API 17 onward; false lets page media start without a tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        // Safe Browsing settings exist only from API 26 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(true);
        }
        //启动硬件加速
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        //add js方法
        webView.addJavascriptInterface(new Object() {

            // Page script calls this as android.pay(...), and WebView runs it on a background
            // thread. The arguments are rearranged for showPay: cpResult and title are each passed
            // twice, and orderId is not passed on.
            @JavascriptInterface
            public void pay(String title,
                            String subject,
                            String amountId,
                            String cpOrderId,
                            String cpNotice,
                            String cpResult,
                            String orderId
            ) {
                sdkmanager.showPay(activity,
                        cpOrderId,
                        cpNotice,
                        subject,
                        cpResult,
                        cpResult,
                        title, title, amountId,
                        new OnPaymentListener() {
                            @Override
                            public void paymentSuccess(PaymentCallbackInfo paymentCallbackInfo) {
                                // Success and failure are both reported only through long toasts
                                // that use the application context.
                                String item = "充值金额数：" + paymentCallbackInfo.money + "\n温馨提示：" + paymentCallbackInfo.msg;
                                Toast.makeText(getApplication(), item, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void paymentError(PaymentErrorMsg paymentErrorMsg) {
                                String item = "充值失败：code:" + paymentErrorMsg.code + "  ErrorMsg:" + paymentErrorMsg.msg + "  预充值的金额：" + paymentErrorMsg.money;
                                Toast.makeText(getApplication(), item, Toast.LENGTH_LONG).show();
                            }
                        }
                );
            }

            @JavascriptInterface
            public void upload(String uerData, String total, String userGrade, String gradeName, String zoneData) {
                // Only gradeName and total are logged; the other arguments are ignored.
                Log.w(TAG, "upload-->" + gradeName + "-->" + total);
            }

            //调用logout，本次登陆结束
            @JavascriptInterface
            public void logout() {
                Log.w(TAG, "logout--------------->");
                // The dialog cannot be cancelled, so the player's only choice is OK, which
                // finishes the activity and ends the process.
                new AlertDialog.Builder(SDKActivity.this).setCancelable(false).setTitle("温馨提示").setMessage("您的账号在其他设备上登录,点击确定退出游戏").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SDKActivity.this.finish();
                        System.exit(0);
                    }
                }).show();
                return;
            }
        }, "android");

    }

    private void initSdk() {
        // The listener shows the login again, so an SDK logout leads to a new login, and a
        // successful login reloads the game page.
        TTWSDKManager.getInstance(this).logout(new OnLogoutListener() {
            @Override
            public void logoutEvent() {
                sdkLogin();
            }
        });
        // Login also starts on its own, independent of the logout listener above.
        startLogin();
    }

    private void startLogin() {
        // The handler uses the main looper, so sdkLogin runs on the UI thread 1500 ms later.
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sdkLogin();
            }
        }, 1500);
    }

    private void sdkLogin() {
        sdkmanager.showLogin(SDKActivity.this, true, new OnLoginListener() {
            @Override
            public void loginError(LoginErrorMsg msg) {
                // The error is read into locals and not used further, so after a failed login the
                // background stays visible and no page loads.
                int code = msg.code;
                String text = msg.msg;
            }

            @Override
            public void loginSuccess(LogincallBack logincallBack) {
                Log.d("TAG", "loginSuccess" + " logintime:" + logincallBack.logintime + " username:" + logincallBack.username);
                Log.d("TAG", "isAuthenticated:" + logincallBack.isAuthenticated + "--" + "birthday:" + logincallBack.birthday);
                //拿到用户登录信息
                username = logincallBack.username;
                // Appending "" turns logintime into text whatever its type; for example, a number
                // 1600 becomes "1600".
                logintime = logincallBack.logintime + "";

                loadGame();
            }
        });
    }

    private void loadGame() {
        // The background is hidden even when username is empty, and in that case the method
        // returns without loading anything.
        gameBgImageView.setVisibility(View.GONE);
        if (TextUtils.isEmpty(username)) {
            return;
        }
        // Values are appended without URL encoding; for example, username "abc" and logintime
        // "1600" give base + "?uid=abc&logintime=1600".
        String url = getString(R.string.zy_app_url) + "?uid=" + username + "&logintime=" + logintime;
        Log.w(TAG, "url-->" + url);
        webView.loadUrl(url);
    }

    private void sdkLogout() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (sdkmanager != null) {
                // Only the SDK decides when to fire logoutEvent, which then exits the process; the
                // key event still goes to super.onKeyDown below.
                sdkmanager.onKeyDownEvent(new OnLogoutListener() {
                    @Override
                    public void logoutEvent() {
                        System.exit(0);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
            }
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
            Log.v("", "");
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (sdkmanager != null) {
            // Pause, resume and destroy are forwarded to static TTWSDKManager hooks, but only
            // after onCreate has set sdkmanager.
            TTWSDKManager.onPause(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (sdkmanager != null) {
            TTWSDKManager.onResume(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sdkmanager != null) {
            TTWSDKManager.onDestroy(this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags are set again each time focus returns, because dialogs or the system can bring
        // the bars back; losing focus does nothing.
        if (hasFocus) {
            hideStatusBarAndFullScreen();
        }
    }

    /**
     * 隐藏底部虚拟键
     */
    private void hideStatusBarAndFullScreen() {
        // IMMERSIVE_STICKY lets a swipe show the bars for a moment before they hide again, and the
        // LAYOUT_* flags lay content out as if the bars were already hidden, so the page does not
        // shift.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );
    }
}
