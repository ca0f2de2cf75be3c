/*
 * Replacement of the app's API server (the real one cannot be had): users, tokens, SMS codes, money, the trade
 * password, the pay account and its card, messages and the /page/me summary. Market.java serves the market part.
 * Plain JDK HttpServer on 127.0.0.1 with Gson; all state lives in memory, banks and regions come from banks.json.
 */
package com.seldario.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Error codes: 10101 wrong or expired SMS code, 10102 phone already registered, 10103 wrong phone or password,
 * 10104 passwords differ, 10105 bad phone, 10106 bad password, 10107 phone not registered, 10108 wrong old password,
 * 10109 change token missing or stale, 10110 no such user, 10301 (HTTP 401) not signed in or stale token,
 * 10302 (403) another user's record, 20101 no trade password, 20102 wrong trade password, 20103 bad trade password,
 * 30101 bad amount, 30102 balance too low, 30103 amount not above the fee, 30104 stale uuid, 40001 bad message,
 * 40401 (404) not found, 50010 no pay account, 50011 pay account already open, 50012 bad name or ID number,
 * 50013 bad card data, 50014 no bound card, 50015 a card is already bound.
 */
public class ApiServer {
    static final ZoneId CHINA = ZoneId.of("Asia/Shanghai");
    static final DateTimeFormatter ISO_UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter MSG_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(CHINA);
    static final long CODE_LIFE = 10 * 60_000L, DAY = 24 * 3600_000L;
    static final int PAGE = 25, FREE_WITHDRAWALS = 3;
    static final double WITHDRAW_FEE = 2.0;

    public final Market market;
    private final LongSupplier clock;
    private final JsonObject banks;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, UserRec> usersById = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();        // "phone|purpose" -> code
    private final Map<String, String> lastCodes = new HashMap<>();  // phone -> last code sent
    private final Map<String, Pending> pending = new HashMap<>();   // uuid -> a step waiting for its code or card
    private int nextUid = 10001, nextMsgId = 1;
    private HttpServer http;
    /** Calls ("GET /market/history/.*") that answer a server error while listed, as a failing server would. */
    public final Set<String> failing = ConcurrentHashMap.newKeySet();
    /** Every call asked for, as "METHOD /path", in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    public ApiServer(File dataDir, LongSupplier clock) {
        this.clock = clock;
        try (Reader r = new InputStreamReader(Files.newInputStream(new File(dataDir, "banks.json").toPath()), UTF_8)) {
            banks = new JsonParser().parse(r).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("banks.json: " + e);
        }
        market = new Market(this, dataDir);
    }

    public int start() throws IOException {
        return start(0);
    }

    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
        market.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        System.out.println("API server on " + market.baseUrl);
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    public long now() {
        return clock.getAsLong();
    }

    /** The SMS stand-in: the last code sent to this phone, or null. */
    public synchronized String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    public synchronized UserRec userByPhone(String phone) {
        for (UserRec u : usersById.values()) if (u.phone.equals(phone)) return u;
        return null;
    }

    public synchronized Collection<UserRec> users() {
        return new ArrayList<>(usersById.values());
    }

    /** Moves money in or out of the balance (negative = out) and records it in the capital flow. */
    public synchronized void addFlow(UserRec u, String category, double amount, String note, String orderId) {
        u.credit = round(u.credit + amount);
        if (amount != 0) {
            Flow f = new Flow();
            f.amount = round(Math.abs(amount));
            f.type = category;
            f.time = ISO_UTC.format(Instant.ofEpochMilli(now()));
            f.order = orderId;
            f.note = note;
            u.flows.add(0, f);
        }
        refreshTotal(u);
    }

    public synchronized boolean checkTradePassword(UserRec u, String password) {
        return u.tradePassword != null && u.tradePassword.equals(password);
    }

