// Part of the replacement of the app's API server: one market of markets.json, its trading calendar
// (Monday to Friday, the open hours of the file) and its deterministic price path.
package com.seldario.stubs.server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Bars are the minutes the app's charts give a slot: every minute of the first session, and of
 * each later session all but its opening minute. Bar k (counted over all trading days since
 * 1970-01-05) has one price, a sum of sines of k with periods from a year down to minutes plus a
 * small per-bar jitter, all seeded by the market code; outside the sessions the last bar's price
 * holds. So every call, at any clock, reads the same path.
 */
class PricePath {
    /** From markets.json; vol is the daily volatility in percent the product odds assume. */
    String code, name;
    float roundto;
    List<List<String>> open_hour;
    double base, vol;

    private transient List<LocalTime> bars;
    private transient double[] amp, period, phase;
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    private static final LocalDate EPOCH = LocalDate.of(1970, 1, 5); // a Monday

    PricePath init() {
        bars = new ArrayList<>();
        for (int j = 0; j < open_hour.size(); j++) {
            LocalTime t = LocalTime.parse(open_hour.get(j).get(0)), end = LocalTime.parse(open_hour.get(j).get(1));
            for (t = j > 0 ? t.plusMinutes(1) : t; !t.isAfter(end); t = t.plusMinutes(1)) bars.add(t);
        }
        int b = bars.size();
        Random r = new Random(code.hashCode());
        double[] days = {250, 23, 3.7, 67.0 / b, 11.0 / b}; // periods in trading days
        amp = new double[]{0.1, 0.03, 0.008, 0.002, 0.001};
        period = new double[days.length];
        phase = new double[days.length];
        for (int i = 0; i < days.length; i++) {
            amp[i] *= vol;
            period[i] = days[i] * b * (0.8 + 0.4 * r.nextDouble());
            phase[i] = 2 * Math.PI * r.nextDouble();
        }
        return this;
    }

    static boolean trading(LocalDate d) {
        return d.getDayOfWeek().compareTo(DayOfWeek.SATURDAY) < 0;
    }

    static LocalDate prevTrading(LocalDate d) {
        do d = d.minusDays(1); while (!trading(d));
        return d;
    }

    static LocalDate tradingOnOrAfter(LocalDate d) {
        while (!trading(d)) d = d.plusDays(1);
        return d;
    }

    static LocalDate tradingOnOrBefore(LocalDate d) {
        return trading(d) ? d : prevTrading(d);
    }

    int barsPerDay() {
        return bars.size();
    }

    LocalDateTime closeAt(LocalDate d) {
        return d.atTime(bars.get(bars.size() - 1));
    }

    /** Global index of bar i of trading day d. */
    long bar(LocalDate d, int i) {
        long n = d.toEpochDay() - EPOCH.toEpochDay();
        return (Math.floorDiv(n, 7) * 5 + Math.min(Math.floorMod(n, 7), 5)) * bars.size() + i;
    }

    double price(long k) {
        double x = 0;
        for (int i = 0; i < amp.length; i++) x += amp[i] * Math.sin(2 * Math.PI * k / period[i] + phase[i]);
        long h = (k + code.hashCode()) * 0x9E3779B97F4A7C15L;
        h ^= h >>> 29;
        x += 0.0004 * vol * ((h >>> 11) * 0x1.0p-53 * 2 - 1);
        return BigDecimal.valueOf(Math.round(base * Math.exp(x) / roundto) * (double) roundto)
                .setScale(decimals(), RoundingMode.HALF_UP).doubleValue();
    }

    String format(double price) {
        return BigDecimal.valueOf(price).setScale(decimals(), RoundingMode.HALF_UP).toPlainString();
    }

    private int decimals() {
        return Math.max(0, new BigDecimal(Float.toString(roundto)).stripTrailingZeros().scale());
    }

    /** The latest bar at or before t (the previous trading day's last bar before the open). */
    long lastBar(LocalDateTime t) {
        LocalDate d = t.toLocalDate();
        if (trading(d)) {
            int n = 0;
            while (n < bars.size() && !bars.get(n).isAfter(t.toLocalTime())) n++;
            if (n > 0) return bar(d, n - 1);
        }
        return bar(prevTrading(d), bars.size() - 1);
    }

    /** The trading day whose session has begun most recently by t. */
    LocalDate sessionDay(LocalDateTime t) {
        LocalDate d = t.toLocalDate();
        return trading(d) && !t.toLocalTime().isBefore(bars.get(0)) ? d : prevTrading(d);
    }

    /** The trading day whose close is the latest at or before t. */
    LocalDate lastCloseDay(LocalDateTime t) {
        LocalDate d = t.toLocalDate();
        return trading(d) && !t.isBefore(closeAt(d)) ? d : prevTrading(d);
    }

    double close(LocalDate d) {
        return price(bar(d, bars.size() - 1));
    }

    /** Bars of day d as ["HH:mm", "price"], those after {@code from} (if given) up to {@code upTo}. */
    List<List<String>> dayBars(LocalDate d, LocalDateTime upTo, LocalDateTime from) {
        List<List<String>> r = new ArrayList<>();
        for (int i = 0; i < bars.size() && !d.atTime(bars.get(i)).isAfter(upTo); i++) {
            if (from == null || d.atTime(bars.get(i)).isAfter(from)) {
                r.add(Arrays.asList(bars.get(i).format(HM), format(price(bar(d, i)))));
            }
        }
        return r;
    }

    LocalTime timeOf(long k) {
        return bars.get((int) Math.floorMod(k, (long) bars.size()));
    }
}
