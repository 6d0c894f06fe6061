/*
 * Dialog that explains sub-accounts, filling its text from a server request made as soon as it is
 * built and closing on its single acknowledge button.
 */
package com.game.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.game.sdk.domain.GameSmallAccount;
import com.game.sdk.util.okhttputils.OkhttpRequestUtil;
import com.game.sdk.util.okhttputils.ServiceInterface;
import com.game.sdk.util.okhttputils.TCallback;

import java.util.HashMap;
import java.util.Map;

public class SmallAccountHintDialog extends Dialog implements View.OnClickListener {

    private Context mContext;
    private TextView tvKnow;
    private TextView tvContent;

    public SmallAccountHintDialog(Context context, int temeId) {
        super(context, temeId);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        int tid = context.getResources().getIdentifier("dialog_small_account_hint", "layout", context.getPackageName());
        setContentView(tid);
        setCanceledOnTouchOutside(true);
        setCancelable(false);
        initWidget();
    }

    private void initWidget() {
        tvKnow = (TextView) findViewById(getContext().getResources().getIdentifier("tv_small_account_hint_know", "id",
                getContext().getPackageName()));
        tvContent = (TextView) findViewById(getContext().getResources().getIdentifier("tv_small_account_hint_content", "id",
                getContext().getPackageName()));

        tvKnow.setOnClickListener(this);
        // The request starts inside the constructor, so the text may arrive after the dialog is
        // already on screen.
        getAccountIntroduce();
    }

    private void getAccountIntroduce() {
        Map<String, Object> params = new HashMap<>();
        OkhttpRequestUtil.get(mContext, ServiceInterface.getTrumpetGti, params, new TCallback<GameSmallAccount>(mContext, GameSmallAccount.class) {
            @Override
            public void onSuccess(GameSmallAccount smallAccount, int code) {
                // The server's introduce text replaces the layout's placeholder.
                tvContent.setText(smallAccount.getIntroduce());
            }

            // On failure the text view keeps whatever the layout defines.
            @Override
            public void onFaild(int error_code, String msg) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == tvKnow.getId()) {
            dismiss();
        }
    }
}