    public static class UserRec {
        public int uid;
        public String phone, password, tradePassword;
        public double credit; /* spendable and withdrawable balance */
        public double total;  /* credit plus withdrawals still on their way to the card */
        public String nickname;
        public String realName, certId; /* the pay account, null until opened */
        public Card card;
        String changeToken;
        long changeTokenUntil;
        final List<Flow> flows = new ArrayList<>();
        final List<Msg> msgs = new ArrayList<>();
        final List<Transfer> recharges = new ArrayList<>(), withdrawals = new ArrayList<>();
    }

    public static class Card {
        public String no, bankId, bank, provCode, prov, areaCode, area, mobile;
    }

    public static class ApiError extends RuntimeException {
        public final int status, code;

        public ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** A reply body sent as-is, without the {"data":…} envelope. */
    public static class Bare {
        public final Object body;

        public Bare(Object body) {
            this.body = body;
        }
    }

    /** Capital-flow item, the shape of ResponseCapitalList.CapitalItem. */
    static class Flow {
        double amount;
        String type, time, order;
        transient String note;
    }

    /** Recharge or withdrawal history item (ResponseRechargeHistory / ResponseWithdrawHistory). */
    static class Transfer {
        String accNo, amount, bank;
        int status;
        String statusName, uuid;
        transient long at;
        transient double value;
    }

    /** ResponseMessage.Message; type is popup, notify or system. */
    static class Msg {
        String id, title, body, date, link;
        boolean important, read;
        transient String type;
    }

    static class Code {
        String code;
        long until;
    }

    static class Pending {
        int uid;
        String purpose;
        Card card;
    }

    /** A reply that also carries a fresh token in the envelope. */
    private static class Authed {
        Object data;
        String token;
    }

