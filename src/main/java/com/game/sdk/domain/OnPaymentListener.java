/*
 * Payment callback that showPay hands to both ChargeActivity and PayDialogView.
 */
package com.game.sdk.domain;

public interface OnPaymentListener {
    void paymentSuccess(PaymentCallbackInfo info);

    void paymentError(PaymentErrorMsg msg);
}
