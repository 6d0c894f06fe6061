/*
 * Lists the signed-in main account's sub-accounts ("小号"), lets the player add or edit them, and
 * logs the game in as the chosen one. onCreateView reads the stored user and initView wires the
 * header controls, then calls getAccountList, whose response replaces mData and builds or
 * refreshes the inner SmallAccountAdapter. Tapping a row's name opens the add dialog for that gid,
 * and confirming it fetches the list again. Tapping the row calls postUserLogin, which posts the
 * switch, copies the returned profile into the shared UserInfo, then posts a second request that
 * decides whether a privacy dialog must be accepted before the login listeners fire. Both listener
 * fields are called on that path, so the host sets them before a row can be tapped.
 */
package com.game.sdk.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.game.sdk.TTWAppService;
import com.game.sdk.TTWSDKManager;
import com.game.sdk.domain.GameSmallAccount;
import com.game.sdk.domain.GameUserResult;
import com.game.sdk.domain.LogincallBack;
import com.game.sdk.domain.OnLoginListener;
import com.game.sdk.domain.UserInfo;
import com.game.sdk.ui.SDKLoginActivity;
import com.game.sdk.ui.SmallAccountAddDialog;
import com.game.sdk.ui.SmallAccountHintDialog;
import com.game.sdk.ui.UserPrivacyDialog;
import com.game.sdk.util.Constants;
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
 * One onClick serves all six header views and picks the action by comparing view ids, so each id
 * must be unique within the inflated layout.
 */
public class SmallAccountFragment extends BaseFragment implements View.OnClickListener {

    private TextView tvToClient;
    private TextView tvUserName; // 用户名
    private TextView tvLogout; // 切换大号
    private TextView tvChoseAccount; // 选择小号
    private TextView tvNewAccount; // 添加小号
    private ImageView ivProblem; // 小号问题
    private ImageView ivNewAccount; // 创建小号
    private RecyclerView rvAccount;
    /**
     * The adapter reads this field on every bind and count, and getAccountList replaces the
     * reference rather than filling the list, so refreshed data reaches the adapter only because
     * it goes through the field.
     */
    public ArrayList<GameSmallAccount> mData;
    /**
     * Read once in onCreateView and used only for the header name; every other method reads
     * UserManager again, so it sees fields that postUserLogin has since overwritten.
     */
    private UserInfo userInfo;
    public static final SmallAccountFragment newInstance() {
        SmallAccountFragment fragment = new SmallAccountFragment();
        return fragment;
    }

    /**
     * Receives the LogincallBack built in postUserLogin once a sub-account switch fully succeeds.
     */
    private OnLoginListener loginListener;

    public OnLoginListener getLoginListener() {
        return loginListener;
    }

    public void setLoginListener(OnLoginListener loginListener) {
        this.loginListener = loginListener;
    }