    private static class Html {
        String text;
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Map<String, String> query = params(ex.getRequestURI().getRawQuery());
            Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            Object r;
            String call = method + " " + path;
            calls.add(call);
            for (String f : failing) {
                if (call.matches(f)) throw new ApiError(500, 500, "服务器错误");
            }
            synchronized (this) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String token = auth != null && auth.startsWith("Token ") ? auth.substring(6).trim() : null;
                UserRec user = token == null ? null : usersById.get(tokens.get(token));
                r = market.handle(method, path, query, form, user);
                if (r == null) r = route(method, path, query, form, user, token);
            }
            if (r instanceof byte[]) {
                type = "image/png";
                body = (byte[]) r;
            } else if (r instanceof Html) {
                type = "text/html; charset=utf-8";
                body = ((Html) r).text.getBytes(UTF_8);
            } else {
                body = gson.toJson(envelope(r)).getBytes(UTF_8);
            }
        } catch (ApiError e) {
            status = e.status;
            body = errorJson(e.code, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = errorJson(500, "服务器错误");
        }
        System.out.println("API " + method + " " + ex.getRequestURI() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private Object envelope(Object r) {
        if (r instanceof Bare) return ((Bare) r).body;
        Map<String, Object> env = new LinkedHashMap<>();
        if (r instanceof Authed) {
            env.put("data", ((Authed) r).data);
            env.put("token", ((Authed) r).token);
        } else {
            env.put("data", r);
        }
        return env;
    }

    private byte[] errorJson(int code, String message) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("code", code);
        e.put("message", message);
        return gson.toJson(Map.of("errors", List.of(e))).getBytes(UTF_8);
    }

    private static Map<String, String> params(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
        return m;
    }

    // ---------------------------------------------------------------- routing

    private Object route(String m, String path, Map<String, String> q, Map<String, String> f, UserRec u, String token) {
        String[] s = path.split("/");  // "/sms/new/138…/send" -> "", "sms", "new", "138…", "send"
        String call = m + " " + path;
        // calls that need no user
        switch (call) {
            case "POST /auth/login": return signIn(f);
            case "POST /auth/register": return register(f);
            case "POST /auth/reset": return reset(f);
            case "POST /console/sendmsg/": case "POST /console/sendmsg": return publish(f);
            case "GET /pnr/card": return cardPage(q.get("uuid"));
        }
        if (m.equals("POST") && s.length == 5 && s[1].equals("sms") && s[4].equals("send")
                && (s[2].equals("register") || s[2].equals("reset"))) {
            return sendPhoneCode(s[3], s[2]);
        }
        if (u == null) throw new ApiError(401, 10301, "登录已失效，请重新登录");
        switch (call) {
            case "GET /auth/logout": tokens.remove(token); return Map.of();
            case "GET /auth/logout/all": dropTokens(u); return Map.of();
            case "POST /sms/change/send": return sendCode(u.phone, "change");
            case "POST /sms/change/verify": return changeToken(u, f.get("code"));
            case "POST /sms/trade/send": return sendCode(u.phone, "trade");
            case "POST /trade/user/password": return setTradePassword(u, f);
            case "GET /page/me": return summary(u);
            case "GET /msg/unread": return unread(u);
            case "GET /msg/system": return systemMessages(u, page(q));
            case "GET /acct/user": return money(u);
            case "POST /acct/withdraw/prepare": return withdrawFee(u, f.get("amount"));
            case "POST /acct/withdraw/withdraw": return withdraw(u, f);
            case "GET /acct/withdraw": return withdrawals(u);
            case "GET /acct/recharge/sendsms": return rechargeCode(u);
            case "POST /acct/recharge/resend": return rechargeResend(u, f.get("uuid"));
            case "POST /acct/recharge/recharge": return recharge(u, f);
            case "GET /acct/recharge": return u.recharges;
            case "GET /acct/pnr/info": return pnrInfo(requirePnr(u));
            case "GET /acct/pnr/sendopensms": return pnrOpenCode(u);
            case "POST /acct/pnr/open": return pnrOpen(u, f);
            case "GET /acct/pnr/codes": return banks;
            case "POST /acct/pnr/setcard": return setCard(u, f);
            case "GET /acct/pnr/waitcard": return waitCard(u, q.get("uuid"));
            case "GET /acct/pnr/sendremovesms": return removeCardCode(u);
            case "POST /acct/pnr/removecard": return removeCard(u, f);
        }
        if (m.equals("POST") && s.length == 5 && s[1].equals("sms") && s[2].equals("new") && s[4].equals("send")) {
            return newPhoneCode(s[3]);
        }
        if (m.equals("PATCH") && s.length == 3 && s[1].equals("user")) {
            if (!s[2].equals(String.valueOf(u.uid))) throw new ApiError(403, 10302, "无权修改该用户");
            return f.containsKey("change_token") || f.containsKey("phonenum") ? changePhone(u, f) : changePassword(u, f);
        }
        if (m.equals("GET") && s.length >= 3 && s.length <= 4 && s[1].equals("acct") && s[2].equals("transfers")) {
            return transfers(u, s.length == 4 ? s[3] : "", page(q));
        }
        if (m.equals("GET") && s.length == 5 && s[1].equals("msg") && s[4].equals("read")) {
            return markRead(u, s[2], s[3]);
        }
        throw new ApiError(404, 40401, "接口不存在");
    }

    // ---------------------------------------------------------------- users, tokens, SMS codes

    private Object signIn(Map<String, String> f) {
        UserRec u = userByPhone(str(f.get("phonenum")));
        if (u == null || !u.password.equals(f.get("password"))) throw bad(10103, "手机号或密码错误");
        return authed(u);
    }

    private Object register(Map<String, String> f) {
        String phone = checkPhone(f.get("phonenum"));
        if (userByPhone(phone) != null) throw bad(10102, "该手机号已注册");
        String password = checkPasswords(f.get("password1"), f.get("password2"));
        checkCode(phone, "register", f.get("code"));
        UserRec u = new UserRec();
        u.uid = nextUid++;
        u.phone = phone;
        u.password = password;
        u.nickname = phone.substring(0, 3) + "****" + phone.substring(7);
        usersById.put(u.uid, u);
        return authed(u);
    }

    private Object reset(Map<String, String> f) {
        String phone = checkPhone(f.get("phonenum"));
        UserRec u = userByPhone(phone);
        if (u == null) throw bad(10107, "该手机号尚未注册");
        String password = checkPasswords(f.get("password1"), f.get("password2"));
        checkCode(phone, "reset", f.get("code"));
        u.password = password;
        dropTokens(u);
        return authed(u);
    }

    private Object sendPhoneCode(String phone, String purpose) {
        checkPhone(phone);
        boolean known = userByPhone(phone) != null;
        if (purpose.equals("register") && known) throw bad(10102, "该手机号已注册");
        if (purpose.equals("reset") && !known) throw bad(10107, "该手机号尚未注册");
        return sendCode(phone, purpose);
    }

    private Object newPhoneCode(String phone) {
        checkPhone(phone);
        if (userByPhone(phone) != null) throw bad(10102, "该手机号已注册");
        return sendCode(phone, "new");
    }

    private Object changeToken(UserRec u, String code) {
        checkCode(u.phone, "change", code);
        u.changeToken = randomHex(16);
        u.changeTokenUntil = now() + CODE_LIFE;
        return new Bare(Map.of("change_token", u.changeToken));
    }

    private Object changePhone(UserRec u, Map<String, String> f) {
        String phone = checkPhone(f.get("phonenum"));
        if (u.changeToken == null || !u.changeToken.equals(f.get("change_token")) || now() > u.changeTokenUntil) {
            throw bad(10109, "请重新验证原手机号");
        }
        if (userByPhone(phone) != null) throw bad(10102, "该手机号已注册");
        checkCode(phone, "new", f.get("code"));
        u.changeToken = null;
        u.phone = phone;
        u.nickname = phone.substring(0, 3) + "****" + phone.substring(7);
        dropTokens(u);
        return authed(u);
    }

    private Object changePassword(UserRec u, Map<String, String> f) {
        if (!u.password.equals(f.get("old_password"))) throw bad(10108, "原密码错误");
        u.password = checkPasswords(f.get("password"), f.get("password2"));
        dropTokens(u);
        return authed(u);
    }

    private Authed authed(UserRec u) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", String.valueOf(u.uid));
        info.put("phonenum", u.phone);
        info.put("nickname", u.nickname);
        info.put("bio", "");
        Authed a = new Authed();
        a.data = Map.of("user", info);
        a.token = randomHex(20);
        tokens.put(a.token, u.uid);
        return a;
    }

