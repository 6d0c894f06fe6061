/*
 * Dialog that creates a new sub-account nickname or renames an existing one, depending on whether
 * a gid was passed in. The confirm button posts the trimmed nickname together with the game ID and
 * the user's ID and token, which are read from the UserManager singleton, to one of two endpoints.
 * On success it notifies the caller's listener and closes, and on failure it shows the server
 * message as a toast while staying open.
 */
package com.game.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.game.sdk.TTWAppService;
import com.game.sdk.domain.GameSmallAccount;
import com.game.sdk.util.UserManager;
import com.game.sdk.util.Util;
import com.game.sdk.util.okhttputils.OkhttpRequestUtil;
import com.game.sdk.util.okhttputils.ServiceInterface;
import com.game.sdk.util.okhttputils.TCallback;

import java.util.HashMap;
import java.util.Map;

public class SmallAccountAddDialog extends Dialog implements View.OnClickListener {

    private Context mContext;
    private TextView tvTitle;
    private TextView tvCancel;
    private TextView tvConfirm;
    private EditText etNickname;
    private String gid;
    /**
     * Must be set before a request succeeds, because both success callbacks call it without a null
     * check.
     */
    private OnDialogButtonClickListener buttonClickListner;

    /**
     * Callback for the caller; in the code shown only okButtonClick is ever invoked, after a
     * successful request.
     */
    public interface OnDialogButtonClickListener {
        void okButtonClick();

        void cancelButtonClick();
    }

    public void setOnButtonClickListener(OnDialogButtonClickListener ol) {
        this.buttonClickListner = ol;
    }

    /**
     * An empty or null gid puts the dialog in create mode, and any other value selects rename mode
     * for that account.
     */
    public SmallAccountAddDialog(Context context, String gid, int temeId) {
        super(context, temeId);
        this.gid = gid;
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        int tid = context.getResources().getIdentifier("dialog_small_account_add", "layout", context.getPackageName());
        setContentView(tid);
        setCanceledOnTouchOutside(true);
        setCancelable(false);
        initWidget();
    }

    private void initWidget() {
        tvTitle = (TextView) findViewById(getContext().getResources().getIdentifier("tv_small_account_add_title", "id",
                getContext().getPackageName()));
        etNickname = (EditText) findViewById(getContext().getResources().getIdentifier("et_small_account_add_name", "id",
                getContext().getPackageName()));
        etNickname.setFocusable(true);
        etNickname.setFocusableInTouchMode(true);
        etNickname.requestFocus();

        tvCancel = (TextView) findViewById(getContext().getResources().getIdentifier("tv_small_account_add_cancel", "id",
                getContext().getPackageName()));
        tvConfirm = (TextView) findViewById(getContext().getResources().getIdentifier("tv_small_account_add_confirm", "id",
                getContext().getPackageName()));

        // The same gid test later picks the request, so the title and the action always agree.
        if (TextUtils.isEmpty(gid)) {
            tvTitle.setText("设置小号昵称");
        } else {
            tvTitle.setText("修改小号昵称");
        }

        tvCancel.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
    }

    /**
     * Create mode: also sends username and sends no gid.
     */
    private void postAddAccount() {
        Map<String, Object> params = new HashMap<>();

        params.put("game_id", TTWAppService.gameid);//	是	int	游戏ID
        params.put("sdk_uid", UserManager.getInstance(mContext).getUserInfo().appuid);//	是	int	用户ID
        params.put("token", UserManager.getInstance(mContext).getUserInfo().loginToken);
        params.put("username", UserManager.getInstance(mContext).getUserInfo().username);
        // The nickname is trimmed but not checked, so an empty name is still sent and left to the
        // server to reject.
        params.put("nickname", etNickname.getText().toString().trim());

        OkhttpRequestUtil.post(mContext, ServiceInterface.postTrumpetAt, params, new TCallback<GameSmallAccount>(mContext, GameSmallAccount.class) {
            @Override
            public void onSuccess(GameSmallAccount smallAccount, int code) {
                // The caller is told first, then the dialog closes.
                buttonClickListner.okButtonClick();
                dismiss();
            }

            @Override
            public void onFaild(int error_code, String msg) {
                // Appending an empty string turns a null message into the text "null" instead of a
                // null argument.
                Util.toastText(mContext, msg + "");
            }
        });
    }

    /**
     * Rename mode: sends gid in place of username.
     */
    private void changeNickname() {
        Map<String, Object> params = new HashMap<>();
        params.put("gid", gid);
        params.put("game_id", TTWAppService.gameid);//	是	int	游戏ID
        params.put("sdk_uid", UserManager.getInstance(mContext).getUserInfo().appuid);//	是	int	用户ID
        params.put("token", UserManager.getInstance(mContext).getUserInfo().loginToken);
        params.put("nickname", etNickname.getText().toString().trim());

        OkhttpRequestUtil.post(mContext, ServiceInterface.postTrumpetUn, params, new TCallback<GameSmallAccount>(mContext, GameSmallAccount.class) {
            @Override
            public void onSuccess(GameSmallAccount smallAccount, int code) {
                buttonClickListner.okButtonClick();
                dismiss();
            }

            @Override
            public void onFaild(int error_code, String msg) {
                Util.toastText(mContext, msg + "");
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Cancel only closes the dialog; it does not call cancelButtonClick.
        if (v.getId() == tvCancel.getId()) {
            dismiss();
        }
        if (v.getId() == tvConfirm.getId()) {
            if (TextUtils.isEmpty(gid)) {
                postAddAccount();
            } else {
                changeNickname();
            }
        }
    }
}