    /**
     * Told true just before loginListener on a successful switch.
     */
    private TTWSDKManager.OnLoginFloatShowListener onLoginFloatShowListener;
    public TTWSDKManager.OnLoginFloatShowListener getOnLoginFloatShowListener() {
        return onLoginFloatShowListener;
    }
    public void setOnLoginFloatShowListener(TTWSDKManager.OnLoginFloatShowListener onLoginFloatShowListener) {
        this.onLoginFloatShowListener = onLoginFloatShowListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                                ViewGroup container, Bundle bundleState) {
        // The layout is resolved by name at runtime, and with a null root the XML layout params of
        // its root view are not applied against a container.
        View view = inflater.inflate(getLayoutId("login_small_account_layout"), null);
        // Must run before initView, which reads phone and username from this object for the
        // header.
        userInfo = UserManager.getInstance(getActivity()).getUserInfo();
        initView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void initView(View view){
        tvToClient = view.findViewById(getViewId("tv_to_7723_client"));
        tvUserName = view.findViewById(getViewId("tv_account_username"));
        tvLogout = view.findViewById(getViewId("tv_account_logout"));
        tvChoseAccount = view.findViewById(getViewId("tv_chose_account"));
        tvNewAccount = view.findViewById(getViewId("tv_new_small_account"));
        ivProblem = view.findViewById(getViewId("iv_account_problem"));
        ivNewAccount = view.findViewById(getViewId("iv_new_small_account"));
        rvAccount = view.findViewById(getViewId("id_stickynavlayout_innerscrollview"));

        // Starts empty, but no adapter is attached until the first request succeeds, so the list
        // shows nothing until then.
        mData = new ArrayList<>();
        rvAccount.setLayoutManager(new LinearLayoutManager(getContext()));
        rvAccount.setHasFixedSize(false);
        rvAccount.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The header prefers the bound phone number; with phone empty or null it falls back to the
        // username.
        if(TextUtils.isEmpty(userInfo.phone)){
            tvUserName.setText(userInfo.username);
        }else {
            tvUserName.setText(userInfo.phone);
        }

        tvToClient.setOnClickListener(this);
        tvLogout.setOnClickListener(this);
        tvChoseAccount.setOnClickListener(this);
        ivProblem.setOnClickListener(this);
        tvNewAccount.setOnClickListener(this);
        ivNewAccount.setOnClickListener(this);

        // Flag 1 builds the adapter. Every later refresh passes 2 and reuses it, or builds it when
        // the first load failed.
        getAccountList(1);
    }

    /**
     *
     * @param flag 1：第一次获取
     */
    public void getAccountList(final int flag){
        // The list is keyed by the game id plus the main account's uid, token and username, read
        // fresh from UserManager on each call.
        Map<String, Object> map = new HashMap<>();
        map.put("game_id", TTWAppService.gameid);
        map.put("sdk_uid", UserManager.getInstance(getActivity()).getUserInfo().appuid);
        map.put("token", UserManager.getInstance(getActivity()).getUserInfo().loginToken);
        map.put("username", UserManager.getInstance(getActivity()).getUserInfo().username);

        // The anonymous TypeToken subclass keeps the generic element type that erasure would drop,
        // so the callback can parse the body as a list of GameSmallAccount.
        OkhttpRequestUtil.get(getActivity(), ServiceInterface.getTrumpetTl, map, new TCallback<ArrayList<GameSmallAccount>>(getActivity(), new TypeToken<ArrayList<GameSmallAccount>>() {
        }.getType()) {
            @Override
            public void onSuccess(ArrayList<GameSmallAccount> result, int id) {
                mData = result;
                // Example: if the first call (flag 1) fails, mAdapter stays null, so a later call
                // with flag 2 still builds and attaches an adapter instead of notifying a missing
                // one.
                if(flag == 1 || mAdapter == null){
                    mAdapter = new SmallAccountAdapter(getActivity());
                    rvAccount.setAdapter(mAdapter);
                }else{
                    mAdapter.notifyDataSetChanged();
                }

                // The count is shown against 10, e.g. three accounts give "选择小号(3/10)"; the limit
                // is only displayed here, not enforced.
                tvChoseAccount.setText("选择小号" + "(" + result.size() + "/10)");
            }

            @Override
            public void onFaild(int id, String error) {
                // On failure mData and the adapter keep their previous contents.
                makeToastShort(error);
            }
        });
    }

    public SmallAccountAdapter mAdapter;
    private SharedPreferences sp;
    private boolean isToLogin = false;
    /**
     * Binds each GameSmallAccount in the outer mData to a row; layout and view ids are looked up
     * by name in mContext's package rather than through generated constants.
     */
    public class SmallAccountAdapter extends RecyclerView.Adapter<SmallAccountAdapter.SmallAccountViewHolder> {
        private Context mContext;

        public SmallAccountAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public SmallAccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(mContext.getResources().getIdentifier( "item_samll_account", "layout", mContext.getPackageName()), parent, false);
            return new SmallAccountViewHolder(v);
        }

        @Override
        public void onBindViewHolder(SmallAccountViewHolder holder, final int i) {
            // "上次使用" appears on every row whose login_time is non-empty, so more than one row can
            // show it.
            holder.tvName.setText(mData.get(i).getNickname());
            if(!TextUtils.isEmpty(mData.get(i).getLogin_time())){
                holder.tvEnterGame.setText("上次使用");
            }else{
                holder.tvEnterGame.setText("");
            }

            // The name opens the add dialog with this row's gid, whereas the header add controls
            // pass an empty string; confirming refetches with flag 2 so the existing adapter is
            // notified.
            holder.tvName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int dialogStyle = getActivity().getResources().getIdentifier("BzsdkPayDialogThemeTransparent", "style", getActivity().getPackageName());
                    SmallAccountAddDialog smallAccountAddDialog = new SmallAccountAddDialog(getActivity(), mData.get(i).getGid(), dialogStyle);
                    // Returning false leaves every key, including back, to the dialog's default
                    // handling.
                    smallAccountAddDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                            return false;
                        }
                    });
                    smallAccountAddDialog.setOnButtonClickListener(new SmallAccountAddDialog.OnDialogButtonClickListener() {
                        @Override
                        public void okButtonClick() {
                            getAccountList(2);
                        }

                        @Override
                        public void cancelButtonClick() {

                        }
                    });
                    smallAccountAddDialog.show();
                }
            });
            // The whole row starts a switch, but only while no switch is pending or has already
            // succeeded, as isToLogin records.
            holder.relEnterGame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isToLogin){
                        postUserLogin(mData.get(i).getGid());
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reads the outer mData, so a list swapped in by getAccountList is counted after
            // notifyDataSetChanged.
            return mData.size();
        }

        /**
         * Holds the name label, the last-used label and the tappable row container found in each
         * inflated item.
         */
        public class SmallAccountViewHolder extends RecyclerView.ViewHolder {
            public TextView tvName;
            public TextView tvEnterGame;
            public View relEnterGame;

            public SmallAccountViewHolder(View itemView) {
                super(itemView);
                tvName = itemView.findViewById(mContext.getResources().getIdentifier( "tv_small_account_name", "id", mContext.getPackageName()));
                tvEnterGame = itemView.findViewById(mContext.getResources().getIdentifier( "tv_small_account_enter_game", "id", mContext.getPackageName()));
                relEnterGame = itemView.findViewById(mContext.getResources().getIdentifier( "rel_item_small_account", "id", mContext.getPackageName()));
            }
        }
    }

    /**
     * 进入游戏
     */
    private void postUserLogin(String gid) {
        // Set before the request and cleared when a request fails. After a success, further row taps
        // do nothing for the life of this fragment.
        isToLogin = true;
        // The switch request pairs the chosen gid with the main account's uid, username, token and
        // the stored imeil field.
        Map<String, Object> map = new HashMap<>();
        map.put("gid", gid);
        map.put("uid", UserManager.getInstance(getActivity()).getUserInfo().appuid);
        map.put("game_id", TTWAppService.gameid);
        map.put("username", UserManager.getInstance(getActivity()).getUserInfo().username);
        map.put("token", UserManager.getInstance(getActivity()).getUserInfo().loginToken);
        map.put("imeil", UserManager.getInstance(getActivity()).getUserInfo().imeil);

        // The response body is parsed as a single GameSmallAccount describing the account now
        // logged in.
        OkhttpRequestUtil.post(getActivity(), ServiceInterface.postTrumpetTct, map, new TCallback<GameSmallAccount>(getActivity(), GameSmallAccount.class) {
            @Override
            public void onSuccess(final GameSmallAccount result, int id) {
                // Any exception thrown below ends the success path silently and clears isToLogin.
                try {
                    sp = getActivity().getSharedPreferences(Constants.CONFIG,
                            Context.MODE_PRIVATE);

                    // The first-install flag defaults to true and is written false once, so after
                    // the first successful switch this block is skipped.
                    if (sp.getBoolean(Constants.NEWVERSION_ISFIRST_INSTALL, true)) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean(Constants.NEWVERSION_ISFIRST_INSTALL, false);
                        editor.commit();
                    }

                    final LogincallBack call = new LogincallBack();

                    // Overwrites the shared UserInfo with the sub-account's gid, nickname, avatar,
                    // sign and login time, so later code sees the sub-account even if the second
                    // request fails.
                    UserManager.getInstance(getActivity()).getUserInfo().gid = result.getGid();
                    UserManager.getInstance(getActivity()).getUserInfo().nickname = result.getNickname();
                    UserManager.getInstance(getActivity()).getUserInfo().avatar = result.getAvatar();
                    UserManager.getInstance(getActivity()).getUserInfo().sign = result.getSign();
                    UserManager.getInstance(getActivity()).getUserInfo().loginTime = result.getLogintime();

                    call.sign = UserManager.getInstance(getActivity()).getUserInfo().sign;
                    call.logintime = UserManager.getInstance(getActivity()).getUserInfo().loginTime;
                    // The callback's username is the sub-account gid, not the main account's
                    // username.
                    call.username = UserManager.getInstance(getActivity()).getUserInfo().gid;
                    call.birthday = UserManager.getInstance(getActivity()).getUserInfo().birthday;
                    // Only a birthday of exactly "0" marks the player unauthenticated; any other
                    // value, null included, sets isAuthenticated to true.
                    if ("0".equals(call.birthday)) {
                        call.isAuthenticated = false;
                    } else {
                        call.isAuthenticated = true;
                    }

                    // This request sends the key gameid, while the list and switch requests send
                    // game_id.
                    Map<String, Object> maps = new HashMap<>();
                    maps.put("gameid", TTWAppService.gameid);
                    maps.put("sdk_uid", UserManager.getInstance(getActivity()).getUserInfo().appuid);
                    maps.put("token", UserManager.getInstance(getActivity()).getUserInfo().loginToken);
                    maps.put("username", UserManager.getInstance(getActivity()).getUserInfo().username);
                    // The second request's reply decides whether a privacy notice must be accepted
                    // before login completes.
                    OkhttpRequestUtil.post(getActivity(), ServiceInterface.postMemberGa, maps, new TCallback<GameUserResult>(getActivity(), GameUserResult.class) {
                        @Override
                        public void onFaild(int id, String error) {
                            // Clears the flag so the row can be tapped again, although the first
                            // request already succeeded and UserInfo already holds the
                            // sub-account.
                            isToLogin = false;
                            makeToastShort(error);
                        }

                        @Override
                        public void onSuccess(GameUserResult result, int id) {
                            // An is_open of 1 shows the notice first; any other value completes
                            // the login at once.
                            if (result.getIs_open() == 1) {
                                int dialogStyle = getActivity().getResources().getIdentifier("BzsdkDialogThemeTransparent", "style", getActivity().getPackageName());
                                final UserPrivacyDialog userDialog = new UserPrivacyDialog(
                                        getActivity(), dialogStyle);
                                userDialog.setTitleText(result.getTitle());
                                // The content field is handed to the dialog as the address of the
                                // page to load.
                                userDialog.setWebLoadUrl(result.getContent());
                                // With the notice shown, the login steps run only from this
                                // continue handler, after the dialog is dismissed.
                                userDialog.setUserContinueListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        userDialog.dismiss();

                                        AgreePrivacy();
                                        // The order is float listener, login listener, service
                                        // start, then either the phone binding screen or finishing
                                        // the activity.
                                        onLoginFloatShowListener.loginSuccessFloatEvent(true);
                                        loginListener.loginSuccess(call);

                                        // Starts TTWAppService with a "login_success" extra
                                        // marking the completed login.
                                        Intent bintent = new Intent(getActivity(), TTWAppService.class);
                                        bintent.putExtra("login_success", "login_success");
                                        getActivity().startService(bintent);

                                        // The cast means the host activity must be an
                                        // SDKLoginActivity; with no phone bound it moves to
                                        // binding instead of closing.
                                        if(TextUtils.isEmpty(UserManager.getInstance(getActivity()).getUserInfo().phone)){//未绑定手机号
                                            ((SDKLoginActivity)getActivity()).goBangding();

                                        }else {
                                            getActivity().finish();
                                        }
                                    }
                                });
                                userDialog.show();
                            } else {
                                // Same completion sequence as the continue handler, run without
                                // showing any notice.
                                onLoginFloatShowListener.loginSuccessFloatEvent(true);
                                loginListener.loginSuccess(call);

                                Intent bintent = new Intent(getActivity(), TTWAppService.class);
                                bintent.putExtra("login_success", "login_success");
                                getActivity().startService(bintent);

                                if(TextUtils.isEmpty(UserManager.getInstance(getActivity()).getUserInfo().phone)){//未绑定手机号
                                    ((SDKLoginActivity)getActivity()).goBangding();

                                }else {
                                    getActivity().finish();
                                }
                            }
                        }
                    });


                } catch (Exception e) {
                    isToLogin = false;
                }
            }

            @Override
            public void onFaild(int id, String error) {
                isToLogin = false;
                // The toast is wrapped so that any exception from showing it, such as when the
                // fragment is no longer attached, is swallowed.
                try {
                    Toast.makeText(getActivity(), error + "", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Opens the client app when Util.checkPackage reports it present, otherwise opens a web
        // page in a browser.
        if(v.getId() == tvToClient.getId()){
            Intent intent = new Intent();
            if (Util.checkPackage(getActivity(), "com.upgadata.up7723")) {
                PackageManager packageManager = getActivity().getPackageManager();
                intent = packageManager.getLaunchIntentForPackage("com.upgadata.up7723");
                // A new task flag starts the client in its own task rather than above this
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Uri uri = Uri.parse("http://www.game-portal.example");
                intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }

        // Hands control back to the host's login screen with argument 1 to change the main
        // account.
        if(v.getId() == tvLogout.getId()){
            ((SDKLoginActivity)getActivity()).goLogin(1);
        }

        // The choose label and the problem icon both open the same hint dialog.
        if(v.getId() == tvChoseAccount.getId() || v.getId() == ivProblem.getId()){
            int dialogStyle = getActivity().getResources().getIdentifier("BzsdkDialogThemeTransparent", "style", getActivity().getPackageName());
            SmallAccountHintDialog smallAccountHintDialog = new SmallAccountHintDialog(getActivity(), dialogStyle);
            smallAccountHintDialog.show();
        }

        // Both add controls open the add dialog with an empty gid; confirming refetches the list
        // with flag 2.
        if(v.getId() == tvNewAccount.getId() || v.getId() == ivNewAccount.getId()){
            int dialogStyle = getActivity().getResources().getIdentifier("BzsdkPayDialogThemeTransparent", "style", getActivity().getPackageName());
            SmallAccountAddDialog smallAccountAddDialog = new SmallAccountAddDialog(getActivity(), "", dialogStyle);
            smallAccountAddDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                    return false;
                }
            });
            smallAccountAddDialog.setOnButtonClickListener(new SmallAccountAddDialog.OnDialogButtonClickListener() {
                @Override
                public void okButtonClick() {
                    getAccountList(2);

                }

                @Override
                public void cancelButtonClick() {

                }
            });
            smallAccountAddDialog.show();
        }
    }
}