    private void dropTokens(UserRec u) {
        tokens.values().removeIf(id -> id == u.uid);
    }

    /** Sends a new 6-digit code for this phone and purpose; the log line is the phone's stand-in. */
    private Object sendCode(String phone, String purpose) {
        Code c = new Code();
        c.code = String.format("%06d", random.nextInt(1_000_000));
        c.until = now() + CODE_LIFE;
        codes.put(phone + "|" + purpose, c);
        lastCodes.put(phone, c.code);
        System.out.println("SMS to " + phone + ": " + c.code);
        return new Bare(Map.of("next_request", 60));
    }

    /** A code is good once, within its life. */
    private void checkCode(String phone, String purpose, String code) {
        Code c = codes.get(phone + "|" + purpose);
        if (c == null || now() > c.until || !c.code.equals(code)) throw bad(10101, "验证码错误或已失效");
        codes.remove(phone + "|" + purpose);
    }

    private String checkPhone(String phone) {
        if (phone == null || !phone.matches("1\\d{10}")) throw bad(10105, "请输入正确的手机号");
        return phone;
    }

    private String checkPasswords(String p1, String p2) {
        if (p1 == null || !p1.equals(p2)) throw bad(10104, "两次输入的密码不一致");
        if (!p1.matches("[a-zA-Z0-9]{8,30}")) throw bad(10106, "密码须为8-30位字母或数字");
        return p1;
    }

    // ---------------------------------------------------------------- trade password, money

