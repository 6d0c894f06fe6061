/*
 * Holds SharedPreferences names and keys, and the parts of the SDK web addresses;
 * Util.toFloatWebActivity joins H5_PROTOCOL, H5_DOMAIN and a path such as URL_Chong_Zhi.
 */
package com.game.sdk.util;

public class Constants {
    public static final String CONFIG = "bzsdk_config";
    public static final String NEWVERSION_ISFIRST_INSTALL = "newversion_isfirst_install";
    /**
     * Preferences file where PhoneLoginFragment saves the mobile number, token and country code.
     */
    public static final String AUTO_LOGIN_INFO = "bzsdk_auto_login_info";
    public static final String PAY_MODEL = "pay_model";
    public static final String PAY_POSITION = "pay_position";
    public static final String H5_PROTOCOL = "http://";
    /** host[:port] of the SDK server, set from the string resource zy_sdk_domain at SDK start */
    public static String H5_DOMAIN = "";
    public static final String URL_USER_AGREMENT = "/sdk/userAgreement";
    public static final String URL_PRIVACY_AGREMENT = "/sdk/privacyAgreement";
    public static final String URL_Chong_Zhi = "/sdk/recharge";
}
