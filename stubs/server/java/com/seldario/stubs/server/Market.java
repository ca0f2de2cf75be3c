// Part of the replacement of the app's API server: market data, products, orders, the leaderboard and
// events (ApiServer does HTTP, users and money). Prices come from PricePath, times from server.now().
package com.seldario.stubs.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import com.seldario.stubs.server.ApiServer.ApiError;
import com.seldario.stubs.server.ApiServer.UserRec;

/**
 * Products are options on a market's close: on sale from 16:00 to 14:30 the next day, each compares
 * the close at its observation end (1, 7, 30 or 90 days on, moved to a trading day) with the last
 * close before the sale. Strikes are changes in percent, as the order screens print them: a call
 * wins above strikeLower, a put below minus strikeUpper, a range between strikeLower and
 * strikeUpper. Every 10 minutes they are quoted anew beyond the move since that close, with odds
 * from a normal model of the move still to come; the etag changes with them. Orders settle lazily
 * once their observation end has passed. Local time is the JVM's default zone, as on the app's side.
 */
public class Market {
    private static final int[] DAYS = {1, 7, 30, 90};
    private static final String[] TERMS = {"1天", "7天", "1月", "3月"};
    private static final double[] STEP = {0.1, 0.2, 0.4, 0.8}; // strike step in percent per term
    /** Strike distance per level in standard deviations of the move to come: beyond the move so far (call, put), half width (range). */
    private static final double[] OUT = {0.25, 0.5, 1.0, 1.6}, WIDTH = {0.6, 0.4, 0.25, 0.12};
    private static final List<String> TYPES = Arrays.asList("call", "put", "range");
    private static final List<String> TYPE_NAMES = Arrays.asList("看涨", "看跌", "区间");
    private static final int LEVELS = 4, PAGE = 25, BOARD = 50;
    private static final LocalTime SALE_END = LocalTime.of(14, 30), SALE_START = LocalTime.of(16, 0);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
            MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"), DAY = DateTimeFormatter.ofPattern("yyyyMMdd"),
            DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /** Prefix for the relative banner paths of events.json, e.g. "http://127.0.0.1:8080"; Picasso needs absolute URLs. */
    public volatile String baseUrl = "";

    private final ApiServer server;
    private final Config cfg;
    private final Map<String, PricePath> markets = new LinkedHashMap<>();
    private final List<Map<String, String>> events;
    private final Seed seed;
    private final List<Order> orders = new ArrayList<>();
    private final Map<String, Double> sold = new HashMap<>();
    private long nextId = 100001;

    static class Config {
        int minBuy, dayMax;
        double capacity;
        List<PricePath> markets;
    }

    static class Seed {
        List<SeedUser> users = new ArrayList<>();
    }

    static class SeedUser {
        String phone;
        List<SeedOrder> orders;
    }

    /** A seed user's purchase at 10:00, {@code ago} days before the first request. */
    static class SeedOrder {
        String market, type;
        int days, level, amount, ago;
    }

    /** The app's ProductOddsInfo. */
    static class Offer {
        String now, saleStart, saleEnd, id, obsStart, obsEnd, remain, etag, statusDesc, underlying;
        double strikeLower, strikeUpper;
        int oddsRatio, statusCode;
        transient PricePath m;
        transient String type;
        transient int days;
        transient LocalDate end;
        transient double start;
    }

    /** The app's TradeListItem; win is the profit or loss once settled. */
    static class Order {
        String id, pname, optionType, quantity, created, obsStart, obsEnd, oddsRatio;
        double strikeLower, strikeUpper, startPrice, finalPrice, confirmed, win;
        int days, status = 1, category = 3;
        transient int uid;
        transient String phone;
        transient PricePath m;
        transient LocalDate end;
        transient LocalDateTime createdAt, endAt;
    }

    static class RankingItem {
        double win, gain;
        String user;
        int position;
        transient int uid, count, wins;
        transient double stake, net;
    }

    public Market(ApiServer server, File dataDir) {
        this.server = server;
        cfg = read(new File(dataDir, "markets.json"), Config.class);
        for (PricePath m : cfg.markets) markets.put(m.code, m.init());
        events = read(new File(dataDir, "events.json"), new TypeToken<List<Map<String, String>>>() {}.getType());
        File seedFile = new File(dataDir, "seed.json");
        seed = seedFile.exists() ? read(seedFile, Seed.class) : new Seed();
    }