    private Object setTradePassword(UserRec u, Map<String, String> f) {
        String p1 = str(f.get("password1"));
        if (!p1.equals(f.get("password2"))) throw bad(10104, "两次输入的密码不一致");
        if (!p1.matches("\\d{6,10}")) throw bad(20103, "支付密码须为6-10位数字");
        checkCode(u.phone, "trade", f.get("code"));
        u.tradePassword = p1;
        return Map.of();
    }

    private void requireTradePassword(UserRec u, String password) {
        if (u.tradePassword == null) throw bad(20101, "请先设置支付密码");
        if (!u.tradePassword.equals(password)) throw bad(20102, "支付密码错误");
    }

    private Map<String, Object> money(UserRec u) {
        refreshTotal(u);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("credit", u.credit);
        m.put("total", u.total);
        m.put("withdraw", u.credit);
        return m;
    }

    private void refreshTotal(UserRec u) {
        double onTheWay = 0;
        for (Transfer t : withdrawalsNow(u)) if (t.status == 0) onTheWay += t.value;
        u.total = round(u.credit + onTheWay);
    }

    /** A withdrawal reaches the card a day after it was asked for. */
    private List<Transfer> withdrawalsNow(UserRec u) {
        for (Transfer t : u.withdrawals) {
            if (t.status == 0 && now() >= t.at + DAY) {
                t.status = 1;
                t.statusName = "已到账";
            }
        }
        return u.withdrawals;
    }

    private Object withdrawals(UserRec u) {
        return withdrawalsNow(u);
    }

    private int freeWithdrawalsLeft(UserRec u) {
        YearMonth month = YearMonth.from(Instant.ofEpochMilli(now()).atZone(CHINA));
        long used = u.withdrawals.stream()
                .filter(t -> YearMonth.from(Instant.ofEpochMilli(t.at).atZone(CHINA)).equals(month)).count();
        return (int) Math.max(0, FREE_WITHDRAWALS - used);
    }

    private Object withdrawFee(UserRec u, String amount) {
        parseAmount(amount);
        refreshTotal(u);
        int free = freeWithdrawalsLeft(u);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("fee", free > 0 ? 0.0 : WITHDRAW_FEE);
        m.put("freeCount", free);
        m.put("credit", money2(u.credit));
        m.put("total", money2(u.total));
        m.put("withdraw", money2(u.credit));
        return m;
    }

    /** The fee comes out of the amount withdrawn. */
    private Object withdraw(UserRec u, Map<String, String> f) {
        requireCard(u);
        requireTradePassword(u, f.get("password"));
        double amount = parseAmount(f.get("amount"));
        if (amount > u.credit + 1e-9) throw bad(30102, "可提现余额不足");
        double fee = freeWithdrawalsLeft(u) > 0 ? 0 : WITHDRAW_FEE;
        if (amount <= fee) throw bad(30103, "提现金额须大于手续费");
        Transfer t = transfer(u, amount, 0, "处理中");
        u.withdrawals.add(0, t);
        addFlow(u, "withdraw", -amount, fee > 0 ? "手续费" + money2(fee) : "免手续费", t.uuid);
        return money(u);
    }

    private Transfer transfer(UserRec u, double amount, int status, String statusName) {
        Transfer t = new Transfer();
        t.accNo = mask(u.card.no);
        t.bank = u.card.bank;
        t.amount = money2(amount);
        t.value = amount;
        t.status = status;
        t.statusName = statusName;
        t.uuid = UUID.randomUUID().toString();
        t.at = now();
        return t;
    }

    private Object rechargeCode(UserRec u) {
        requireCard(u);
        String uuid = newPending(u, "recharge", null);
        sendCode(u.phone, "recharge");
        return Map.of("uuid", uuid);
    }

    private Object rechargeResend(UserRec u, String uuid) {
        pendingOf(u, uuid, "recharge");
        sendCode(u.phone, "recharge");
        return Map.of("uuid", uuid);
    }

