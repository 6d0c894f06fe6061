/*
 * Successful payment reported to OnPaymentListener: the amount and a message.
 */
package com.game.sdk.domain;

public class PaymentCallbackInfo {
    public int money;
    public String msg;
}
