package com.game.sdk.floatwindow;

/**
 * 实名认证页面
 */
public class RealNameWebActivity extends FloatWebActivity {
}