    private Object recharge(UserRec u, Map<String, String> f) {
        pendingOf(u, f.get("uuid"), "recharge");
        double amount = parseAmount(f.get("amount"));
        requireTradePassword(u, f.get("password"));
        checkCode(u.phone, "recharge", f.get("smscode"));
        pending.remove(f.get("uuid"));
        Transfer t = transfer(u, amount, 1, "充值成功");
        u.recharges.add(0, t);
        addFlow(u, "recharge", amount, "充值", t.uuid);
        return money(u);
    }

    private Object transfers(UserRec u, String category, int page) {
        if (!List.of("", "recharge", "withdraw", "gain", "buy").contains(category)) {
            throw new ApiError(404, 40401, "接口不存在");
        }
        List<Flow> all = u.flows.stream().filter(fl -> category.isEmpty() || fl.type.equals(category))
                .collect(Collectors.toList());
        return slice(all, page);
    }

    // ---------------------------------------------------------------- pay account and card

    private UserRec requirePnr(UserRec u) {
        if (u.realName == null) throw bad(50010, "尚未开通支付账户");
        return u;
    }

    private void requireCard(UserRec u) {
        if (requirePnr(u).card == null) throw bad(50014, "尚未绑定银行卡");
    }

    private Map<String, Object> pnrInfo(UserRec u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user_name", u.realName);
        m.put("cert_id", u.certId.substring(0, 4) + "**********" + u.certId.substring(u.certId.length() - 4));
        m.put("phonenum", u.phone);
        if (u.card != null) {
            m.put("card_no", mask(u.card.no));
            m.put("bank", u.card.bank);
            m.put("prov", u.card.prov);
            m.put("area", u.card.area);
            m.put("card_mobile", u.card.mobile);
        }
        return m;
    }

    private Object pnrOpenCode(UserRec u) {
        if (u.realName != null) throw bad(50011, "支付账户已开通");
        String uuid = newPending(u, "pnropen", null);
        sendCode(u.phone, "pnropen");
        return Map.of("uuid", uuid);
    }

    private Object pnrOpen(UserRec u, Map<String, String> f) {
        if (u.realName != null) throw bad(50011, "支付账户已开通");
        pendingOf(u, f.get("uuid"), "pnropen");
        String name = str(f.get("name")).trim(), certId = str(f.get("certid")).trim();
        if (name.isEmpty() || !certId.matches("\\d{15}|\\d{17}[\\dXx]")) throw bad(50012, "请输入正确的姓名和身份证号");
        checkCode(u.phone, "pnropen", f.get("smscode"));
        pending.remove(f.get("uuid"));
        u.realName = name;
        u.certId = certId;
        return pnrInfo(u);
    }

    /** Checks the card data against banks.json and the trade password; the card waits for /acct/pnr/waitcard. */
    private Object setCard(UserRec u, Map<String, String> f) {
        if (requirePnr(u).card != null) throw bad(50015, "已绑定银行卡，请先解绑");
        requireTradePassword(u, f.get("password"));
        Card c = new Card();
        c.provCode = str(f.get("card_prov"));
        c.prov = nameOf(banks.getAsJsonArray("prov"), c.provCode);
        JsonElement areas = banks.getAsJsonObject("area").get(c.provCode);
        c.areaCode = str(f.get("card_area"));
        c.area = areas == null ? null : nameOf(areas.getAsJsonArray(), c.areaCode);
        c.bankId = str(f.get("bank_id"));
        c.bank = nameOf(banks.getAsJsonArray("bank"), c.bankId);
        c.no = str(f.get("card_no")).replace(" ", "");
        c.mobile = str(f.get("card_mobile"));
        if (c.prov == null || c.area == null || c.bank == null || !c.no.matches("\\d{10,30}") || !c.mobile.matches("1\\d{10}")) {
            throw bad(50013, "银行卡信息不正确");
        }
        String uuid = newPending(u, "card", c);
        // the app opens its own web host + this path
        return Map.of("url", "/pnr/card?uuid=" + uuid, "uuid", uuid);
    }

