/*
 * Fetches the vouchers the logged-in user can apply to the given amount and lists them in a plain
 * ListView. The request uses the same parameters as ChargeActivity's voucher query. Its reply sets
 * ChargeActivity.usable_num, and a toast appears when the list is empty. Choosing a row stores
 * that voucher's code and amount in TTWAppService and closes the screen; QibiPay later sends the
 * code with the order. A failed request only shows the message.
 */
package com.game.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.game.sdk.TTWAppService;
import com.game.sdk.domain.GameVoucher;
import com.game.sdk.domain.UserInfo;
import com.game.sdk.util.UserManager;
import com.game.sdk.util.Util;
import com.game.sdk.util.okhttputils.OkhttpRequestUtil;
import com.game.sdk.util.okhttputils.ServiceInterface;
import com.game.sdk.util.okhttputils.TCallback;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 可用代金券列表，选中一张后返回支付页面
 */
public class GameVoucherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // final so the reply callback can fill it later.
        final ListView listView = new ListView(this);
        setContentView(listView);

        UserInfo info = UserManager.getInstance(this).getUserInfo();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("gameid", TTWAppService.gameid);
        params.put("sdk_uid", info.appuid);
        params.put("token", info.loginToken);
        params.put("username", info.username);
        // Amount of the order; 0 when the intent carries none.
        params.put("money", getIntent().getIntExtra("money", 0));
        OkhttpRequestUtil.get(this, ServiceInterface.getGameVoucher, params,
                new TCallback<ArrayList<GameVoucher>>(this, new TypeToken<ArrayList<GameVoucher>>() {
                }.getType()) {
                    @Override
                    public void onSuccess(final ArrayList<GameVoucher> vouchers, int code) {
                        // Overwrites the shared count, so ChargeActivity's value follows this
                        // newer reply.
                        ChargeActivity.usable_num = vouchers.size();
                        // An empty list is still set as the adapter below, leaving a blank list
                        // after the toast.
                        if (vouchers.isEmpty()) {
                            Util.toastText(GameVoucherActivity.this, "暂无可用代金券");
                        }
                        ArrayList<String> names = new ArrayList<String>();
                        for (GameVoucher voucher : vouchers) {
                            // Each row shows the name, a space, a minus sign and the amount in
                            // yuan; a voucher named A worth 5 shows as "A -5元".
                            names.add(voucher.getName() + " -" + voucher.getMoney() + "元");
                        }
                        listView.setAdapter(new ArrayAdapter<String>(GameVoucherActivity.this,
                                android.R.layout.simple_list_item_1, names));
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Rows were built in the same order as vouchers, so position
                                // indexes the chosen voucher directly.
                                TTWAppService.voucherCode = vouchers.get(position).getCode();
                                TTWAppService.voucherMoney = vouchers.get(position).getMoney();
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onFaild(int code, String msg) {
                        // Appending "" turns a null message into the text "null" instead of
                        // passing null.
                        Util.toastText(GameVoucherActivity.this, msg + "");
                    }
                });
    }
}
