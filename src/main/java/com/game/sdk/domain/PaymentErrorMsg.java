/*
 * Failed payment reported to OnPaymentListener, with a code, the amount and a message.
 */
package com.game.sdk.domain;

public class PaymentErrorMsg {
    public int code, money;
    public String msg;
}