    private Object waitCard(UserRec u, String uuid) {
        Pending p = pendingOf(u, uuid, "card");
        pending.remove(uuid);
        u.card = p.card;
        return pnrInfo(u);
    }

    /** The payment provider's page is not rebuilt: a short page that names the card waiting to be bound. */
    private Object cardPage(String uuid) {
        Pending p = uuid == null ? null : pending.get(uuid);
        Html h = new Html();
        h.text = "<html><head><meta charset=\"utf-8\"><title>绑定银行卡</title></head><body>"
                + (p == null || p.card == null ? "<p>链接已失效</p>"
                : "<p>" + p.card.bank + " 尾号" + p.card.no.substring(p.card.no.length() - 4) + "</p><p>请返回应用等待绑卡结果</p>")
                + "</body></html>";
        return h;
    }

    private Object removeCardCode(UserRec u) {
        requireCard(u);
        String uuid = newPending(u, "pnrremove", null);
        sendCode(u.phone, "pnrremove");
        return Map.of("uuid", uuid);
    }

    private Object removeCard(UserRec u, Map<String, String> f) {
        requireCard(u);
        pendingOf(u, f.get("uuid"), "pnrremove");
        checkCode(u.phone, "pnrremove", f.get("smscode"));
        pending.remove(f.get("uuid"));
        u.card = null;
        return pnrInfo(u);
    }

    private String newPending(UserRec u, String purpose, Card card) {
        Pending p = new Pending();
        p.uid = u.uid;
        p.purpose = purpose;
        p.card = card;
        String uuid = UUID.randomUUID().toString();
        pending.put(uuid, p);
        return uuid;
    }

    private Pending pendingOf(UserRec u, String uuid, String purpose) {
        Pending p = uuid == null ? null : pending.get(uuid);
        if (p == null || p.uid != u.uid || !p.purpose.equals(purpose)) throw bad(30104, "请求已失效，请重新获取验证码");
        return p;
    }

    private static String nameOf(JsonArray pairs, String code) {
        for (JsonElement e : pairs) {
            JsonArray pair = e.getAsJsonArray();
            if (pair.get(0).getAsString().equals(code)) return pair.get(1).getAsString();
        }
        return null;
    }

    // ---------------------------------------------------------------- messages

    /** The console call: publishes a popup, notify or system message to a user given by phone or uid. */
    private Object publish(Map<String, String> f) {
        String type = str(f.get("type"));
        if (!List.of("popup", "notify", "system").contains(type)) throw bad(40001, "消息类型错误");
        if (str(f.get("title")).isEmpty()) throw bad(40001, "消息标题不能为空");
        String to = str(f.get("to"));
        UserRec u = userByPhone(to);
        if (u == null && to.matches("\\d{1,9}")) u = usersById.get(Integer.parseInt(to));
        if (u == null) throw bad(10110, "用户不存在");
        Msg msg = new Msg();
        msg.id = String.valueOf(nextMsgId++);
        msg.type = type;
        msg.title = f.get("title");
        msg.body = str(f.get("body"));
        msg.link = f.get("link");
        msg.important = "1".equals(f.get("important")) || "true".equals(f.get("important"));
        msg.date = MSG_DATE.format(Instant.ofEpochMilli(now()));
        u.msgs.add(0, msg);
        return msg;
    }

    private List<Msg> messages(UserRec u, String type, boolean unreadOnly) {
        return u.msgs.stream().filter(x -> x.type.equals(type) && !(unreadOnly && x.read)).collect(Collectors.toList());
    }

    private Object unread(UserRec u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("popup", messages(u, "popup", true));
        m.put("notify", messages(u, "notify", true));
        m.put("system", messages(u, "system", true).size());
        return m;
    }

    private Object systemMessages(UserRec u, int page) {
        List<Msg> all = messages(u, "system", false);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("count", all.size());
        m.put("unread", messages(u, "system", true).size());
        m.put("messages", slice(all, page));
        return m;
    }

