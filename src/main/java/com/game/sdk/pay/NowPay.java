/*
 * Pays exactly as H5PayWeixin does; construction alone hands over the context and bundle.
 */
package com.game.sdk.pay;

import android.content.Context;
import android.os.Bundle;

/**
 * 现在支付，与微信支付同一流程
 */
public class NowPay extends H5PayWeixin {

	public NowPay(Context context, Bundle bundle) {
		super(context, bundle);
	}
}
