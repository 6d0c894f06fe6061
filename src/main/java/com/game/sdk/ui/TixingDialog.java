/*
 * Full-screen notice dialog that can send the user to a real-name verification web page. The
 * caller passes flag, is_skip and the page address, then shapes the dialog through setters for
 * title, text, button labels, visibility and click handlers. By default the verify button opens
 * the page and closes the dialog unless flag contains "4"; the continue button does nothing until
 * a listener is set. The dialog cannot be cancelled by back or by an outside touch.
 */
package com.game.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.game.sdk.floatwindow.RealNameWebActivity;

/**
 * 温馨提示对话框
 */

public class TixingDialog extends Dialog {
    private TextView text;
    private TextView tvTitle;

    private Button btnRealName;
    private Button btnContinue;
    private View view_hint_flag;

    private String flag;
    private String is_skip;
    private String realNameUrl;
    private Context mContext;

    /**
     * Fields are assigned before init runs, because the default click handler built there reads
     * flag and realNameUrl.
     */
    public TixingDialog(Context context, String flag, String is_skip, String realNameUrl, int theme) {
        super(context, theme);
        mContext = context;
        this.flag = flag;
        this.is_skip = is_skip;
        this.realNameUrl = realNameUrl;
        init(context);
    }

    private void init(Context context) {
        int tid = context.getResources().getIdentifier("dialog_wenxin_tixing", "layout", context.getPackageName());
        //沉浸式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The window flags are set before setContentView so the layout is drawn edge to edge
            // behind transparent system bars.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        setContentView(tid);
        setCanceledOnTouchOutside(false);
        // Together with the line above, the dialog can only be closed through its own buttons or
        // by code.
        setCancelable(false);
        text = (TextView) findViewById(getContext().getResources().getIdentifier("tv_dialog_wenxin_tixing_text", "id",
                getContext().getPackageName()));
        tvTitle = (TextView) findViewById(getContext().getResources().getIdentifier("tv_dialog_wenxin_tixing_title", "id",
                getContext().getPackageName()));
        view_hint_flag = findViewById(getContext().getResources().getIdentifier("view_hint_flag", "id",
                getContext().getPackageName()));
        btnRealName = (Button) findViewById(getContext().getResources().getIdentifier("btn_real_name", "id",
                getContext().getPackageName()));
        btnContinue = (Button) findViewById(getContext().getResources().getIdentifier("btn_continue", "id",
                getContext().getPackageName()));

        // Default handler; setBtnRealNameClickListener replaces it completely.
        btnRealName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                web("实名认证", realNameUrl);
                // flag must not be null here. Example: with flag "1,4" the page opens and the
                // dialog stays up, and with flag "1" it also closes.
                if (!flag.contains("4")) {
                    dismiss();
                }
            }
        });

    }

    /**
     * 跳转到实名认证页面
     */
    public void web(String title, String realNameUrl) {
        // is_skip and flag are passed on to the verification page along with the address and
        // title.
        Intent intent = new Intent(mContext, RealNameWebActivity.class);
        intent.putExtra("url", realNameUrl);
        intent.putExtra("title", title);
        intent.putExtra("is_skip", is_skip);
        intent.putExtra("flag", flag);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Takes a String, so it is an overload: a CharSequence argument that is not a String still
     * goes to Dialog.setTitle.
     */
    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setTextStr(String str) {
        text.setText(str);
    }

    public void setBtnRealNameText(String btnStrText) {
        btnRealName.setText(btnStrText);
    }

    public void setBtnContinueText(String btnStrText) {
        btnContinue.setText(btnStrText);
    }

    public void setBtnRealNameVisible() {
        btnRealName.setVisibility(View.VISIBLE);
    }

    public void setBtnRealNameGone() {
        btnRealName.setVisibility(View.GONE);
        // Hiding the verify button also hides view_hint_flag, but showing it again does not
        // restore that view.
        view_hint_flag.setVisibility(View.GONE);
    }

    public void setBtnContinueVisible() {
        btnContinue.setVisibility(View.VISIBLE);
    }

    public void setBtnContinueGone() {
        btnContinue.setVisibility(View.GONE);
    }

    /**
     * Replaces the default handler, so the page is no longer opened and the dialog no longer
     * closes unless the new listener does it.
     */
    public void setBtnRealNameClickListener(View.OnClickListener onClickListener) {
        btnRealName.setOnClickListener(onClickListener);
    }

    public void setBtnContinueClickListener(View.OnClickListener onClickListener) {
        btnContinue.setOnClickListener(onClickListener);
    }

    /**
     * Gives the continue button a handler that only closes the dialog.
     */
    public void setBtnContinueClickCloseListener() {
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }


}
