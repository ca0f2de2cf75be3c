/*
 * Polls and caches market data while bound and posts a combined DataHome snapshot on the app bus.
 * While bound, SheduleRunnable sends a DATA_REFRESH start intent to this service every 30 seconds.
 * onStartCommand turns it into refreshMarketInfo, which asks DataRequester, on the service's own
 * bus, for any missing cached part plus fresh proportions and realtime data. Each successful
 * response handler stores its part, stamps lastRefreshTime and calls postIfNotEmpty, which posts
 * only once all five parts are held. Realtime extras are merged into the minute bars on a
 * background thread.
 */
package com.seldario.small;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.seldario.small.data.BaseResponse;
import com.seldario.small.data.DataRequester;
import com.seldario.small.data.ResponseMaretInfo;
import com.seldario.small.data.ResponseMinuteInfo;
import com.seldario.small.data.ResponseProduct;
import com.seldario.small.data.ResponseProductProportion;
import com.seldario.small.data.ResponseRealtime;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class DataService extends Service {
    public static final String ACTION = "com.seldario.small.DATA_SERVICE";
    private static final Uri DATA_BASE = Uri.parse("data://com.seldario.small/");
    public static final Uri DATA_REFRESH = Uri.withAppendedPath(DATA_BASE, "refresh");
    public static final Uri DATA_RANKING = Uri.withAppendedPath(DATA_BASE, "ranking");
    private static final String TAG = DataService.class.getSimpleName();
    private Bus bus;
    private Handler handler;
    private ArrayList<ResponseMaretInfo.MarketInfo> marketInfos;
    private HashMap<String, ResponseMinuteInfo.MinuteInfo> minuteInfos;
    private ResponseProduct.ResponseProductData product;
    private ResponseRealtime.Realtime realtime;
    /**
     * The pending poll; non-null only while a chain is scheduled, which lets checkStart avoid
     * starting a second chain.
     */
    private SheduleRunnable sheduleRunnable;
    private HashMap<String, ResponseProductProportion.ProductProportion> proportion;
    /**
     * Cutoff after which the cached market, minute and product data is dropped; set by
     * resetTimeData.
     */
    private long cacheEndTime;
    /**
     * Time of the last successful response or reset; it drives both the cutoff check and the
     * realtime window in refreshMarketInfo.
     */
    private long lastRefreshTime;
    /**
     * True between onBind and onUnbind; polling is scheduled only while it is set.
     */
    private boolean binded = false;
    /**
     * Cached pool whose threads are named data-service#1, data-service#2 and so on;
     * RealtimeExtraTask runs on it.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "data-service#" + mCount.getAndIncrement());
        }
    });

    public DataService() {
        bus = new Bus();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resetTimeData();
        // Registered here and unregistered in onDestroy, so the @Subscribe handlers receive the
        // responses DataRequester posts to this bus.
        bus.register(this);
        // Created in onCreate on the main thread, so the polling runnable runs on the main looper.
        handler = new Handler();
        checkStart();
    }

    private void resetTimeData() {
        Calendar cal = Calendar.getInstance();
        lastRefreshTime = cal.getTimeInMillis();
        // The cutoff is 16:00 today, or midnight of the next day once 16:00 has passed. At 10:00
        // it is 16:00 today; at 17:30 the day is advanced and the hour set to 0, giving 00:00
        // tomorrow, since minutes and smaller are already zero.
        cal.set(Calendar.HOUR_OF_DAY, 16);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (Calendar.getInstance().after(cal)) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
        }
        cacheEndTime = cal.getTimeInMillis();
        // Only these three caches are cleared; realtime and proportion keep their last values.
        marketInfos = null;
        minuteInfos = null;
        product = null;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // events is called with the app bus once per bind cycle; binded stays set until onUnbind.
        if (!binded) {
            DataRequester.getInstance().events(IApplication.getBus());
            binded = true;
        }

        checkStart();
        // Returning null gives clients no IBinder; binding only switches polling on.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        binded = false;
        // The pending run is dropped, so a bind that follows starts the only polling chain.
        stopRefresh();
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "" + intent);

        checkStart();

        // A null intent triggers nothing here, while any data other than DATA_RANKING, including
        // none, triggers a refresh.
        if (intent != null) {
            Uri data = intent.getData();
            if (DATA_REFRESH.equals(data)) {
                refreshMarketInfo();
            } else if (DATA_RANKING.equals(data)) {
                requestRanking();
            } else {
                refreshMarketInfo();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void checkStart() {
        // Starts a chain only when bound and none is pending; the first run is posted with no
        // delay.
        if (sheduleRunnable == null && binded) {
            sheduleRunnable = new SheduleRunnable();
            handler.post(sheduleRunnable);
        }
    }

    private void requestRanking() {

    }

    private void stopRefresh() {
        handler.removeCallbacks(sheduleRunnable);
        sheduleRunnable = null;
    }

    private void refreshMarketInfo() {
        // Once a response has landed at or after the cutoff, the next refresh resets the caches
        // and fetches them again.
        if (lastRefreshTime >= cacheEndTime) {
            resetTimeData();
        }
        if (marketInfos == null) {
            DataRequester.getInstance().marketInfo(bus);
        }
        if (minuteInfos == null) {
            DataRequester.getInstance().marketMinute(bus);
        }
        // Products are fetched again when missing, empty, or when the first entry has no call
        // value.
        if (product == null || product.isEmpty() || product.values().iterator().next().call == null) {
            DataRequester.getInstance().products(bus);
        }
        // Proportion and realtime are requested on every refresh, unlike the three cached parts.
        DataRequester.getInstance().productProportion(bus);
        long deltTime = System.currentTimeMillis() - lastRefreshTime;
        deltTime = deltTime / 1000 / 60;
        // The window is the whole minutes since lastRefreshTime plus 5. With 12 min 40 s elapsed,
        // 760000 / 1000 / 60 = 12, giving 17; right after a reset it is 5.
        int minutes = (int) deltTime + 5;
        DataRequester.getInstance().realtimeInfo(bus, minutes);
    }

    private void postIfNotEmpty() {
        // Until every part has arrived at least once, responses only fill the cache.
        if (marketInfos == null || minuteInfos == null ||
                product == null || realtime == null ||
                proportion == null) {
            return;
        }

        // The snapshot holds the cached objects themselves, not copies.
        DataHome dataHome = new DataHome(marketInfos, minuteInfos);
        dataHome.product = product;
        dataHome.realtime = realtime;
        dataHome.proportion = proportion;
        IApplication.getBus().post(dataHome);
    }

    @Subscribe
    public void withMarketInfo(ResponseMaretInfo event) {
        if (event.isSuccess()) {
            lastRefreshTime = System.currentTimeMillis();
            marketInfos = event.data;
            postIfNotEmpty();
        }
    }

    @Subscribe
    public void withMarketMinute(ResponseMinuteInfo event) {
        if (event.isSuccess()) {
            lastRefreshTime = System.currentTimeMillis();
            minuteInfos = event.data;
            postIfNotEmpty();
        }
    }

    @Subscribe
    public void withRealtime(ResponseRealtime event) {
        if (event.isSuccess()) {
            lastRefreshTime = System.currentTimeMillis();
            realtime = event.data;
            postIfNotEmpty();
            // The merge runs only for a non-empty extra map and while minute data is cached, after
            // the unmerged realtime data has already been posted.
            if (event.extra == null || event.extra.size() <= 0 || minuteInfos == null) {
                return;
            }
            new RealtimeExtraTask().executeOnExecutor(executorService, event);
        }
    }

    @Subscribe
    public void withProducts(ResponseProduct event) {
        if (event.isSuccess()) {
            lastRefreshTime = System.currentTimeMillis();
            product = event.data;
            postIfNotEmpty();
        }
    }

    @Subscribe
    public void withProportion(ResponseProductProportion event) {
        if (event.isSuccess()) {
            lastRefreshTime = System.currentTimeMillis();
            proportion = event.data;
            postIfNotEmpty();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bus.unregister(this);
    }

    private class RealtimeExtraTask extends AsyncTask<ResponseRealtime, Void, HashMap<String, ResponseMinuteInfo.MinuteInfo>> {
        // Taken on the main thread when the task is made, so a reset of the cache meanwhile
        // leaves the merge its base.
        private final HashMap<String, ResponseMinuteInfo.MinuteInfo> base = minuteInfos;

        @Override
        protected HashMap<String, ResponseMinuteInfo.MinuteInfo> doInBackground(ResponseRealtime... params) {
            // Builds a new map from the base entries, so the cached minuteInfos map object itself
            // is not changed by the merge.
            HashMap<String, ResponseMinuteInfo.MinuteInfo> infos = new HashMap<>(base);
            ResponseRealtime event = params[0];

            for (Map.Entry<String, ResponseMinuteInfo.MinuteInfo> minutes : event.extra.entrySet()) {
                // A market the cached map lacks takes the new bars whole.
                if (!infos.containsKey(minutes.getKey())) {
                    infos.put(minutes.getKey(), minutes.getValue());
                    continue;
                }
                // Replaces the entry with the result of copy() and edits only that.
                ResponseMinuteInfo.MinuteInfo old = infos.get(minutes.getKey()).copy();
                infos.put(minutes.getKey(), old);
                ResponseMinuteInfo.MinuteInfo real = minutes.getValue();

                // A different tag starts the market over with the new tag and no bars.
                if (!real.tag.equals(old.tag)) {
                    old.bars.clear();
                    old.tag = real.tag;
                }
                if (old.bars.isEmpty()) {
                    old.bars.addAll(real.bars);
                    continue;
                }

                if (real.bars.isEmpty()) {
                    continue;
                }

                // Bars are matched by their first field. The new bars are walked from last to
                // first while the old bars are scanned backward from start. A match overwrites the
                // old bar's second field and leaves start there for the next, older new bar. A new
                // bar with no match resets start to the end and is queued, in order, for
                // appending. Example: old keys a,b,c and new c',d give a,b,c',d.
                int start = old.bars.size() - 1;
                ArrayList<ArrayList<String>> bars = new ArrayList<>();
                for (int i = real.bars.size() - 1; i >= 0; i--) {
                    for (; start >= 0; start--) {
                        if (old.bars.get(start).get(0).equals(real.bars.get(i).get(0))) {
                            old.bars.get(start).set(1, real.bars.get(i).get(1));
                            break;
                        }
                    }
                    if (start < 0) {
                        start = old.bars.size() - 1;
                        bars.add(0, real.bars.get(i));
                    }
                }
                old.bars.addAll(bars);
            }
            return infos;
        }

        @Override
        protected void onPostExecute(HashMap<String, ResponseMinuteInfo.MinuteInfo> result) {
            // Also dropped when resetTimeData cleared minuteInfos while the task ran, so a merge
            // built on the old base does not refill a reset cache.
            if (result.isEmpty() || minuteInfos == null) {
                return;
            }
            minuteInfos = result;
            postIfNotEmpty();
        }
    }

    private class SheduleRunnable implements Runnable {
        @Override
        public void run() {
            // A poll goes through startService and onStartCommand, the same path as an outside
            // DATA_REFRESH request.
            Intent service = new Intent(ACTION);
            service.setData(DATA_REFRESH);
            service.setPackage(IApplication.getPkg());
            startService(service);
            // Reschedules 30000 ms later only while a chain is still registered and the service is
            // bound; otherwise it clears the field so checkStart can begin a new chain.
            if (sheduleRunnable != null && binded) {
                handler.postDelayed(sheduleRunnable, 30000);
            } else {
                sheduleRunnable = null;
            }
        }
    }

    /**
     * Snapshot that postIfNotEmpty posts on the app bus; the constructor takes markets and
     * minutes, and the other three fields are set afterwards.
     */
    public static class DataHome implements BaseResponse.KeyData {
        public ArrayList<ResponseMaretInfo.MarketInfo> marketInfos;
        public Map<String, ResponseMinuteInfo.MinuteInfo> minutes;
        public ResponseProduct.ResponseProductData product;
        public ResponseRealtime.Realtime realtime;
        public HashMap<String, ResponseProductProportion.ProductProportion> proportion;

        public DataHome(ArrayList<ResponseMaretInfo.MarketInfo> marketInfos,
                        Map<String, ResponseMinuteInfo.MinuteInfo> minutes) {
            this.marketInfos = marketInfos;
            this.minutes = minutes;
        }
    }
}