    private static <T> T read(File f, java.lang.reflect.Type type) {
        try (Reader r = new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(r, type);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + f, e);
        }
    }

    /** Returns null when the path is not a market path. */
    public Object handle(String method, String path, Map<String, String> query, Map<String, String> form, UserRec user) {
        List<String> s = Arrays.stream(path.split("/")).filter(p -> !p.isEmpty()).collect(Collectors.toList());
        int n = s.size();
        String a = n > 0 ? s.get(0) : "", b = n > 1 ? s.get(1) : "";
        synchronized (server) {
            LocalDateTime now = prepare();
            switch (a) {
                case "market":
                    if (n == 2 && b.equals("info")) return info();
                    if (n == 2 && b.equals("minute")) return minutes(now);
                    if (n == 2 && b.equals("realtime")) return realtime(now, number(query.get("extra.minute"), -1));
                    if (n == 3 && b.equals("history")) return history(market(s.get(2)), query, now);
                    break;
                case "events":
                    if (n == 1) return events();
                    break;
                case "static":
                    return image(path);
                case "products":
                    if (n <= 2) return products(now, n == 2 ? b : null);
                    break;
                case "product":
                    if (n == 2) return product(b, now);
                    if (n == 3 && s.get(2).equals("limit")) return limit(need(user), product(b, now), now);
                    if (n == 3 && s.get(2).equals("buy")) return buy(need(user), product(b, now), form, now);
                    break;
                case "trade":
                    if (b.equals("order") && n <= 3) return n == 2 ? orders(need(user), query) : order(need(user), s.get(2));
                    if (n == 2 && b.equals("status")) return status();
                    break;
                case "leaderboard":
                    return leaderboard(String.join("/", s.subList(1, n)), user, now);
            }
            return null;
        }
    }

    /** The "/order/me" part of /page/me: counts of settled and open orders, and the orders bought today. */
    public Object me(UserRec user) {
        synchronized (server) {
            LocalDateTime now = prepare();
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("closed", mine(user, o -> o.status != 1).size());
            r.put("holding", mine(user, o -> o.status == 1).size());
            r.put("orders", mine(user, o -> o.createdAt.toLocalDate().equals(now.toLocalDate())));
            return r;
        }
    }

    private static UserRec need(UserRec user) {
        if (user == null) throw new ApiError(401, 10301, "请先登录");
        return user;
    }

    /** The local time of server.now(); places the seed orders once and settles due orders. */
    private LocalDateTime prepare() {
        LocalDateTime now = LocalDateTime.ofInstant(Instant.ofEpochMilli(server.now()), ZoneId.systemDefault());
        for (int i = 0; i < seed.users.size(); i++) {
            for (SeedOrder o : seed.users.get(i).orders) {
                LocalDateTime at = now.toLocalDate().minusDays(o.ago).atTime(10, 0);
                place(-1 - i, seed.users.get(i).phone, offer(market(o.market), o.type, term(o.days), o.level, at), o.amount, at);
            }
        }
        seed.users.clear();
        settle(now);
        return now;
    }

    private static int number(String value, int absent) {
        try {
            return value == null ? absent : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ApiError(400, 20012, "参数错误");
        }
    }

    private PricePath market(String code) {
        PricePath m = markets.get(code);
        if (m == null) throw new ApiError(404, 20009, "行情品种不存在");
        return m;
    }

    private static int term(int days) {
        for (int i = 0; i < DAYS.length; i++) if (DAYS[i] == days) return i;
        throw new IllegalArgumentException("term " + days);
    }

    private static boolean onSale(LocalDateTime now) {
        return now.toLocalTime().isBefore(SALE_END) || !now.toLocalTime().isBefore(SALE_START);
    }

    // ---- market data ----

    private Object info() {
        List<Map<String, Object>> r = new ArrayList<>();
        for (PricePath m : markets.values()) {
            Map<String, Object> i = new LinkedHashMap<>();
            i.put("code", m.code);
            i.put("name", m.name);
            i.put("roundto", m.roundto);
            i.put("open_hour", m.open_hour);
            r.add(i);
        }
        return r;
    }

    private static Map<String, Object> minuteInfo(LocalDate day, List<List<String>> bars) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("bars", bars);
        r.put("tag", day.format(DAY));
        return r;
    }

    /** Each market's bars of its current (or, before the open, last) session up to now. */
    private Object minutes(LocalDateTime now) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (PricePath m : markets.values()) {
            LocalDate day = m.sessionDay(now);
            r.put(m.code, minuteInfo(day, m.dayBars(day, now, null)));
        }
        return r;
    }

    /** Quotes in "data", and in "extra" each market's bars of the last {@code minutes} minutes. */
    private Object realtime(LocalDateTime now, int minutes) {
        List<Map<String, Object>> data = new ArrayList<>();
        Map<String, Object> extra = new LinkedHashMap<>();
        for (PricePath m : markets.values()) {
            LocalDate day = m.sessionDay(now);
            long first = m.bar(day, 0), last = m.lastBar(now);
            double high = 0, low = Double.MAX_VALUE;
            for (long k = first; k <= last; k++) {
                high = Math.max(high, m.price(k));
                low = Math.min(low, m.price(k));
            }
            Map<String, Object> q = new LinkedHashMap<>();
            q.put("code", m.code);
            q.put("lastPrice", m.price(last));
            q.put("lowPrice", low);
            q.put("highPrice", high);
            q.put("openPrice", m.price(first));
            q.put("time", m.timeOf(last) + ":00");
            q.put("date", day.format(DATE));
            q.put("prevClosePrice", m.close(PricePath.prevTrading(day)));
            data.add(q);
            if (minutes >= 0) extra.put(m.code, minuteInfo(day, m.dayBars(day, now, now.minusMinutes(minutes))));
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("data", data);
        if (minutes >= 0) r.put("extra", extra);
        return new ApiServer.Bare(r);
    }

    /** Daily closes (today's price so far once open) from begin to end, the last {@code count} of them. */
    private Object history(PricePath m, Map<String, String> q, LocalDateTime now) {
        LocalDate begin, end;
        int count = number(q.get("count"), 250);
        try {
            end = q.get("end") == null ? now.toLocalDate() : LocalDate.parse(q.get("end"), DAY);
            begin = q.get("begin") == null ? LocalDate.MIN : LocalDate.parse(q.get("begin"), DAY);
        } catch (RuntimeException e) {
            throw new ApiError(400, 20012, "参数错误");
        }
        LinkedList<Map<String, Object>> items = new LinkedList<>();
        long nowBar = m.lastBar(now);
        LocalDate last = m.sessionDay(now);
        for (LocalDate d = PricePath.tradingOnOrBefore(end.isAfter(last) ? last : end); !d.isBefore(begin) && items.size() < count; d = PricePath.prevTrading(d)) {
            double price = m.price(Math.min(nowBar, m.bar(d, m.barsPerDay() - 1)));
            Map<String, Object> i = new LinkedHashMap<>();
            i.put("date", d.format(DAY));
            i.put("price", price);
            i.put("cmonth", change(m, price, d.minusDays(30)));
            i.put("cweek", change(m, price, d.minusDays(7)));
            i.put("cday", change(m, price, d.minusDays(1)));
            items.addFirst(i);
        }
        return Collections.singletonMap(m.code, items);
    }

    private static double change(PricePath m, double price, LocalDate before) {
        double ref = m.close(PricePath.tradingOnOrBefore(before));
        return Math.round((price - ref) * 10000 / ref) / 100.0;
    }

    // ---- events ----

    private Object events() {
        List<Map<String, String>> r = new ArrayList<>();
        for (Map<String, String> e : events) {
            Map<String, String> i = new LinkedHashMap<>();
            i.put("image", e.get("image").startsWith("/") ? baseUrl + e.get("image") : e.get("image"));
            i.put("title", e.get("title"));
            i.put("link", e.get("link"));
            i.put("tag", e.get("tag"));
            r.add(i);
        }
        return r;
    }

    /** An event's banner: a solid PNG in the event's colour. */
    private Object image(String path) {
        for (Map<String, String> e : events) {
            if (e.get("image").equals(path)) {
                BufferedImage img = new BufferedImage(480, 180, BufferedImage.TYPE_INT_RGB);
                Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), Integer.parseInt(e.get("color").substring(1), 16));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    ImageIO.write(img, "png", out);
                } catch (IOException ex) {
                    throw new IllegalStateException(ex);
                }
                return out.toByteArray();
            }
        }
        return null;
    }

    // ---- products ----

    private Object products(LocalDateTime now, String code) {
        LocalDateTime renew = now.toLocalDate().atTime(SALE_START);
        Map<String, Object> r = new LinkedHashMap<>();
        for (PricePath m : code == null ? markets.values() : Collections.singletonList(market(code))) {
            Map<String, Object> info = new LinkedHashMap<>(), item = new LinkedHashMap<>();
            info.put("roundto", m.roundto);
            info.put("name", m.name);
            info.put("renewAt", (now.isBefore(renew) ? renew : renew.plusDays(1)).format(TIME));
            item.put("info", info);
            for (String type : onSale(now) ? TYPES : Collections.<String>emptyList()) {
                Map<String, List<Offer>> odds = new LinkedHashMap<>();
                for (int t = 0; t < DAYS.length; t++) {
                    List<Offer> levels = new ArrayList<>();
                    for (int l = 0; l < LEVELS; l++) levels.add(offer(m, type, t, l, now));
                    odds.put("day" + DAYS[t], levels);
                }
                item.put(type, odds);
            }
            r.put(m.code, item);
        }
        return r;
    }

    /** Level l of a type and term as offered at {@code now}. */
    private Offer offer(PricePath m, String type, int t, int l, LocalDateTime now) {
        Offer o = new Offer();
        LocalDate start = m.lastCloseDay(now);
        o.m = m;
        o.type = type;
        o.days = DAYS[t];
        o.end = PricePath.tradingOnOrAfter(start.plusDays(o.days));
        o.start = m.close(start);
        // quotes are renewed every 10 minutes, from the move so far on the strike step
        long quoteBar = m.lastBar(now.withMinute(now.getMinute() / 10 * 10).withSecond(0));
        double c = Math.round((m.price(quoteBar) - o.start) * 100 / o.start / STEP[t]) * STEP[t];
        double sigma = m.vol * Math.sqrt(Math.max(1, m.bar(o.end, m.barsPerDay() - 1) - quoteBar) / (double) m.barsPerDay());
        double x = strikes(type, c, sigma, STEP[t])[l], p;
        if (type.equals("call")) {
            o.strikeLower = x;
            p = 1 - phi((x - c) / sigma);
        } else if (type.equals("put")) {
            o.strikeUpper = x;
            p = phi((-x - c) / sigma);
        } else {
            o.strikeLower = -x;
            o.strikeUpper = x;
            p = phi((x - c) / sigma) - phi((-x - c) / sigma);
        }
        o.oddsRatio = (int) Math.max(2, Math.min(99, Math.floor(0.9 / p)));
        o.id = String.join("-", m.code, type, String.valueOf(o.days), String.valueOf(l), start.format(DAY));
        o.etag = Integer.toHexString(Objects.hash(o.id, o.strikeLower, o.strikeUpper, o.oddsRatio));
        o.underlying = m.code;
        o.now = now.format(MILLIS);
        o.saleStart = start.atTime(SALE_START).format(TIME);
        o.saleEnd = PricePath.tradingOnOrAfter(start.plusDays(1)).atTime(SALE_END).format(TIME);
        o.obsStart = m.closeAt(start).format(TIME);
        o.obsEnd = m.closeAt(o.end).format(TIME);
        o.remain = String.valueOf((int) Math.floor((cfg.capacity - sold.getOrDefault(o.id, 0.0)) * 100 / cfg.capacity));
        o.statusCode = onSale(now) ? 1 : 0;
        o.statusDesc = onSale(now) ? "销售中" : "暂停销售";
        return o;
    }

    /** The four strikes (percent, on the step) of a type, the odds rising with the level. */
    private static double[] strikes(String type, double c, double sigma, double step) {
        double[] x = new double[LEVELS];
        boolean range = type.equals("range");
        double moved = range ? Math.abs(c) : Math.max(0, type.equals("call") ? c : -c);
        for (int i = 0; i < LEVELS; i++) {
            int l = range ? LEVELS - 1 - i : i, prev = range ? l + 1 : l - 1; // ranges narrow as the odds rise
            double want = range ? Math.max(moved, sigma * WIDTH[l]) : moved + sigma * OUT[l];
            long steps = Math.max((long) Math.ceil(want / step + 1e-9), i == 0 ? 1 : Math.round(x[prev] / step) + 1);
            x[l] = Math.round(steps * step * 100) / 100.0;
        }
        return x;
    }

    /** Standard normal distribution function (Abramowitz-Stegun 7.1.26 for erf). */
    private static double phi(double z) {
        double x = Math.abs(z) / Math.sqrt(2), t = 1 / (1 + 0.3275911 * x);
        double erf = 1 - ((((1.061405429 * t - 1.453152027) * t + 1.421413741) * t - 0.284496736) * t + 0.254829592) * t * Math.exp(-x * x);
        return 0.5 * (1 + Math.signum(z) * erf);
    }

    /** The product of an id "code-type-days-level-yyyyMMdd", on offer only for the current sale day. */
    private Offer product(String id, LocalDateTime now) {
        try {
            String[] p = id.split("-");
            int l = Integer.parseInt(p[3]);
            if (markets.containsKey(p[0]) && TYPES.contains(p[1]) && l >= 0 && l < LEVELS) {
                Offer o = offer(markets.get(p[0]), p[1], term(Integer.parseInt(p[2])), l, now);
                if (o.id.equals(id)) return o;
            }
        } catch (RuntimeException ignored) {
        }
        throw new ApiError(404, 20001, "产品不存在或已过期");
    }

    /** The user's buy limit of the day, asked for a product on offer. */
    private Object limit(UserRec u, Offer o, LocalDateTime now) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("min", cfg.minBuy);
        r.put("max", todayLeft(u, now));
        r.put("sysmax", cfg.dayMax);
        r.put("balance", u.credit);
        return r;
    }

    private int todayLeft(UserRec u, LocalDateTime now) {
        double spent = 0;
        for (Order o : mine(u, o -> o.createdAt.toLocalDate().equals(now.toLocalDate()))) spent += o.confirmed;
        return (int) Math.max(0, cfg.dayMax - spent);
    }

    private Object buy(UserRec u, Offer o, Map<String, String> form, LocalDateTime now) {
        if (!onSale(now)) throw new ApiError(400, 20002, "当前不在交易时间");
        if (!server.checkTradePassword(u, form.get("password"))) throw new ApiError(400, 20003, "交易密码错误");
        if (!o.etag.equals(form.get("etag"))) throw new ApiError(400, 20004, "产品价格已变动,请重新下单");
        int amount;
        try {
            amount = Integer.parseInt(form.get("quantity"));
        } catch (RuntimeException e) {
            throw new ApiError(400, 20005, "购买金额无效");
        }
        if (amount < cfg.minBuy) throw new ApiError(400, 20005, "少于最小购买金额");
        if (amount > todayLeft(u, now)) throw new ApiError(400, 20005, "超出今日可购买金额");
        if (sold.getOrDefault(o.id, 0.0) + amount > cfg.capacity) throw new ApiError(400, 20006, "产品剩余额度不足");
        if (u.credit < amount) throw new ApiError(400, 20007, "账户余额不足");
        Order r = place(u.uid, u.phone, o, amount, now);
        server.addFlow(u, "buy", -amount, "购买" + r.pname, r.id);
        return Collections.singletonMap("orderid", r.id);
    }

    private Order place(int uid, String phone, Offer o, int amount, LocalDateTime at) {
        Order r = new Order();
        r.id = String.valueOf(nextId++);
        r.uid = uid;
        r.phone = phone;
        r.m = o.m;
        r.pname = o.m.name + " " + TYPE_NAMES.get(TYPES.indexOf(o.type)) + " " + TERMS[term(o.days)];
        r.optionType = o.type;
        r.strikeLower = o.strikeLower;
        r.strikeUpper = o.strikeUpper;
        r.days = o.days;
        r.quantity = String.valueOf(amount);
        r.confirmed = amount;
        r.startPrice = o.start;
        r.createdAt = at;
        r.created = at.format(TIME);
        r.obsStart = o.obsStart;
        r.obsEnd = o.obsEnd;
        r.end = o.end;
        r.endAt = o.m.closeAt(o.end);
        r.oddsRatio = String.valueOf(o.oddsRatio);
        orders.add(r);
        sold.merge(o.id, (double) amount, Double::sum);
        return r;
    }

    // ---- orders ----

    /** Settles every open order whose observation end has passed; a win pays quantity times the odds. */
    private void settle(LocalDateTime now) {
        for (Order r : orders) {
            if (r.status != 1 || now.isBefore(r.endAt)) continue;
            r.finalPrice = r.m.close(r.end);
            double c = (r.finalPrice - r.startPrice) * 100 / r.startPrice;
            boolean won = r.optionType.equals("call") ? c > r.strikeLower
                    : r.optionType.equals("put") ? c < -r.strikeUpper : c > r.strikeLower && c < r.strikeUpper;
            double payout = r.confirmed * Integer.parseInt(r.oddsRatio);
            r.status = won ? 4 : 5;
            r.win = won ? payout - r.confirmed : -r.confirmed;
            UserRec u = won ? userOf(r.uid) : null;
            if (u != null) server.addFlow(u, "gain", payout, "收益" + r.pname, r.id);
        }
    }

    private UserRec userOf(int uid) {
        for (UserRec u : server.users()) if (u.uid == uid) return u;
        return null;
    }

    /** The user's orders that match, newest first. */
    private List<Order> mine(UserRec u, Predicate<Order> p) {
        List<Order> r = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order o = orders.get(i);
            if (u != null && o.uid == u.uid && p.test(o)) r.add(o);
        }
        return r;
    }

    private Object orders(UserRec u, Map<String, String> q) {
        String category = String.valueOf(q.get("category"));
        if (!category.equals("confirmed") && !category.equals("closed")) throw new ApiError(400, 20011, "订单类别错误");
        int page = Math.max(1, number(q.get("page"), 1));
        List<Order> all = mine(u, o -> (o.status == 1) == category.equals("confirmed"));
        int from = Math.min(all.size(), (page - 1) * PAGE);
        return Collections.singletonMap("orders", new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE))));
    }

    private Object order(UserRec u, String id) {
        List<Order> r = mine(u, o -> o.id.equals(id));
        if (r.isEmpty()) throw new ApiError(404, 20008, "订单不存在");
        return Collections.singletonMap("orders", r);
    }

    /** Per market, the shares of the open orders' money that is on call, put and range, in percent. */
    private Object status() {
        Map<String, Object> r = new LinkedHashMap<>();
        for (PricePath m : markets.values()) {
            double[] sum = new double[3];
            for (Order o : orders) if (o.status == 1 && o.m == m) sum[TYPES.indexOf(o.optionType)] += o.confirmed;
            double total = sum[0] + sum[1] + sum[2];
            Map<String, Double> p = new LinkedHashMap<>();
            for (int i = 0; i < 3; i++) p.put(TYPES.get(i), total == 0 ? 0 : Math.round(sum[i] * 10000 / total) / 100.0);
            r.put(m.code, p);
        }
        return r;
    }

    // ---- leaderboard ----

    /** Users ranked by gain (profit over stake, percent) of the orders settled in the period; win is the share of orders won. */
    private Object leaderboard(String period, UserRec user, LocalDateTime now) {
        LocalDate today = now.toLocalDate(), from = LocalDate.MIN, to = LocalDate.MAX;
        if (period.equals("week")) {
            from = today.with(DayOfWeek.MONDAY);
            to = from.plusWeeks(1);
        } else if (period.equals("month")) {
            from = today.withDayOfMonth(1);
            to = from.plusMonths(1);
        } else if (period.equals("year")) {
            from = today.withDayOfYear(1);
            to = from.plusYears(1);
        } else if (period.matches("month/\\d{6}")) {
            try {
                from = YearMonth.parse(period.substring(6), DateTimeFormatter.ofPattern("yyyyMM")).atDay(1);
            } catch (RuntimeException e) {
                throw new ApiError(404, 20010, "排行榜不存在");
            }
            to = from.plusMonths(1);
        } else if (!period.isEmpty()) {
            throw new ApiError(404, 20010, "排行榜不存在");
        }
        Map<Integer, RankingItem> byUser = new LinkedHashMap<>();
        for (Order o : orders) {
            if (o.status == 1 || o.end.isBefore(from) || !o.end.isBefore(to)) continue;
            RankingItem i = byUser.computeIfAbsent(o.uid, k -> new RankingItem());
            UserRec u = userOf(o.uid);
            String phone = u != null ? u.phone : o.phone;
            i.uid = o.uid;
            i.user = phone.length() >= 7 ? phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4) : phone;
            i.count++;
            i.wins += o.status == 4 ? 1 : 0;
            i.stake += o.confirmed;
            i.net += o.win;
        }
        List<RankingItem> board = new ArrayList<>(byUser.values());
        for (RankingItem i : board) {
            i.win = Math.round(i.wins * 10000.0 / i.count) / 100.0;
            i.gain = Math.round(i.net * 10000 / i.stake) / 100.0;
        }
        board.sort(Comparator.comparingDouble((RankingItem i) -> -i.gain).thenComparingDouble(i -> -i.win).thenComparingInt(i -> i.uid));
        Map<String, Object> r = new LinkedHashMap<>();
        for (int k = 0; k < board.size(); k++) {
            board.get(k).position = k + 1;
            if (user != null && board.get(k).uid == user.uid) r.put("me", board.get(k));
        }
        r.put("board", new ArrayList<>(board.subList(0, Math.min(BOARD, board.size()))));
        return r;
    }
}
