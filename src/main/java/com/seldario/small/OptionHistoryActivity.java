/*
 * Shows one market's price history and its realtime minute chart. onCreate reads the MarketInfo
 * extra and the code from the intent data, then asks for three years of daily history on a private
 * Otto bus. DataTask turns a successful ResponseHistory into three-year, one-year and one-month
 * LineData off the main thread. HomeDataTask turns DataService.DataHome events from the
 * application bus into the minute chart and quote. A RadioGroup switches between the two views.
 * onDestroy sets viewHolder to null, and every task and posted runnable checks it before touching
 * views.
 */
package com.seldario.small;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.seldario.base.BaseViewHolder;
import com.seldario.small.data.DataRequester;
import com.seldario.small.data.ResponseHistory;
import com.seldario.small.data.ResponseMaretInfo;
import com.seldario.small.data.ResponseRealtime;
import com.orhanobut.logger.Logger;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class OptionHistoryActivity extends SecureActivity {

    /**
     * Key for the Serializable MarketInfo extra. onCreate casts it and reads its name without a
     * null check, so callers must supply it.
     */
    public static final String EXTRA_INFO = "com.seldario.small.INFO";
    /**
     * The yyyyMMdd text is zero-padded and ordered from most to least significant field, so
     * DataTask's string comparison of two dates matches their order in time.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);

    /**
     * Private bus for this activity's history requests, so withHistory only sees responses to
     * them.
     */
    private Bus bus = new Bus();
    private String code;
    private String startDay;
    private String endDay;
    private DataInfo dataInfo;
    private DataRequester.DataRequest request;
    /**
     * Passed as the last argument of every history request, including retries.
     */
    private int count = 250;
    /**
     * The reference "now", fixed at creation. endDay and DataTask's one-year and one-month cutoffs
     * all derive from it, so the three ranges share one end.
     */
    private Calendar calendar = Calendar.getInstance();
    private ArrayList<ResponseHistory.HistoryItem> dataList = new ArrayList<>();
    private ViewHolder viewHolder;
    private ResponseMaretInfo.MarketInfo info;
    /**
     * Latest quote for this code, set by HomeDataTask.onPostExecute. Once it is set, the minute
     * chart's right axis shows percent change instead of price.
     */
    private ResponseRealtime.RealtimeInfo curRealtimeInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        info = (ResponseMaretInfo.MarketInfo) getIntent().getSerializableExtra(EXTRA_INFO);

        setTitle(info.name);

        setContentView(R.layout.activity_option_history);
        viewHolder = new ViewHolder();
        initAppBar();
        // The market code is the key into the history map and is matched against each market's
        // code in HomeDataTask.
        code = getIntent().getDataString();

        // These are read only by DataTask, which runs after a response arrives, so setting them
        // after the ViewHolder is built is early enough.
        increaseColor = ContextCompat.getColor(this, R.color.increase);
        decreaseColor = ContextCompat.getColor(this, R.color.decrease);

        // The request starts on the same month and day three years before today and ends today.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, -3);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE);
        startDay = sdf.format(cal.getTime());
        endDay = dateFormat.format(calendar.getTime());

        // The activity listens on the private bus for history, and the view holder listens on the
        // application bus for DataHome data. The history request is made only after both
        // registrations.
        startManageBus(bus, this);
        startManageBus(IApplication.getBus(), viewHolder);
        request = DataRequester.getInstance().history(bus, code, startDay, endDay, count);
        startService(new Intent(this, DataService.class));
    }

    @Subscribe
    public void withHistory(ResponseHistory event) {
        // Responses that arrive after finishing or after onDestroy are dropped.
        if (isFinishing() || viewHolder == null) {
            return;
        }

        if (event.isSuccess()) {
            // Builds the chart data off the main thread. A failed response is re-requested with
            // the same range after a second.
            new DataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, event);
        } else {
            // The retry is posted on the chart's handler. It checks the activity again because the
            // activity may be destroyed during that second. It also stores the new request so
            // onDestroy cancels the latest one.
            viewHolder.historyChart.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing() || viewHolder == null) {
                        return;
                    }
                    request = DataRequester.getInstance().history(bus, code, startDay, endDay, count);
                }
            }, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A null viewHolder is the signal that every pending task and runnable checks. After
        // DataTask finishes, request is null and nothing is cancelled here.
        viewHolder = null;
        if (request != null) {
            request.cancel();
        }
    }

    /**
     * 布局视图控制器
     */
    private class ViewHolder extends BaseViewHolder implements OnChartGestureListener, RadioGroup.OnCheckedChangeListener {

        /**
         * Daily history chart, shown for the month, year and three-year ranges.
         */
        LineChart historyChart;
        /**
         * Holds the minute chart and the quote texts, shown for the "today" range.
         */
        View realContainer;
        private LineChart lineChart;
        private TextView realText;
        private TextView realDate;
        private TextView realFluctuation;
        private ImageView realFluctuationImg;

        /**
         * Sets up both charts, then calls onCheckedChanged directly with history_today. Without
         * any history, the realtime container is what appears first.
         */
        public ViewHolder() {
            super(OptionHistoryActivity.this.findViewById(R.id.content));

            historyChart = (LineChart) get(R.id.chart);
            historyChart.getAxisRight().setEnabled(true);
            historyChart.setDrawGridBackground(false);
            historyChart.setDescription("");
            historyChart.setTouchEnabled(true);
            historyChart.setDragEnabled(true);
            // Dragging is on but pinch scaling is off, so the chart only pans within the scale the
            // library picks.
            historyChart.setScaleEnabled(false);
            // The marker shows the HistoryItem that each history entry carries.
            historyChart.setMarkerView(new MarketView(OptionHistoryActivity.this));
            historyChart.setOnChartGestureListener(this);
            historyChart.setExtraOffsets(10f, 0f, 10f, 0f);
            historyChart.setNoDataText(getString(R.string.readingData));

            XAxis xAxis = historyChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            xAxis.setTextColor(fontColor);
            xAxis.setDrawAxisLine(true);
            xAxis.setAvoidFirstLastClipping(true);

            YAxis axisLeft = historyChart.getAxisLeft();
            axisLeft.setDrawGridLines(true);
            axisLeft.setTextColor(fontColor);
            axisLeft.setDrawAxisLine(false);
            axisLeft.setGridColor(0x33F0F0F0);
            axisLeft.setStartAtZero(false);
            // Passing true forces exactly five evenly spaced labels between the axis min and max.
            // Because of setStartAtZero(false), those bounds follow the data instead of starting
            // at zero.
            axisLeft.setLabelCount(5, true);

            YAxis axisRight = historyChart.getAxisRight();
            axisRight.setEnabled(true);
            axisRight.setDrawGridLines(false);
            axisRight.setDrawAxisLine(false);
            axisRight.setTextColor(fontColor);
            axisRight.setStartAtZero(false);
            axisRight.setLabelCount(5, true);

            realContainer = get(R.id.real_container);

            initReal();
            RadioGroup group = (RadioGroup) get(R.id.history_range);
            group.setOnCheckedChangeListener(this);
            onCheckedChanged(group, R.id.history_today);
        }

        private void initReal() {
            lineChart = (LineChart) get(R.id.real_chart);
            lineChart.getAxisRight().setEnabled(true);
            lineChart.setDrawGridBackground(false);
            lineChart.setDescription("");
            lineChart.setTouchEnabled(true);
            lineChart.setDragEnabled(false);
            lineChart.setScaleEnabled(false);
            lineChart.setNoDataText(getString(R.string.readingData));
            lineChart.setExtraOffsets(10f, 0f, 10f, 0f);
            // LineRender draws the filled area under the minute line as a vertical gradient.
            lineChart.setRenderer(new LineRender(lineChart, lineChart.getAnimator(), lineChart.getViewPortHandler()));

            XAxis xAxis = lineChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(true);
            xAxis.setDrawLimitLinesBehindData(true);
            xAxis.setGridColor(0x33F0F0F0);
            xAxis.setGridLineWidth(2);
            xAxis.setAvoidFirstLastClipping(true);
            // Dashed vertical grid lines, 4 px drawn and 4 px skipped.
            xAxis.enableGridDashedLine(4, 4, 0);
            xAxis.setTextColor(fontColor);

            YAxis axisLeft = lineChart.getAxisLeft();
            axisLeft.setDrawGridLines(true);
            axisLeft.setDrawAxisLine(false);
            axisLeft.setStartAtZero(false);
            axisLeft.setLabelCount(5, true);
            axisLeft.setGridColor(0x33F0F0F0);
            axisLeft.setGridLineWidth(1f);
            axisLeft.setDrawLimitLinesBehindData(true);
            axisLeft.setTextColor(fontColor);
            axisLeft.setValueFormatter(new YAxisValueFormatter() {
                @Override
                public String getFormattedValue(float v, YAxis axis) {
                    // Rounds to the nearest multiple of info.roundto before printing two decimals.
                    // For example, with roundto 0.05 and v 12.34: 12.34 / 0.05 = 246.8, which
                    // rounds to 247, and 247 × 0.05 prints "12.35".
                    return String.format("%1.2f", Math.round(v / info.roundto) * info.roundto);
                }
            });

            YAxis axisRight = lineChart.getAxisRight();
            axisRight.setDrawGridLines(false);
            axisRight.setDrawAxisLine(false);
            axisRight.setStartAtZero(false);
            axisRight.setLabelCount(5, true);
            axisRight.setTextColor(fontColor);
            axisRight.setValueFormatter(new YAxisValueFormatter() {
                @Override
                public String getFormattedValue(float v, YAxis axis) {
                    if (curRealtimeInfo == null) {
                        return String.format("%1.2f", Math.round(v / info.roundto) * info.roundto);
                    } else {
                        // Percent change from the previous close, with its sign. With a close of
                        // 100 and v of 102.5, this prints "+2.50%".
                        return String.format("%+1.2f%%", ((v - curRealtimeInfo.prevClosePrice) * 100f / curRealtimeInfo.prevClosePrice));
                    }
                }
            });

            realText = (TextView) get(R.id.real_text);
            realFluctuation = (TextView) get(R.id.fluctuation);
            realDate = (TextView) get(R.id.real_date);
            realFluctuationImg = (ImageView) get(R.id.fluctuation_img);
        }

        /**
         * Every gesture callback is empty, so this listener adds nothing to the chart's own touch
         * handling.
         */
        @Override
        public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

        }

        @Override
        public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

        }

        @Override
        public void onChartLongPressed(MotionEvent me) {

        }

        @Override
        public void onChartDoubleTapped(MotionEvent me) {

        }

        @Override
        public void onChartSingleTapped(MotionEvent me) {

        }

        @Override
        public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

        }

        @Override
        public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

        }

        @Override
        public void onChartTranslate(MotionEvent me, float dX, float dY) {

        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Clears any highlight so a marker from the previous data set isn't drawn over the new
            // one.
            historyChart.highlightValue(null);

            // History view is the default here. Only the today branch swaps it back to the
            // realtime container.
            realContainer.setVisibility(View.GONE);
            historyChart.setVisibility(View.VISIBLE);
            // Until the history is loaded the chart shows its no-data text; DataTask then shows
            // the range checked by then.
            if (dataInfo == null && R.id.history_today != checkedId) {
                return;
            }
            // Each range swaps the prebuilt LineData into the same chart, and hides the legend
            // again for the new data.
            if (R.id.history_month == checkedId) {
                historyChart.setData(dataInfo.month);
                historyChart.getLegend().setEnabled(false);
                viewHolder.historyChart.invalidate();
            } else if (R.id.history_year == checkedId) {
                historyChart.setData(dataInfo.year);
                historyChart.getLegend().setEnabled(false);
                viewHolder.historyChart.invalidate();
            } else if (R.id.history_three_year == checkedId) {
                historyChart.setData(dataInfo.threeYear);
                historyChart.getLegend().setEnabled(false);
                viewHolder.historyChart.invalidate();
            } else if (R.id.history_today == checkedId) {
                historyChart.setVisibility(View.GONE);
                realContainer.setVisibility(View.VISIBLE);
            }
        }

        @Subscribe
        public void withData(DataService.DataHome data) {
            // Runs on each DataHome event from the application bus. Events after finishing are
            // ignored.
            if (isFinishing()) return;
            // One task at a time, as on the home, so a slower older one can't land last.
            new HomeDataTask().execute(data);
        }

    }

    /**
     * Marker drawn at a highlighted history point. It lists the item's date, closing value and its
     * one-, seven- and thirty-day changes.
     */
    private class MarketView extends MarkerView {
        private TextView textView;
        private PointF position;

        public MarketView(Context context) {
            super(context, R.layout.market_view);
            textView = (TextView) getChildAt(0);
            textView.setTextColor(Color.BLACK);
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            // The cast holds because getLineDataSet passes each HistoryItem as the entry's data.
            ResponseHistory.HistoryItem item = (ResponseHistory.HistoryItem) e.getData();
            textView.setText(item.date);
            textView.append("\n收盘点数:" + item.price);
            textView.append("\n较前1日涨幅:" + item.cday + "%");
            textView.append("\n较前7日涨幅:" + item.cweek + "%");
            textView.append("\n较前30日涨幅:" + item.cmonth + "%");

            // getYOffset reads this pixel position, so it depends on refreshContent having run for
            // the same entry first.
            position = viewHolder.historyChart.getPosition(e, YAxis.AxisDependency.LEFT);

        }

        @Override
        public int getXOffset(float xpos) {
            // Centres the marker horizontally on the point.
            return -(getWidth() / 2);
        }

        @Override
        public int getYOffset(float ypos) {
            // The marker top goes to the point's y, or moves up by the marker height if it would
            // cross the chart's bottom. With a chart height of 500, a marker height of 120 and y
            // of 420, 540 > 500, so the top becomes 300 and the marker ends at the point.
            float y = position.y;
            if ((getHeight() + y) > viewHolder.historyChart.getHeight()) {
                y -= getHeight();
            }
            return (int) (-ypos + y);
        }
    }

    /**
     * Segment colors for the history charts, filled in onCreate.
     */
    int increaseColor;
    int decreaseColor;
    /**
     * An instance initializer, so it is set before onCreate builds the ViewHolder that reads it.
     */
    private int fontColor = 0x99FFFFFF;

    /**
     * The three prebuilt history charts. The field holding this stays null until the first
     * DataTask finishes.
     */
    static class DataInfo {
        LineData year;
        LineData threeYear;
        LineData month;
    }

    private class DataTask extends AsyncTask<ResponseHistory, Void, DataInfo> {
        @Override
        protected DataInfo doInBackground(ResponseHistory... params) {
            // Builds all three ranges from the one response for this code.
            DataInfo result = new DataInfo();

            // 历史数据
            ArrayList<ResponseHistory.HistoryItem> data = params[0].data.get(code);
            dataList.addAll(data);

            // 设置三年的展示数据
            result.threeYear = getLineDataSet(data, "", 0);

            // Works on a copy so the shared calendar keeps pointing at now.
            Calendar cal = Calendar.getInstance();
            cal.setTime(calendar.getTime());
            // The one-year set starts at index size - 366 and then keeps only dates from one year
            // ago onward. With 750 items, scanning begins at 384. With fewer than 366 items, the
            // negative offset becomes 0 and only the date filter applies.
            cal.add(Calendar.YEAR, -1);

            // 设置一年的展示数据
            result.year = getLineDataSet(data, dateFormat.format(cal.getTime()), data.size() - 31 - 335);

            cal.setTime(calendar.getTime());
            cal.add(Calendar.MONTH, -1);
            // The month set scans the last 30 items, and the one-month-ago date filter may drop
            // some of them. With 750 items, scanning starts at 720.
            result.month = getLineDataSet(data, dateFormat.format(cal.getTime()), data.size() - 30);

            return result;
        }

        /**
         * x indexes count only the kept points, so each set's first point sits at x 0 whatever was
         * skipped. The empty date used for three years keeps every item, since each string
         * compares >= "".
         */
        @NonNull
        private LineData getLineDataSet(ArrayList<ResponseHistory.HistoryItem> data, String date, int offset) {
            ArrayList<String> xVals = new ArrayList<>(data.size() - offset);
            List<Entry> yVals = new ArrayList<>();
            LineDataSet dataSet = new LineDataSet(yVals, "");
            ArrayList<Integer> colors = new ArrayList<>();
            ResponseHistory.HistoryItem last = null;
            int i = 0;

            // 数据不足时从头开始，由日期过滤
            for (int j = Math.max(offset, 0); j < data.size(); j++) {
                ResponseHistory.HistoryItem item = data.get(j);
                if (item.date.compareTo(date) >= 0) {
                    yVals.add(new Entry(item.price, i, item));
                    // The yyyyMMdd date becomes a yy-MM-dd label.
                    String year = item.date.substring(2, 4);
                    String month = item.date.substring(4, 6);
                    String day = item.date.substring(6, 8);
                    xVals.add(year + "-" + month + "-" + day);

                    // Colors are per segment, so n points get n-1 colors. A segment uses
                    // increaseColor only when the price rose; an equal or lower price uses
                    // decreaseColor.
                    if (last != null) {
                        colors.add((item.price > last.price) ? increaseColor : decreaseColor);
                    }
                    last = item;
                    i++;
                }
            }

            installData(dataSet, colors);
            return new LineData(xVals, dataSet);
        }

        /**
         * The fill color is set but filling is off. The per-segment colors from getLineDataSet
         * become the line colors.
         */
        private void installData(LineDataSet dataSet, ArrayList<Integer> colors) {
            dataSet.setDrawCircles(false);
            dataSet.setDrawValues(false);
            dataSet.setDrawHighlightIndicators(false);
            dataSet.setDrawCubic(false);
            dataSet.setFillColor(ContextCompat.getColor(OptionHistoryActivity.this, R.color.colorPrimary));
            dataSet.setDrawFilled(false);
            dataSet.setColors(colors);
        }

        @Override
        protected void onPostExecute(DataInfo info) {
            if (viewHolder == null) return;
            dataInfo = info;
            // Shows three years first, then reapplies whichever range is checked. If no button is
            // checked (id -1), no branch matches and the three-year chart stays visible.
            viewHolder.historyChart.setData(info.threeYear);
            viewHolder.historyChart.getLegend().setEnabled(false);
            viewHolder.historyChart.invalidate();
            RadioGroup group = (RadioGroup) viewHolder.get(R.id.history_range);
            viewHolder.onCheckedChanged(group, group.getCheckedRadioButtonId());

            // The request has completed, so onDestroy no longer cancels it.
            request = null;
        }
    }

    /**
     * Draws the minute chart's filled area as a gradient instead of a flat fill.
     */
    private class LineRender extends LineChartRenderer {
        public LineRender(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
            super(chart, animator, viewPortHandler);
        }

        @Override
        protected void drawFilledPath(Canvas c, Path filledPath, int fillColor, int fillAlpha) {
            // & binds before |, and the final | 0xFF000000 sets the alpha byte to FF whatever
            // fillAlpha is. So the gradient runs from the opaque fill color at the top to the same
            // RGB with zero alpha at the chart's height.
            int color = fillAlpha << 24 | fillColor & 0x00FFFFFF | 0xFF000000;
            mRenderPaint.setShader(new LinearGradient(0, 0, 0, viewHolder.lineChart.getHeight(), color, color & 0x00FFFFFF, Shader.TileMode.REPEAT));
            // mRenderPaint also draws the lines, so its style, color and shader are saved here and
            // restored after the fill.
            Paint.Style previous = mRenderPaint.getStyle();
            int previousColor = mRenderPaint.getColor();

            mRenderPaint.setStyle(Paint.Style.FILL);
            mRenderPaint.setColor(color);
            c.drawPath(filledPath, mRenderPaint);

            mRenderPaint.setColor(previousColor);
            mRenderPaint.setStyle(previous);
            mRenderPaint.setShader(null);
        }
    }

    /**
     * Builds the minute chart for this activity's code from one DataHome event, then applies the
     * quote in onPostExecute.
     */
    private class HomeDataTask extends AsyncTask<DataService.DataHome, Void, ArrayList<LineData>> {
        int[] between;
        ResponseRealtime.Realtime realtime;

        @Override
        protected ArrayList<LineData> doInBackground(DataService.DataHome... params) {
            ArrayList<LineData> result = new ArrayList<>();
            realtime = params[0].realtime;
            ArrayList<ResponseMaretInfo.MarketInfo> marketInfos = params[0].marketInfos;
            // Sized by the market count, but only index 0 is written and read.
            between = new int[marketInfos.size()];

            for (int i = 0; i < marketInfos.size(); i++) {
                ResponseMaretInfo.MarketInfo marketInfo = marketInfos.get(i);
                String code = marketInfo.code;
                // A market with no minute bars builds no chart.
                if (!OptionHistoryActivity.this.code.equals(code) || params[0].minutes.get(code) == null) {
                    continue;
                }
                ArrayList<ArrayList<String>> data = params[0].minutes.get(code).bars;
                ArrayList<String> times = new ArrayList<>();

                // Parsed times land on the epoch day. Only the hour and minute matter for building
                // the labels.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                int count = 0;
                // Each openHour entry is a start and end pair, and their minute labels are
                // appended one after another into times. A leading minus replaces the parsed hour
                // with 24 minus that hour.
                for (int x = 0; x < marketInfo.openHour.size(); x++) {
                    ArrayList<String> hours = marketInfo.openHour.get(x);
                    try {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(sdf.parse(hours.get(0)));
                        if (hours.get(0).startsWith("-")) {
                            cal.set(Calendar.HOUR_OF_DAY, 24 - cal.get(Calendar.HOUR_OF_DAY));
                        }
                        Calendar endCal = Calendar.getInstance();
                        endCal.setTime(sdf.parse(hours.get(1)));
                        if (hours.get(1).startsWith("-")) {
                            endCal.set(Calendar.HOUR_OF_DAY, 24 - endCal.get(Calendar.HOUR_OF_DAY));
                        }

                        int tCount = 0;
                        // Each session after the first starts one minute after its listed start.
                        // For sessions 09:30–11:30 and 13:00–15:00, this gives 121 labels from
                        // 09:30 and 120 labels from 13:01.
                        if (x > 0) {
                            cal.add(Calendar.MINUTE, 1);
                        }

                        // The do-while adds at least one label even if the end is before the
                        // start.
                        do {
                            tCount++;
                            times.add(sdf.format(cal.getTime()));
                            cal.add(Calendar.MINUTE, 1);
                        } while (!cal.after(endCal));
                        // count ends as the length of the shortest session, which is 120 in the
                        // example.
                        if (count == 0) {
                            count = tCount;
                        } else {
                            count = Math.min(count, tCount);
                        }
                    } catch (ParseException e) {
                        Logger.e(e, "parse open hour");
                    }
                }

                // With one session, count equals every label and becomes 0, and onPostExecute
                // resets label skipping. In the example, 120 of 241 becomes 119. Skipping 119
                // labels shows indexes 0, 120 and 240: 09:30, 11:30 and 15:00.
                if (count == times.size()) {
                    count = 0;
                }
                if (count > 1) {
                    count--;
                }
                between[0] = count;
                List<Entry> yVals = new ArrayList<>();
                LineDataSet dataSet = new LineDataSet(yVals, "");
                for (int j = 0; j < data.size(); j++) {
                    ArrayList<String> line = data.get(j);
                    String time = line.get(0);
                    // A bar's x is the index of its minute label, so missing minutes leave gaps at
                    // their places. Bars at times that aren't labels are logged and skipped.
                    int position = times.indexOf(time);
                    if (position < 0) {
                        Logger.d("no time for:" + time);
                        continue;
                    }
                    // Each bar is read as [time, price], with the price parsed as a float.
                    yVals.add(new Entry(Float.parseFloat(line.get(1)), position));
                }

                dataSet.setDrawCircles(false);
                dataSet.setDrawValues(false);
                dataSet.setDrawHighlightIndicators(false);
                dataSet.setDrawCubic(false);
                dataSet.setFillColor(IApplication.primaryColor());
                dataSet.setDrawFilled(true);
                // At most one LineData is added, for the matching code. onPostExecute uses only
                // the first.
                result.add(new LineData(times.toArray(new String[times.size()]), dataSet));
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<LineData> lineData) {
            if (viewHolder == null || isFinishing()) {
                return;
            }

            // Keeps the last quote whose code matches. If none matches, the previous quote is
            // kept.
            for (ResponseRealtime.RealtimeInfo info : realtime) {
                if (info.code.equals(code)) {
                    curRealtimeInfo = info;
                }
            }

            if (!lineData.isEmpty()) {
                if (curRealtimeInfo != null) {
                    // Sets both axes symmetric about the previous close, using
                    // MainFragment.maxRange's result. With a close of 100 and a range of 3, the
                    // axes span 97 to 103, and the right axis reads -3.00% to +3.00%.
                    float max = MainFragment.maxRange(curRealtimeInfo.prevClosePrice, curRealtimeInfo.highPrice, curRealtimeInfo.lowPrice);
                    viewHolder.lineChart.setAutoScaleMinMaxEnabled(false);
                    viewHolder.lineChart.getAxisLeft().setAxisMaxValue(curRealtimeInfo.prevClosePrice + max);
                    viewHolder.lineChart.getAxisLeft().setAxisMinValue(curRealtimeInfo.prevClosePrice - max);
                    viewHolder.lineChart.getAxisRight().setAxisMaxValue(curRealtimeInfo.prevClosePrice + max);
                    viewHolder.lineChart.getAxisRight().setAxisMinValue(curRealtimeInfo.prevClosePrice - max);

                    LimitLine limit = new LimitLine(curRealtimeInfo.prevClosePrice);
                    limit.setLineWidth(1f);
                    limit.setLineColor(0x33FFFFFF);
                    // Removing old lines first stops repeated updates from stacking copies of the
                    // close line.
                    viewHolder.lineChart.getAxisLeft().removeAllLimitLines();
                    viewHolder.lineChart.getAxisLeft().addLimitLine(limit);
                }
                viewHolder.lineChart.setData(lineData.get(0));
                viewHolder.lineChart.getLegend().setEnabled(false);
                // between[0] above 1 comes from the multi-session case. Otherwise, the library's
                // default label spacing is restored.
                if (between[0] > 1) {
                    viewHolder.lineChart.getXAxis().setLabelsToSkip(between[0]);
                } else {
                    viewHolder.lineChart.getXAxis().resetLabelsToSkip();
                }
                viewHolder.lineChart.invalidate();
            }
            // Without a quote for this market or a chart, there is nothing to show yet.
            if (curRealtimeInfo != null && viewHolder.lineChart.getData() != null) {
                resetReal();
            }
        }

        /**
         * Fills the quote texts and recolors the minute chart from the current quote. A change of
         * exactly zero counts as an increase.
         */
        private void resetReal() {
            ResponseRealtime.RealtimeInfo info = curRealtimeInfo;
            viewHolder.realText.setText(String.format("%1.2f", info.lastPrice));
            // Drops the first five characters of the quote date.
            viewHolder.realDate.setText(info.date.substring(5));

            float value = info.lastPrice - info.prevClosePrice;
            viewHolder.realFluctuation.setText(String.format("%+1.2f", value));
            // setColor replaces any earlier line color with the single up or down color, and the
            // fill takes the same color.
            LineDataSet dataSet = (LineDataSet) viewHolder.lineChart.getData().getDataSetByIndex(0);
            if (value < 0) {
                viewHolder.realFluctuationImg.setImageResource(R.drawable.icodown);
                dataSet.setColor(IApplication.decreaseColor());
                dataSet.setFillColor(IApplication.decreaseColor());
                viewHolder.realText.setTextColor(IApplication.decreaseColor());
                viewHolder.realFluctuation.setTextColor(IApplication.decreaseColor());
            } else {
                viewHolder.realFluctuationImg.setImageResource(R.drawable.icoup);
                dataSet.setColor(IApplication.increaseColor());
                dataSet.setFillColor(IApplication.increaseColor());
                viewHolder.realText.setTextColor(IApplication.increaseColor());
                viewHolder.realFluctuation.setTextColor(IApplication.increaseColor());
            }
            viewHolder.lineChart.invalidate();
        }
    }
}
