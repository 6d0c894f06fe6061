// Stand-in for the SDK's backend server: every request the SDK sends, answered from in-memory state (JDK HttpServer on 127.0.0.1).
package sdkserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Accounts, SMS codes, sessions and orders live only in the memory of this one process and are
 * lost when it stops, unlike a real backend, which keeps them in storage.
 */
public class SdkServer {
    private static final int RATE = 10;
    private static final String[][] CHANNELS = {{"支付宝", "alipay", "alipay", "0"}, {"微信", "wxpay", "wxpay", "0"},
            {"奇币", "ttb", "ttb", "0"}, {"现在支付", "nowpay", "nowpay_weixin", "0"}, {"网页支付", "h5pay", "h5pay", "1"}};
    private static SdkServer running;
    private final String base;
    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final List<Acc> accounts = new ArrayList<Acc>();
    private final Map<String, String> sms = new HashMap<String, String>();
    private final Map<String, Map<String, Object>> orders = new HashMap<String, Map<String, Object>>();
    private final Set<String> failing = new HashSet<String>();
    private boolean privacyOpen = true;
    private int seq = 10000;

    static class Acc {
        int id;
        String username, password, mobile = "", openid, token, coinPwd;
        boolean agreed, realNameRequired;
        int coins;
        List<Voucher> vouchers = new ArrayList<Voucher>();
        List<Small> smalls = new ArrayList<Small>();
    }

    static class Small {
        String gid, nickname, avatar = "", sign, login_time = "";
        long logintime;
    }

    static class Voucher {
        String code, name;
        int money;
        transient boolean used;
    }

    /** A refused request: code 0 with this message. */
    static class Fail extends RuntimeException {
        Fail(String msg) {
            super(msg);
        }
    }

    /** Starts the server once; later calls return the running one. */
    public static synchronized SdkServer start(int port) throws IOException {
        if (running == null) {
            running = new SdkServer(port);
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18723);
    }

    private SdkServer(int port) throws IOException {
        base = "http://127.0.0.1:" + port;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.start();
    }

    // ---- test hooks ----

    public synchronized String smsCode(String mobile) {
        return sms.get(mobile);
    }

    public synchronized void addUser(String username, String password, String mobile) {
        Acc a = find(username) == null ? newAcc(username) : find(username);
        a.password = password;
        a.mobile = mobile == null ? "" : mobile;
    }

    public synchronized boolean hasSession(String username) {
        return acc(username).token != null;
    }

    public synchronized void setRealNameRequired(String username, boolean required) {
        acc(username).realNameRequired = required;
    }

    public synchronized void setCoins(String username, int coins) {
        acc(username).coins = coins;
    }

    public synchronized int coins(String username) {
        return acc(username).coins;
    }

    /** null or "" removes the coin password */
    public synchronized void setCoinPassword(String username, String password) {
        acc(username).coinPwd = password == null || password.isEmpty() ? null : password;
    }

    public synchronized void addVoucher(String username, String code, int money) {
        Voucher v = new Voucher();
        v.code = code;
        v.money = money;
        v.name = money + "元代金券";
        acc(username).vouchers.add(v);
    }

    public synchronized void setPrivacyOpen(boolean open) {
        privacyOpen = open;
    }

