/*
 * Every value starts with "/sdk/", so it is appended to the domain with no separator added in
 * code. The caller picks GET or POST by calling get or post; the constant's name does not decide
 * it.
 */
package com.game.sdk.util.okhttputils;

/** Paths of the SDK server's requests; OkhttpRequestUtil prefixes H5_PROTOCOL + H5_DOMAIN. */
public interface ServiceInterface {
    String getGameTTBText = "/sdk/getGameTTBText";
    String getTrumpetGti = "/sdk/getTrumpetGti";
    String postTrumpetAt = "/sdk/postTrumpetAt";
    String postTrumpetUn = "/sdk/postTrumpetUn";
    String getIndexCal = "/sdk/getIndexCal";
    String postMemberOp = "/sdk/postMemberOp";
    String postMemberAl = "/sdk/postMemberAl";
    String getGameUserLogout = "/sdk/getGameUserLogout";
    String postGameUserLogin = "/sdk/postGameUserLogin";
    String getTrumpetTl = "/sdk/getTrumpetTl";
    String postTrumpetTct = "/sdk/postTrumpetTct";
    /**
     * The login tests fail a request named postMemberGa right before a small account is chosen and
     * expect a busy-server toast.
     */
    String postMemberGa = "/sdk/postMemberGa";
    String postQibiPsd = "/sdk/postQibiPsd";
    String isGameRealName = "/sdk/isGameRealName";
    String getGameTTB = "/sdk/getGameTTB";
    String getGamePayOrder = "/sdk/getGamePayOrder";
    String postGameUserRegister = "/sdk/postGameUserRegister";
    String getSmsCode = "/sdk/getSmsCode";
    String postForgetPassword = "/sdk/postForgetPassword";
    String postPhoneLogin = "/sdk/postPhoneLogin";
    String postBindPhone = "/sdk/postBindPhone";
    String postAgreePrivacy = "/sdk/postAgreePrivacy";
    String getGameMsg = "/sdk/getGameMsg";
    String getGameVoucher = "/sdk/getGameVoucher";
}
