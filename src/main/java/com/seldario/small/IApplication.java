/*
 * Holds process-wide shared objects in static fields: the formatters, an OkHttpClient, a global
 * Otto bus, the application context, the package name, a Handler and three colors. onCreate fills
 * these before it initialises User and DataRequester and starts DataService, so the getters for
 * those values return null or zero if read before it runs. The application also subscribes itself
 * on the global bus so that card-binding info is cached in User.bindedCard.
 */
package com.seldario.small;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import com.meiqia.meiqiasdk.picassoimageloader.PicassoImageLoader;
import com.meiqia.meiqiasdk.util.MQConfig;
import com.seldario.base.BaseApplication;
import com.seldario.small.data.DataRequester;
import com.seldario.small.data.ResponsePnrInfo;
import com.seldario.small.data.User;
import com.orhanobut.logger.Logger;
import com.pgyersdk.crash.PgyCrashManager;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import okhttp3.OkHttpClient;

public class IApplication extends BaseApplication {
    /**
     * Uses the default locale, capped at two fraction digits by the static block.
     */
    public static NumberFormat numberFormat = DecimalFormat.getNumberInstance();
    /**
     * With the prefixes set below, 1234.5 formats as "+1,234.5" and -3 as "-3".
     */
    public static DecimalFormat moneyFormat = (DecimalFormat) DecimalFormat.getNumberInstance(Locale.CHINA);
    /**
     * Always gives two decimals, rounding half up: 0.125 becomes "0.13" and 2 becomes "2.00".
     */
    public static DecimalFormat requestFormat = new DecimalFormat("0.00");
    public static long lastInteractionTime;
    private static OkHttpClient httpClient = new OkHttpClient();
    private static Bus bus;
    private static Context context;
    private static String pkg;
    private static Handler handler;
    private static int primaryColor;
    private static int increaseColor;
    private static int decreaseColor;

    static {
        requestFormat.setRoundingMode(RoundingMode.HALF_UP);
        numberFormat.setMaximumFractionDigits(2);
        moneyFormat.setMaximumFractionDigits(2);
        moneyFormat.setPositivePrefix("+");
        moneyFormat.setNegativePrefix("-");
    }

    public static String getPkg() {
        return pkg;
    }

    public static Bus getBus() {
        return bus;
    }

    public static Context getContext() {
        return context;
    }

    public static OkHttpClient getHttpClient() {
        return httpClient;
    }

    public static int increaseColor() {
        return increaseColor;
    }

    public static int decreaseColor() {
        return decreaseColor;
    }

    public static int primaryColor() {
        return primaryColor;
    }

    public static Handler getHandler() {
        return handler;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initUmeng();
        decreaseColor = ContextCompat.getColor(this, R.color.decrease);
        increaseColor = ContextCompat.getColor(this, R.color.increase);
        primaryColor = ContextCompat.getColor(this, R.color.colorPrimary);
        Logger.init("sopt").hideThreadInfo().methodCount(1);
        context = this;
        pkg = getPackageName();
        bus = new Bus();
        // Created on the thread running Application.onCreate, the main thread, so anything posted
        // to it runs there.
        handler = new Handler();
        PgyCrashManager.register(this);
        User.init();
        DataRequester.instance = new DataRequester();
        // Reads the same simulation preference key that MainActivity writes, so the chosen server
        // survives a restart.
        DataRequester.getInstance().changeServer(PreferenceData.getInstance().getBoolean("com.seldario.small.ENVIRONMENT_SIMULATION", false));
        startService(new Intent(this, DataService.class));
        // Registered only after the bus exists; from then on, ResponsePnrInfo events on the global
        // bus reach withUserPnrInfo.
        bus.register(this);
        MQConfig.init(this, "YOUR_MEIQIA_APP_KEY", new PicassoImageLoader(), null);

    }

    private void initUmeng() {
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        // Umeng does not install its own handler for uncaught exceptions; crash capture is left to
        // PgyCrashManager, registered in onCreate.
        MobclickAgent.setCatchUncaughtExceptions(false);
    }

    @Subscribe
    public void withUserPnrInfo(ResponsePnrInfo event) {
        // Replaced on each event; MainActivity reads it to decide whether to show the card-binding
        // tip.
        User.bindedCard = event;
    }

}