    /** The next request of this name is refused, as a busy server would. */
    public synchronized void failNext(String name) {
        failing.add(name);
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        parse(ex.getRequestURI().getRawQuery(), p);
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        parse(body.toString("UTF-8"), p);
        String path = ex.getRequestURI().getPath();
        String out = page(path, p);
        boolean html = out != null;
        int status = 200;
        if (!html && path.startsWith("/sdk/")) {
            synchronized (this) {
                try {
                    out = reply(1, "", api(path.substring(5), p));
                } catch (Fail f) {
                    out = reply(0, f.getMessage(), null);
                }
            }
        } else if (!html) {
            status = 404;
            out = reply(0, "not found", null);
        }
        byte[] bytes = out.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", (html ? "text/html" : "application/json") + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static void parse(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    private String reply(int code, String msg, Object data) {
        return gson.toJson(map("code", code, "msg", msg, "data", data));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String html(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
                + "</h3>" + body + "</body></html>";
    }

    private synchronized String page(String path, Map<String, String> p) {
        if (path.equals("/game/index.html")) {
            return html("游戏", "<p>uid " + v(p, "uid") + "</p>"
                    + "<button onclick=\"android.pay('60元宝','元宝','6','r1','s1','cp','o1')\">充值6元</button>"
                    + "<button onclick=\"android.logout()\">退出</button>");
        } else if (path.equals("/sdk/recharge")) {
            // The recharge page is a single button that calls android.rechargeSuccess(); no coins
            // are bought, and the account's coin balance does not change.
            return html("奇币充值", "<button onclick=\"android.rechargeSuccess()\">充值完成</button>");
        } else if (path.equals("/sdk/userAgreement")) {
            return html("用户协议", "<p>使用本服务即表示同意本协议。</p>");
        } else if (path.equals("/sdk/privacyAgreement")) {
            return html("隐私协议", "<p>我们仅为登录和支付收集必要的信息。</p>");
        } else if (path.equals("/sdk/realname")) {
            return html("实名认证", "<p>账号 " + v(p, "username") + " 需要实名认证</p>");
        } else if (path.equals("/sdk/h5pay")) {
            // Unlike a real web checkout, this page only shows the amount due for the order and
            // offers no way to pay it.
            Map<String, Object> o = orders.get(v(p, "orderid"));
            return html("网页支付", o == null ? "<p>订单不存在</p>" : "<p>订单 " + v(p, "orderid") + " 应付 " + o.get("due") + " 元</p>");
        }
        return null;
    }

    // ---- requests ----

    private static String v(Map<String, String> p, String key) {
        String s = p.get(key);
        return s == null ? "" : s;
    }

    private Object api(String name, Map<String, String> p) {
        String mobile = v(p, "mobile");
        Acc a;
        if (failing.remove(name)) {
            throw new Fail("服务器繁忙");
        }
        if (name.equals("getGameTTBText")) {
            return map("ttb_record", "奇币可抵扣游戏内消费, 1元=" + RATE + "奇币", "ttb_pwd", "设置支付密码保护奇币安全", "version", 1);
        } else if (name.equals("getTrumpetGti")) {
            return map("introduce", "一个账号最多可创建10个小号, 各小号的游戏数据互相独立。");
        } else if (name.equals("getIndexCal")) {
            return map("is_open", "1");
        } else if (name.equals("postGameUserRegister")) {
            String u = v(p, "username");
            if (u.isEmpty() || v(p, "password").isEmpty()) {
                throw new Fail("用户名和密码不能为空");
            }
            if (find(u) != null) {
                throw new Fail("用户名已存在");
            }
            if (v(p, "password").length() < 6) {
                throw new Fail("密码不能少于6位");
            }
            a = newAcc(u);
            a.password = v(p, "password");
            return login(a);
        } else if (name.equals("postGameUserLogin")) {
            a = find(v(p, "username"));
            if (a == null || a.password == null || !a.password.equals(v(p, "password"))) {
                throw new Fail("用户名或密码错误");
            }
            return login(a);
        } else if (name.equals("getSmsCode")) {
            if (!mobile.matches("1\\d{10}")) {
                throw new Fail("手机号格式错误");
            }
            if (v(p, "type").equals("forget") && find(mobile) == null) {
                throw new Fail("该手机号未绑定账号");
            }
            if (v(p, "type").equals("bind") && find(mobile) != null) {
                throw new Fail("该手机号已绑定其他账号");
            }
            // The code is only kept in memory, where the smsCode hook can read it; unlike an SMS
            // backend, this stub sends nothing to the phone.
            sms.put(mobile, String.format("%06d", random.nextInt(1000000)));
            return null;
        } else if (name.equals("postForgetPassword")) {
            checkCode(p);
            a = find(mobile);
            if (a == null) {
                throw new Fail("该手机号未绑定账号");
            }
            if (v(p, "password").length() < 6) {
                throw new Fail("密码不能少于6位");
            }
            a.password = v(p, "password");
            return null;
        } else if (name.equals("postPhoneLogin")) {
            checkCode(p);
            return login(byMobile(mobile));
        } else if (name.equals("postMemberOp")) {
            String t = v(p, "token");
            if (!t.matches("jy\\d{11}")) {
                throw new Fail("一键登录失败");
            }
            // The token is not checked with a carrier, as a real one-click login backend would do;
            // the number is simply the 11 digits after "jy" in reverse, so any token of that shape
            // logs in as that number, e.g. "jy" + "00000000831" gives 13800000000.
            return login(byMobile(new StringBuilder(t.substring(2)).reverse().toString()));
        } else if (name.equals("postMemberAl")) {
            if (v(p, "login_type").equals("0")) {
                if (v(p, "openid").isEmpty()) {
                    throw new Fail("授权登录失败");
                }
                for (Acc x : accounts) {
                    if (v(p, "openid").equals(x.openid)) {
                        return login(x);
                    }
                }
                a = newAcc("bz" + (seq + 1));
                a.openid = v(p, "openid");
                return login(a);
            }
            a = byToken(v(p, "token"));
            if (a == null || !a.mobile.equals(mobile)) {
                throw new Fail("登录已失效");
            }
            return login(a);
        } else if (name.equals("getGameUserLogout")) {
            a = find(v(p, "username"));
            if (a != null) {
                a.token = null;
            }
            return map();
        } else if (name.equals("isGameRealName")) {
            a = find(v(p, "username"));
            return map("is_auth", a != null && a.realNameRequired ? "1" : "0", "is_skip", "0",
                    "web", base + "/sdk/realname?username=" + v(p, "username"));
        }
        // the rest need the session of the user
        a = byToken(v(p, "token"));
        if (a == null || (!v(p, "username").isEmpty() && find(v(p, "username")) != a)) {
            throw new Fail("登录已失效");
        }
        if (name.equals("getTrumpetTl")) {
            return a.smalls;
        } else if (name.equals("postTrumpetAt")) {
            if (a.smalls.size() >= 10) {
                throw new Fail("最多只能创建10个小号");
            }
            Small s = nickname(new Small(), p);
            s.gid = "" + ++seq;
            s.sign = Integer.toHexString((s.gid + a.token).hashCode());
            a.smalls.add(s);
            return s;
        } else if (name.equals("postTrumpetUn")) {
            return nickname(small(a, p), p);
        } else if (name.equals("postTrumpetTct")) {
            Small s = small(a, p);
            s.logintime = System.currentTimeMillis() / 1000;
            s.login_time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
            return s;
        } else if (name.equals("postMemberGa")) {
            return map("is_open", privacyOpen && !a.agreed ? 1 : 0, "title", "用户协议及隐私政策",
                    "content", base + "/sdk/privacyAgreement");
        } else if (name.equals("postAgreePrivacy")) {
            a.agreed = true;
            return null;
        } else if (name.equals("postBindPhone")) {
            checkCode(p);
            if (find(mobile) != null) {
                throw new Fail("该手机号已绑定其他账号");
            }
            a.mobile = mobile;
            return null;
        } else if (name.equals("postQibiPsd")) {
            return map("isset", a.coinPwd == null ? "0" : "1");
        } else if (name.equals("getGameTTB")) {
            return map("ttb", a.coins);
        } else if (name.equals("getGameMsg")) {
            List<Object> list = new ArrayList<Object>();
            for (String[] c : CHANNELS) {
                list.add(map("name", c[0], "parent_key", c[1], "key", c[2], "clent_flag", c[3], "callbackurl", ""));
            }
            return map("paylist", list, "ttbrate", RATE);
        } else if (name.equals("getGameVoucher")) {
            List<Voucher> list = new ArrayList<Voucher>();
            for (Voucher x : a.vouchers) {
                if (!x.used && x.money <= toInt(v(p, "money"))) {
                    list.add(x);
                }
            }
            return list;
        } else if (name.equals("getGamePayOrder")) {
            return order(a, p);
        }
        throw new Fail("未知请求 " + name);
    }

    /** A voucher covering the whole amount pays it; else the channel's pay data, coins paid at once. */
    private Object order(Acc a, Map<String, String> p) {
        String type = v(p, "pay_type"), id = v(p, "orderid"), data;
        int due = toInt(v(p, "amount"));
        Voucher voucher = null;
        if (!v(p, "code").isEmpty()) {
            for (Voucher x : a.vouchers) {
                if (!x.used && x.code.equals(v(p, "code"))) {
                    voucher = x;
                }
            }
            if (voucher == null) {
                throw new Fail("代金券不可用");
            }
            due = Math.max(0, due - voucher.money);
        }
        if (voucher != null && due == 0) {
            data = "voucherpay";
        } else if (type.equals("alipay")) {
            // Unlike a real Alipay app order string, this one carries no app id or signature, only
            // the order id and the amount due.
            data = "out_trade_no=" + id + "&total_amount=" + due;
        } else if (type.startsWith("wxpay") || type.startsWith("nowpay")) {
            // A made-up WeChat Pay URL built from the order id alone; no WeChat Pay order is
            // created.
            data = "weixin://wxpay/bizpayurl?pr=" + id;
        } else if (type.equals("h5pay")) {
            data = base + "/sdk/h5pay?orderid=" + id;
        } else if (type.equals("ttb")) {
            if (a.coinPwd != null && !a.coinPwd.equals(v(p, "ttbpwd"))) {
                throw new Fail("支付密码错误");
            }
            if (a.coins < due * RATE) {
                throw new Fail("奇币不足");
            }
            // The coins are taken at once, and the order is only recorded in memory; no payment
            // callback or notice follows in this stub.
            a.coins -= due * RATE;
            data = "ttbpay";
        } else {
            throw new Fail("不支持的支付方式");
        }
        if (voucher != null) {
            voucher.used = true;
        }
        orders.put(id, map("username", a.username, "pay_type", type, "due", due, "data", data));
        return map("data", data);
    }

    private Small nickname(Small s, Map<String, String> p) {
        if (v(p, "nickname").isEmpty()) {
            throw new Fail("昵称不能为空");
        }
        s.nickname = v(p, "nickname");
        return s;
    }

    private static Small small(Acc a, Map<String, String> p) {
        for (Small s : a.smalls) {
            if (s.gid.equals(v(p, "gid"))) {
                return s;
            }
        }
        throw new Fail("小号不存在");
    }

    private void checkCode(Map<String, String> p) {
        String code = sms.get(v(p, "mobile"));
        if (code == null || !code.equals(v(p, "code"))) {
            throw new Fail("验证码错误");
        }
        sms.remove(v(p, "mobile"));
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A new session: a fresh token; the reply every login request gives. */
    private Map<String, Object> login(Acc a) {
        a.token = UUID.randomUUID().toString().replace("-", "");
        long time = System.currentTimeMillis() / 1000;
        return map("app_username", a.username, "app_sign", Integer.toHexString((a.username + time).hashCode()),
                "app_logintime", time, "uid", "" + a.id, "mobile", a.mobile, "app_uid", "" + a.id,
                "birthday", a.realNameRequired ? "0" : "1990-01-01", "token", a.token);
    }

    private Acc newAcc(String username) {
        Acc a = new Acc();
        a.id = ++seq;
        a.username = username;
        accounts.add(a);
        return a;
    }

    /** The account of a username, or of the phone bound to it. */
    private Acc find(String name) {
        for (Acc a : accounts) {
            if (a.username.equals(name) || (!name.isEmpty() && name.equals(a.mobile))) {
                return a;
            }
        }
        return null;
    }

    /** The account bound to a phone; a new one for a new phone. */
    private Acc byMobile(String mobile) {
        Acc a = find(mobile);
        if (a == null) {
            a = newAcc("m" + mobile);
            a.mobile = mobile;
        }
        return a;
    }

    private Acc byToken(String token) {
        for (Acc a : accounts) {
            if (a.token != null && a.token.equals(token)) {
                return a;
            }
        }
        return null;
    }

    private Acc acc(String username) {
        Acc a = find(username == null ? "" : username);
        if (a == null) {
            throw new IllegalArgumentException("no account " + username);
        }
        return a;
    }
}