    private Object markRead(UserRec u, String type, String id) {
        for (Msg x : u.msgs) {
            if (x.type.equals(type) && x.id.equals(id)) {
                x.read = true;
                return x;
            }
        }
        throw new ApiError(404, 40401, "消息不存在");
    }

    // ---------------------------------------------------------------- /page/me

    private Object summary(UserRec u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("/order/me", market.me(u));
        m.put("/trade/user", tradeStatus(u));
        m.put("/acct/user", money(u));
        return new Bare(m);
    }

    /** Counts and gains from the user's orders and the rank on the overall board, both asked of Market. */
    private Map<String, Object> tradeStatus(UserRec u) {
        int count = 0, wins = 0;
        double win = 0;
        for (String category : new String[]{"confirmed", "closed"}) {
            for (int page = 1; page < 1000; page++) {
                JsonElement d = tree(market.handle("GET", "/trade/order",
                        Map.of("category", category, "page", String.valueOf(page)), Map.of(), u));
                JsonArray orders = d != null && d.isJsonObject() && d.getAsJsonObject().has("orders")
                        ? d.getAsJsonObject().getAsJsonArray("orders") : new JsonArray();
                count += orders.size();
                if (category.equals("closed")) {
                    for (JsonElement o : orders) {
                        JsonElement w = o.getAsJsonObject().get("win");
                        double v = w == null || w.isJsonNull() ? 0 : w.getAsDouble();
                        win += v;
                        if (v > 0) wins++;
                    }
                }
                if (orders.size() < PAGE) break;
            }
        }
        int position = 0;
        JsonElement board = tree(market.handle("GET", "/leaderboard/", Map.of(), Map.of(), u));
        if (board != null && board.isJsonObject() && board.getAsJsonObject().has("me")
                && board.getAsJsonObject().get("me").isJsonObject()) {
            JsonElement p = board.getAsJsonObject().getAsJsonObject("me").get("position");
            position = p == null || p.isJsonNull() ? 0 : p.getAsInt();
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("trade_password", u.tradePassword != null);
        m.put("win", round(win));
        m.put("position", position);
        m.put("trade_count", count);
        m.put("win_count", wins);
        return m;
    }

    private JsonElement tree(Object r) {
        if (r instanceof Bare) r = ((Bare) r).body;
        return r == null ? null : gson.toJsonTree(r);
    }

    // ---------------------------------------------------------------- helpers

    private static ApiError bad(int code, String message) {
        return new ApiError(400, code, message);
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    private static int page(Map<String, String> q) {
        try {
            return Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private static <T> List<T> slice(List<T> all, int page) {
        int from = Math.min(all.size(), (page - 1) * PAGE);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE)));
    }

    private static double parseAmount(String s) {
        try {
            BigDecimal d = new BigDecimal(str(s).trim());
            if (d.signum() > 0 && d.stripTrailingZeros().scale() <= 2) return d.doubleValue();
        } catch (NumberFormatException ignored) {
        }
        throw bad(30101, "请输入正确的金额");
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String money2(double v) {
        return String.format("%.2f", v);
    }

    private static String mask(String cardNo) {
        return cardNo.substring(0, 4) + " **** **** " + cardNo.substring(cardNo.length() - 4);
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /**
     * Starts the server: args [dataDir [start time (ISO-8601 with offset, or epoch millis) [port]]].
     * With a start time the clock begins there and runs on in real time; without one it is the system clock.
     */
    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "stubs/server/data");
        LongSupplier clock = System::currentTimeMillis;
        if (args.length > 1) {
            long start = args[1].contains("T") ? OffsetDateTime.parse(args[1]).toInstant().toEpochMilli() : Long.parseLong(args[1]);
            long real = System.currentTimeMillis();
            clock = () -> start + System.currentTimeMillis() - real;
        }
        new ApiServer(dir, clock).start(args.length > 2 ? Integer.parseInt(args[2]) : 0);
    }
}
