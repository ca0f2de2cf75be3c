/*
 * Builds the home screen, which shows one tab per market with a per-minute price chart, the
 * realtime price and change, call/range/put proportion rings, a countdown to the daily close, a
 * notification strip and a banner dialog. onRefresh starts the data service and asks for unread
 * messages and events, and the answers come back through the bus subscribers. withData hands each
 * home payload to HomeDataTask, which builds one chart data set per market in the background. Its
 * onPostExecute then replaces the shared state (marketInfos, lineData, spaceBetween, realtimeMap,
 * home) together and rebuilds the tabs. updateChartData then draws whichever tab is selected, and
 * every piece of that state is indexed by tab position or keyed by market code. If no data arrives
 * within FAIL_INTERVAL after a refresh, a timer shows a failure toast.
 */
package com.seldario.small;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.gson.Gson;
import com.seldario.base.BaseActivity;
import com.seldario.base.BaseFragment;
import com.seldario.base.BaseViewHolder;
import com.seldario.small.data.DataRequester;
import com.seldario.small.data.ResponseEvents;
import com.seldario.small.data.ResponseMaretInfo;
import com.seldario.small.data.ResponseMessage;
import com.seldario.small.data.ResponseProduct;
import com.seldario.small.data.ResponseProductProportion;
import com.seldario.small.data.ResponseRealtime;
import com.seldario.small.data.User;
import com.seldario.small.data.UserUpdatEvent;
import com.orhanobut.logger.Logger;
import com.pascalwelsch.holocircularprogressbar.HoloCircularProgressBar;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * RiskWarningFragment reaches this fragment through OnContinueListener and calls onContinue once
 * the user accepts the warning. The chart and tab listeners are attached only after the first data
 * load.
 */
public class MainFragment extends BaseFragment implements SwipeRefreshLayout
		.OnRefreshListener, View.OnClickListener, TabLayout.OnTabSelectedListener, OnChartGestureListener, RiskWarningFragment.OnContinueListener {
	/**
	 * Delay in milliseconds after onRefresh before checkFailRunnable stops the spinner and shows
	 * the failure toast, unless withData removes it first.
	 */
	public static final int FAIL_INTERVAL = 30000;
	private SwipeRefreshLayout swipeRefreshLayout;
	private TabLayout tabLayout;
	private View buyGroup;
	private LineChart lineChart;
	/**
	 * Holds one entry per market, in marketInfos order, with null where a market's data set was
	 * dropped. The whole list is replaced on each load.
	 */
	private ArrayList<LineData> lineData = new ArrayList<>();
	private TextView realText;
	private TextView realFluctuation;
	private TextView endDate;
	private HoloCircularProgressBar up, area, down;
	private TextView upText;
	private TextView areaText;
	private TextView downText;
	private TextView realDate;
	private ImageView realFluctuationImg;
	private ArrayList<ResponseMaretInfo.MarketInfo> marketInfos;
	private ResponseRealtime.RealtimeInfo curRealtimeInfo;
	/**
	 * Maps market code to realtime quote. It is cleared and refilled on every load, so codes
	 * missing from the latest response disappear.
	 */
	private LinkedHashMap<String, ResponseRealtime.RealtimeInfo> realtimeMap = new LinkedHashMap<>(4);
	private DataService.DataHome home;
	/**
	 * Label-skip counts per tab, computed alongside lineData and swapped in at the same time.
	 */
	private int[] spaceBetween;
	private TimeReceiver timeReceiver = new TimeReceiver();
	/**
	 * Set by createCalendar to today at 14:30, while renewCalendar is 16:00 the same day.
	 * updateEndDate moves both forward one day once both are past.
	 */
	private Calendar endCalendar;
	private Calendar renewCalendar;
	private ResponseMessage.DataMessage message;
	private NotifyViewHolder notifyViewHolder;
	private ResponseEvents events;
	/**
	 * Is true only between onResume and onPause, so a message that arrives while paused waits in
	 * message until the next resume shows it.
	 */
	private boolean showNotify = false;
	private ResponseMaretInfo.MarketInfo curMarketInfo;
	/**
	 * Holds the operation chosen while the risk warning is open, so onContinue can replay it.
	 */
	private int lastClickDetail = 0;
	/**
	 * Refers to the pending unread-message request. It is cancelled before a new one is sent and
	 * cleared when any response arrives.
	 */
	private DataRequester.DataRequest msgRequest;
	private static final String KEY_RISK_WARNING = "RISK_WARNING";
	private static final String POP_TAG = "popup_tag";

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The fragment is registered here and unregistered in onDestroy, so events can still
		// arrive after onDestroyView; the handlers that touch views check getView first.
		IApplication.getBus().register(this);
		endCalendar = Calendar.getInstance();
		renewCalendar = Calendar.getInstance();
		createCalendar();
	}

	private void createCalendar() {
		// Seconds and milliseconds are zeroed on endCalendar, and renewCalendar copies them before
		// its hour and minute are changed, so both land on exact minutes.
		endCalendar.set(Calendar.HOUR_OF_DAY, 14);
		endCalendar.set(Calendar.MINUTE, 30);
		endCalendar.set(Calendar.SECOND, 0);
		endCalendar.set(Calendar.MILLISECOND, 0);
		renewCalendar.setTimeInMillis(endCalendar.getTimeInMillis());
		renewCalendar.set(Calendar.HOUR_OF_DAY, 16);
		renewCalendar.set(Calendar.MINUTE, 0);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		ActionBar actionBar = ((BaseActivity)getActivity()).getSupportActionBar();
		inflater.inflate(R.menu.activity_main, menu);
		// Item 0 needs a logged-in user and item 1 needs loaded, non-empty events. withEvents
		// calls invalidateOptionsMenu so this runs again once events arrive.
		menu.getItem(0).setVisible(User.isLogin());
		menu.getItem(1).setVisible(events != null && events.isSuccess() && events.data != null && !events.data.isEmpty());
		actionBar.setTitle(R.string.app_name);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int id = item.getItemId();
		if (id == R.id.nav_rule) {
			new BannerDialog(getActivity()).show();
		} else if (id == R.id.nav_tips) {
			gotoActivity(MessageListActivity.class);
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		swipeRefreshLayout = (SwipeRefreshLayout) get(R.id.swipe_refresh);
		swipeRefreshLayout.setOnRefreshListener(this);
		tabLayout = (TabLayout) view.findViewById(R.id.tablayout);
		get(R.id.up).setOnClickListener(this);
		get(R.id.interval).setOnClickListener(this);
		get(R.id.down).setOnClickListener(this);
		get(R.id.explain).setOnClickListener(this);
		get(R.id.option_summary).setOnClickListener(this);
		buyGroup = get(R.id.buy_group);
		lineChart = (LineChart) get(R.id.linechart);
		YAxis rightYAxis = lineChart.getAxisRight();
		rightYAxis.setEnabled(true);
		lineChart.setDrawGridBackground(false);
		lineChart.setDescription("");
		lineChart.setTouchEnabled(true);
		lineChart.setDragEnabled(false);
		lineChart.setScaleEnabled(false);
		lineChart.setNoDataText(getString(R.string.readingData));
		// Replaces the library renderer so the area under the line uses LineRender's fading
		// gradient.
		lineChart.setRenderer(new LineRender(lineChart, lineChart.getAnimator(), lineChart.getViewPortHandler()));

		XAxis xAxis = lineChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setDrawGridLines(true);
		xAxis.setDrawLimitLinesBehindData(true);
		xAxis.setGridColor(0xfff0f0f0);
		xAxis.setGridLineWidth(2);
		xAxis.setAvoidFirstLastClipping(true);
		xAxis.enableGridDashedLine(4, 4, 0);
		xAxis.setTextColor(0xff61686d);
		YAxis yAxisLeft = lineChart.getAxisLeft();
		yAxisLeft.setDrawGridLines(true);
		yAxisLeft.setDrawAxisLine(false);
		yAxisLeft.setStartAtZero(false);
		// Forcing exactly five evenly spaced labels means that, with the symmetric range set in
		// updateChartData, index 2 falls on the previous close, which YRender uses to split its
		// colors.
		yAxisLeft.setLabelCount(5, true);
		yAxisLeft.setGridColor(0xfff0f0f0);
		yAxisLeft.setGridLineWidth(1);
		yAxisLeft.setDrawLimitLinesBehindData(true);
		lineChart.setRendererLeftYAxis(new YRender(lineChart.getViewPortHandler(), yAxisLeft, lineChart.getTransformer(YAxis.AxisDependency.LEFT)));
		yAxisLeft.setTextColor(0xff61686d);
		yAxisLeft.setValueFormatter(new YAxisValueFormatter() {
			@Override
			public String getFormattedValue(float value, YAxis yAxis) {
				// Rounds to the market's step. For example, 10.237 with roundto 0.05 gives
				// round(204.74) = 205, times 0.05 = 10.25. curMarketInfo is set by resetCurrent
				// before any data is attached.
				return String.format("%1.2f", Math.round(value / curMarketInfo.roundto) * curMarketInfo.roundto);
			}
		});

		YAxis yAxisRight = lineChart.getAxisRight();
		yAxisRight.setDrawGridLines(false);
		yAxisRight.setDrawAxisLine(false);
		yAxisRight.setStartAtZero(false);
		yAxisRight.setLabelCount(5, true);
		yAxisRight.setTextColor(0xff61686d);
		lineChart.setRendererRightYAxis(new YRender(lineChart.getViewPortHandler(), yAxisRight, lineChart.getTransformer(YAxis.AxisDependency.RIGHT)));
		yAxisRight.setValueFormatter(new YAxisValueFormatter() {
			@Override
			public String getFormattedValue(float value, YAxis yAxis) {
				// With a realtime quote, the label is the percent change against the previous
				// close, so 10.5 over a close of 10 shows "+5.00%". Without a quote it falls back
				// to the rounded price.
				return curRealtimeInfo == null ? String.format("%1.2f", Math.round(value / curMarketInfo.roundto) * curMarketInfo.roundto) : String.format("%+1.2f%%",
						(value - curRealtimeInfo.prevClosePrice) * 100 / curRealtimeInfo.prevClosePrice);
			}
		});

		realText = (TextView) get(R.id.real_text);
		realFluctuation = (TextView) get(R.id.fluctuation);
		realDate = (TextView) get(R.id.real_date);
		realFluctuationImg = (ImageView) get(R.id.fluctuation_img);
		up = (HoloCircularProgressBar) get(R.id.up_ratio_progress);
		upText = (TextView) get(R.id.up_ratio_text);
		area = (HoloCircularProgressBar) get(R.id.area_ratio_progress);
		areaText = (TextView) get(R.id.area_ratio_text);
		down = (HoloCircularProgressBar) get(R.id.down_ratio_progress);
		downText = (TextView) get(R.id.down_ratio_text);
		endDate = (TextView) get(R.id.end_date);
		// Fills the countdown at once instead of waiting for the first minute tick.
		updateEndDate();
		// ACTION_TIME_TICK arrives every minute and keeps the countdown current. It is paired with
		// the unregister in onDestroyView.
		getActivity().registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	@Override
	public void onResume() {
		super.onResume();
		showNotify = true;
		showMsgIfVisible();
		// Skips starting a second refresh when one is already spinning.
		if (!swipeRefreshLayout.isRefreshing()) {
			swipeRefreshLayout.setRefreshing(true);
			onRefresh();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		showNotify = false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		swipeRefreshLayout.setRefreshing(false);
		swipeRefreshLayout.clearAnimation();
		getActivity().unregisterReceiver(timeReceiver);
	}

	/**
	 * Picks one of three cases. At 13:00 it counts to 14:30, giving 5400 s, shown as 01 h 30 m. At
	 * 15:00 it counts to the 16:00 restart, shown as 01 h 00 m. At 17:00 both calendars move to
	 * tomorrow and it counts 21 h 30 m to the next close.
	 */
	private void updateEndDate() {
		Calendar c = Calendar.getInstance();
		if (endCalendar.after(c)) {
			// Integer division truncates, so 89 seconds left shows as 00 hours 01 minute.
			long secondsLeft = (endCalendar.getTimeInMillis() - c.getTimeInMillis()) / 1000;
			endDate.setText(String.format("距离本次交易结束还有%02d时%02d分", secondsLeft / 3600, (secondsLeft % 3600) / 60));
		} else if (renewCalendar.after(c)) {
			long secondsLeft = (renewCalendar.getTimeInMillis() - c.getTimeInMillis()) / 1000;
			endDate.setText(String.format("本次交易已结束,重新开始预计还有%02d时%02d分", secondsLeft / 3600, (secondsLeft % 3600) / 60));
		} else {
			endCalendar.add(Calendar.DAY_OF_YEAR, 1);
			renewCalendar.add(Calendar.DAY_OF_YEAR, 1);
			long secondsLeft = (endCalendar.getTimeInMillis() - c.getTimeInMillis()) / 1000;
			endDate.setText(String.format("距离本次交易结束还有%02d时%02d分", secondsLeft / 3600, (secondsLeft % 3600) / 60));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		IApplication.getBus().unregister(this);
	}


	private void resetReal() {
		if (realtimeMap.isEmpty()) {
			return;
		}
		realDate.setVisibility(View.VISIBLE);
		// A non-empty map means onPostExecute has already run and set marketInfos, so indexing by
		// the selected tab is valid here.
		ResponseRealtime.RealtimeInfo realtimeInfo = realtimeMap.get(marketInfos.get(tabLayout.getSelectedTabPosition()).code);
		// A market may have no realtime entry while others do.
		if (realtimeInfo == null) {
			return;
		}
		realText.setText(String.format("%1.2f", realtimeInfo.lastPrice));
		// Shows the quote date without its first five characters.
		realDate.setText(realtimeInfo.date.substring(5));
		float fluctuation = (realtimeInfo.lastPrice - realtimeInfo.prevClosePrice);
		// With last 10.5 and previous close 10, this shows "+0.50(5.00%)"; the percentage is taken
		// over prevClosePrice.
		realFluctuation.setText(String.format("%+1.2f(%1.2f%%)", fluctuation, (Math.abs(fluctuation) * 100 / realtimeInfo.prevClosePrice)));
		// The chart is empty when this tab got no data set; then only the texts are colored.
		LineDataSet lineDataSet = lineChart.getData() == null ? new LineDataSet(new ArrayList<Entry>(), "")
				: (LineDataSet) lineChart.getData().getDataSetByIndex(0);
		// A change of exactly zero takes the increase color and up icon.
		if (fluctuation < 0) {
			realFluctuationImg.setImageResource(R.drawable.icodown);
			lineDataSet.setColor(IApplication.decreaseColor());
			lineDataSet.setFillColor(IApplication.decreaseColor());
			realText.setTextColor(IApplication.decreaseColor());
			realFluctuation.setTextColor(IApplication.decreaseColor());
		} else {
			realFluctuationImg.setImageResource(R.drawable.icoup);
			lineDataSet.setColor(IApplication.increaseColor());
			lineDataSet.setFillColor(IApplication.increaseColor());
			realText.setTextColor(IApplication.increaseColor());
			realFluctuation.setTextColor(IApplication.increaseColor());
		}
		lineChart.invalidate();
	}

	@Subscribe
	public void withData(DataService.DataHome event) {
		if (getView() == null) {
			return;
		}
		// Data has arrived, so the pending failure toast is cancelled.
		handler.removeCallbacks(checkFailRunnable);

		// One task at a time, so the home ends with the latest data and not with a slower older one.
		new HomeDataTask().execute(event);
	}

	@Subscribe
	public void withEvents(ResponseEvents event) {
		// A failed or empty response keeps the previous events, so the banner menu item stays as
		// it was.
		if (!event.isSuccess() || event.data.isEmpty()) {
			return;
		}
		this.events = event;
		getActivity().invalidateOptionsMenu();
	}

	@Subscribe
	public void withMessage(ResponseMessage event) {
		// The handle is cleared on any response, so the next refresh does not cancel a finished
		// request.
		msgRequest = null;
		if (User.isLogin() && event.isSuccess()) {
			this.message = event.data;
			showMsgIfVisible();
		}
	}

	@Subscribe
	public void withUserChanged(UserUpdatEvent event) {
		if (getView() == null || getActivity().isFinishing()) {
			return;
		}
		// On logout the strip is hidden and the stored notify list emptied, so a later
		// showMsgIfVisible skips the strip.
		if (!User.isLogin()) {
			if (notifyViewHolder != null) {
				notifyViewHolder.dismiss();
				notifyViewHolder = null;
			}
			if (this.message != null) {
				this.message.notify = new ArrayList<>();
			}
		}
	}

	private void showMsgIfVisible() {
		if (!showNotify || message == null) {
			return;
		}

		// The tag lookup keeps each resume from stacking another popup over one still showing.
		if (getFragmentManager().findFragmentByTag(POP_TAG) == null) {
			PopupFragment.from(message.popup).show(getFragmentManager(), POP_TAG);
		}
		if (!message.notify.isEmpty()) {
			if (notifyViewHolder != null) {
				notifyViewHolder.dismiss();
			}
			// Any strip already showing is hidden before the new holder, which starts at the first
			// message, is shown.
			notifyViewHolder = new NotifyViewHolder(message.notify);
			notifyViewHolder.show();
		}
	}

	/**
	 * Returns the larger distance from center to either bound. With center 10, high 10.6 and low
	 * 9.8 it gives 0.6, so the axis spans 9.4 to 10.6, centred on the previous close.
	 */
	public static float maxRange(float center, float up, float down) {
		return Math.max(Math.abs(center - up), Math.abs(center - down));
	}

	@Override
	public void onRefresh() {
		handler.removeCallbacks(checkFailRunnable);
		// setPackage limits the intent to this app's service. The DATA_REFRESH data tells the
		// service which action to perform.
		Intent intent = new Intent("com.seldario.small.DATA_SERVICE");
		intent.setData(DataService.DATA_REFRESH);
		intent.setPackage(IApplication.getPkg());

		getActivity().startService(intent);
		// Any earlier timeout was removed above, so only one failure check is pending at a time.
		handler.postDelayed(checkFailRunnable, FAIL_INTERVAL);
		if (User.isLogin()) {
			// Cancels the earlier unread-message request so only the newest answer sets message.
			// Events are requested on every refresh, whether or not a user is logged in.
			if (msgRequest != null) {
				msgRequest.cancel();
			}
			msgRequest = DataRequester.getInstance().unreadMsg(IApplication.getBus());
		}
		DataRequester.getInstance().events(IApplication.getBus());
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (R.id.explain == id) {
			WebIntent.startCPSM(getActivity());
			return;
		} else if (R.id.option_summary == id) {
			onChartSingleTapped(null);
			return;
		}
		// The buy buttons do nothing until the first home payload has been stored.
		if (home == null || home.product == null) {
			return;
		}
		ResponseProduct.ResponseProductDataItem data = home.product.get(curMarketInfo.code);
		// A product with any of call, range or put missing cannot be bought now, so a toast is
		// shown instead.
		if (data.call == null || data.range == null || data.put == null) {
			showToast(R.string.error_invalid_time);
			return;
		}

		if (R.id.up == id) {
			gotoDetail(OptionDetailActivity.OPERATION_UP);
		} else if (R.id.interval == id) {
			gotoDetail(OptionDetailActivity.OPERATION_AREA);
		} else if (R.id.down == id) {
			gotoDetail(OptionDetailActivity.OPERATION_DOWN);
		}
	}

	private void gotoDetail(int guess) {
		if (home == null) {
			return;
		}
		ResponseProduct.ResponseProductDataItem data = home.product == null ? null : home.product.get(curMarketInfo.code);
		if (data == null || data.call == null || data.range == null || data.put == null) {
			showToast(R.string.error_invalid_time);
			return;
		}
		// The warning appears once per user name, because the per-name preference defaults to true
		// and is set false as soon as the warning is shown. The click is parked in
		// lastClickDetail, and onContinue replays it, this time passing the check.
		if (User.isLogin() && PreferenceData.getInstance().getBoolean(KEY_RISK_WARNING + User.getName(), true)) {
			lastClickDetail = guess;
			RiskWarningFragment.from(this).show(getFragmentManager(), "risk_warning");
			PreferenceData.getInstance().edit().putBoolean(KEY_RISK_WARNING + User.getName(), false).commit();
			return;
		}
		Intent intent = new Intent(getActivity(), OptionDetailActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(OptionDetailActivity.OPERATION, guess);
		// The market code travels as the data URI and the product item as a Gson JSON string
		// extra.
		intent.setData(Uri.parse(curMarketInfo.code));
		intent.putExtra(Extra.DATA, new Gson().toJson(home.product.get(curMarketInfo.code)));
		startActivity(intent);
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		updateChartData(true);
	}

	/**
	 * resetCurrent must run first so the axis formatters and updateRatio read the selected tab's
	 * market. resetReal runs last so it colors the data set just attached.
	 */
	private void updateChartData(boolean animated) {
		resetCurrent();
		if (!lineData.isEmpty()) {
			if (curRealtimeInfo != null) {
				// The range is symmetric around the previous close so the limit line sits in the
				// middle. It is applied to both axes so their labels line up.
				float halfRange = maxRange(curRealtimeInfo.prevClosePrice, curRealtimeInfo.highPrice, curRealtimeInfo.lowPrice);
				lineChart.setAutoScaleMinMaxEnabled(false);
				lineChart.getAxisLeft().setAxisMaxValue(curRealtimeInfo.prevClosePrice + halfRange);
				lineChart.getAxisLeft().setAxisMinValue(curRealtimeInfo.prevClosePrice - halfRange);
				LimitLine limitLine = new LimitLine(curRealtimeInfo.prevClosePrice);
				limitLine.setLineWidth(0.75f);
				limitLine.setLineColor(0xffedd98b);
				lineChart.getAxisLeft().removeAllLimitLines();
				lineChart.getAxisLeft().addLimitLine(limitLine);

				lineChart.getAxisRight().setAxisMaxValue(curRealtimeInfo.prevClosePrice + halfRange);
				lineChart.getAxisRight().setAxisMinValue(curRealtimeInfo.prevClosePrice - halfRange);
			}
			int position = tabLayout.getSelectedTabPosition();
			// When the tab has no data set, because there is no entry or it is null, the chart is
			// cleared.
			if (position >= lineData.size() || lineData.get(position) == null) {
				lineChart.clear();
			} else {
				lineChart.setData(lineData.get(position));
				lineChart.getLegend().setEnabled(false);
				// Counts above 1 skip labels, while 0 or 1 return to the library's automatic
				// spacing.
				if (spaceBetween[position] > 1) {
					lineChart.getXAxis().setLabelsToSkip(spaceBetween[position]);
				} else {
					lineChart.getXAxis().resetLabelsToSkip();
				}
				if (animated) {
					lineChart.animateX(1000);
				}
				lineChart.invalidate();
			}
		}
		updateRatio();
		resetReal();
	}

	/**
	 * Maps proportions from 0–100 onto 0–1 ring progress, so a call share of 62.5 gives 0.625. It
	 * is reached only after onPostExecute has set home.
	 */
	private void updateRatio() {
		if (home.product == null) {
			return;
		}

		ResponseProduct.ResponseProductDataItem data = home.product.get(curMarketInfo.code);
		if (data.call == null || data.range == null || data.put == null) {
			return;
		}

		ResponseProductProportion.ProductProportion proportion = home.proportion.get(curMarketInfo.code);
		up.setProgress(proportion.call / 100f);
		upText.setText(IApplication.numberFormat.format(proportion.call) + "%");
		area.setProgress(proportion.range / 100f);
		areaText.setText(IApplication.numberFormat.format(proportion.range) + "%");
		down.setProgress(proportion.put / 100f);
		downText.setText(IApplication.numberFormat.format(proportion.put) + "%");
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {
	}

	@NonNull
	private LimitLine createLimitLine(float limit) {
		LimitLine limitLine = new LimitLine(limit);
		limitLine.setLineColor(0xfff0f0f0);
		return limitLine;
	}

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

	/**
	 * Opens the history for the selected tab. The option summary button also calls it, passing a
	 * null event.
	 */
	@Override
	public void onChartSingleTapped(MotionEvent me) {
		if (home == null || home.product == null || marketInfos == null) {
			return;
		}
		Intent intent = new Intent(getActivity(), OptionHistoryActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		int position = tabLayout.getSelectedTabPosition();
		intent.setData(Uri.parse(marketInfos.get(position).code));
		intent.putExtra(OptionHistoryActivity.EXTRA_INFO, marketInfos.get(position));
		startActivity(intent);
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

	/**
	 * onPostExecute rebuilds the tabs to match marketInfos before this runs, so the selected
	 * position indexes marketInfos.
	 */
	private void resetCurrent() {
		if (marketInfos != null) {
			curMarketInfo = marketInfos.get(tabLayout.getSelectedTabPosition());
			curRealtimeInfo = realtimeMap.get(curMarketInfo.code);
		} else {
			curRealtimeInfo = null;
			curMarketInfo = null;
		}
	}

	@Override
	public void onContinue() {
		gotoDetail(lastClickDetail);
		// Reset to 0 so a later continue does not replay a stale choice.
		lastClickDetail = 0;
	}

	/**
	 * May fire after the view is gone, hence the guard before touching views.
	 */
	private Runnable checkFailRunnable = new Runnable() {
		@Override
		public void run() {
			if (getView() == null || getActivity().isFinishing()) {
				return;
			}
			showToast("数据获取失败,刷新重试");
			swipeRefreshLayout.setRefreshing(false);
		}
	};
	/**
	 * Posts run on the looper of the thread that created the fragment.
	 */
	private Handler handler = new Handler();

	/**
	 * One task runs for each DataHome event. The fields filled in doInBackground are read in
	 * onPostExecute, where they replace the fragment's state.
	 */
	private class HomeDataTask extends AsyncTask<DataService.DataHome, Void, ArrayList<LineData>> {
		DataService.DataHome homeData;
		ResponseRealtime.Realtime realtime;
		int between[];

		@Override
		protected ArrayList<LineData> doInBackground(DataService.DataHome... params) {
			ArrayList<LineData> temp = new ArrayList<>();
			homeData = params[0];
			realtime = homeData.realtime;
			// The fragment's list is swapped in onPostExecute, on the main thread that reads it.
			ArrayList<ResponseMaretInfo.MarketInfo> marketInfos = homeData.marketInfos;
			between = new int[marketInfos.size()];
			for (int i = 0; i < marketInfos.size(); i++) {
				ResponseMaretInfo.MarketInfo marketInfo = marketInfos.get(i);
				String code = marketInfo.code;
				// Assumes the minutes map has an entry for every market code. Each bar is a list
				// whose element 0 is an HH:mm time and element 1 is the price.
				ArrayList<ArrayList<String>> values = homeData.minutes.get(code).bars;
				ArrayList<String> times = new ArrayList<>();
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				int count = 0;
				// Builds one HH:mm label per minute for each open-hour pair, from start to end
				// inclusive. Later sessions start one minute after their listed start, so
				// 09:30–11:30 yields 121 labels and 13:00–15:00 yields 120.
				for (int j = 0; j < marketInfo.openHour.size(); j++) {
					ArrayList<String> hour = marketInfo.openHour.get(j);
					try {
						Calendar date = Calendar.getInstance();
						date.setTime(sdf.parse(hour.get(0)));
						if (hour.get(0).startsWith("-")) {
							date.set(Calendar.HOUR_OF_DAY, 24 - date.get(Calendar.HOUR_OF_DAY));
						}
						Calendar next = Calendar.getInstance();
						next.setTime(sdf.parse(hour.get(1)));
						if (hour.get(1).startsWith("-")) {
							next.set(Calendar.HOUR_OF_DAY, 24 - next.get(Calendar.HOUR_OF_DAY));
						}
						int mCount = 0;
						if (j > 0) {
							date.add(Calendar.MINUTE, 1);
						}
						do {
							mCount++;
							times.add(sdf.format(date.getTime()));
							date.add(Calendar.MINUTE, 1);
						} while (!date.after(next));
						// count ends as the minute count of the shortest session.
						if (count == 0) {
							count = mCount;
						} else {
							count = Math.min(count, mCount);
						}
					} catch (ParseException e) {
						Logger.e(e, "parse open hour");
					}
				}
				// With a single session the count equals all labels, and 0 means no skipping. With
				// sessions of 121 and 120, count becomes 119, so one label is drawn every 120
				// minutes.
				if (count == times.size()) {
					count = 0;
				}
				if (count > 1) {
					count = count - 1;
				}
				between[i] = count;
				List<Entry> yVals = new ArrayList<>();
				LineDataSet dataSet = new LineDataSet(yVals, "");
				for (int j = 0; j < values.size(); j++) {
					ArrayList<String> val = values.get(j);
					String time = val.get(0);
					// Bars whose time has no label are dropped. Each entry's x index is its label
					// position, so missing minutes leave gaps.
					int indexOfTime = times.indexOf(time);
					if (indexOfTime < 0) {
						Logger.d("no time for:" + time);
						continue;
					}
					yVals.add(new Entry(Float.parseFloat(val.get(1)), indexOfTime));
				}
				dataSet.setDrawCircles(false);
				dataSet.setDrawValues(false);
				dataSet.setDrawHighlightIndicators(false);
				dataSet.setDrawCubic(false);
				dataSet.setFillColor(IApplication.primaryColor());
				dataSet.setDrawFilled(true);
				// A market whose data set is skipped here keeps its place as null, so lineData stays
				// indexed like marketInfos, and updateChartData clears the chart for it.
				temp.add(times.size() >= dataSet.getEntryCount()
						? new LineData(times.toArray(new String[times.size()]), dataSet) : null);
			}

			return temp;
		}

		@Override
		protected void onPostExecute(ArrayList<LineData> values) {
			// All shared state is swapped together on the main thread before the tabs and chart
			// read it.
			swipeRefreshLayout.setRefreshing(false);
			marketInfos = homeData.marketInfos;
			spaceBetween = between;
			home = homeData;
			lineData = values;
			realtimeMap.clear();
			if (realtime != null) {
				for (ResponseRealtime.RealtimeInfo realtimeInfo : realtime) {
					realtimeMap.put(realtimeInfo.code, realtimeInfo);
				}
			}
			// Existing tabs are reused by index and renamed, missing ones appended, and surplus
			// ones removed from the end. For example, 3 tabs and 2 markets means one removal.
			int tabCount = tabLayout.getTabCount();
			int i = 0;
			for (; i < marketInfos.size(); i++) {
				ResponseMaretInfo.MarketInfo info = marketInfos.get(i);
				if (i < tabCount) {
					tabLayout.getTabAt(i).setText(info.name);
				} else {
					tabLayout.addTab(tabLayout.newTab().setText(info.name));
				}
			}
			if (tabCount > marketInfos.size()) {
				for (i = marketInfos.size(); i < tabCount; i++) {
					tabLayout.removeTabAt(tabLayout.getTabCount() - 1);
				}
			}
			// Attached after the tabs are built, so adding the first tab does not trigger
			// updateChartData. The explicit call below draws it instead.
			tabLayout.setOnTabSelectedListener(MainFragment.this);
			lineChart.setOnChartGestureListener(MainFragment.this);
			// Animates when the chart had nothing drawn yet, as on the first load.
			boolean noData = lineChart.getData() == null;
			updateChartData(noData);
		}
	}

	private class LineRender extends LineChartRenderer {

		public LineRender(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
			super(chart, animator, viewPortHandler);
		}

		@Override
		protected void drawFilledPath(Canvas c, Path filledPath, int fillColor, int fillAlpha) {
			// The RGB comes from fillColor, and the final OR makes the gradient's top color fully
			// opaque.
			int color = ((fillAlpha) << 24) | (fillColor & 0x00ffffff) | 0xff000000;
			// vertical gradient from the line color down to fully transparent
			mRenderPaint.setShader(new LinearGradient(0, 0, 0, lineChart.getHeight(), color, color & 0x00FFFFFF, Shader.TileMode.REPEAT));
			// mRenderPaint is shared with line drawing, so its style and color are saved here and
			// restored afterwards.
			Paint.Style previous = mRenderPaint.getStyle();
			int previousColor = mRenderPaint.getColor();

			// set
			mRenderPaint.setStyle(Paint.Style.FILL);

			mRenderPaint.setColor(color);

			c.drawPath(filledPath, mRenderPaint);

			// restore
			mRenderPaint.setColor(previousColor);
			mRenderPaint.setStyle(previous);
			// Clears the shader so later line strokes are not painted with the gradient.
			mRenderPaint.setShader(null);


		}
	}

	/**
	 * Steps through messages one at a time. Each click marks the current one read, follows its
	 * link unless the close icon was tapped, then advances, and the strip hides after the last.
	 * The constructor leaves the strip hidden until show() is called.
	 */
	class NotifyViewHolder extends BaseViewHolder {
		ArrayList<ResponseMessage.Message> data;
		TextSwitcher switcher;
		ImageView close;
		private int position;

		public NotifyViewHolder(ArrayList<ResponseMessage.Message> msg) {
			super(MainFragment.this.getView().findViewById(R.id.notify_pop));
			data = msg;
			switcher = (TextSwitcher) get(R.id.switcher);
			switcher.setOnClickListener(this);
			close = (ImageView) get(R.id.close);
			close.setOnClickListener(this);
			// Position starts at 0, so the list must not be empty; showMsgIfVisible checks this
			// before building a holder.
			switcher.setText(data.get(position).title);
			getContainer().setVisibility(View.GONE);
		}

		@Override
		public void onClick(View v) {
			DataRequester.getInstance().markNotifyRead(IApplication.getBus(), data.get(position).id);
			String url = data.get(position).link;
			// Links starting with http open a web page, and the known scheme links switch the main
			// menu or open a trade list. Any other link is ignored, but the message is still
			// marked read and skipped.
			if (!TextUtils.isEmpty(url) && R.id.close != v.getId()) {
				if (url.startsWith("http")) {
					WebIntent.gotoWeb(getActivity(), "", url);
				} else if ("microoption://home".equalsIgnoreCase(url)) {
					((MainActivity)getActivity()).checkMenu(R.id.nav_1);
				} else if ("microoption://leaderboard".equalsIgnoreCase(url)) {
					((MainActivity)getActivity()).checkMenu(R.id.nav_2);
				} else if ("microoption://me".equalsIgnoreCase(url)) {
					((MainActivity)getActivity()).checkMenu(R.id.nav_4);
				} else if ("microoption://holding".equalsIgnoreCase(url)) {
					TradeListActivity.toCategory(getActivity(), TradeListActivity.CATEGORY_UN);
				} else if ("microoption://closed".equalsIgnoreCase(url)) {
					TradeListActivity.toCategory(getActivity(), TradeListActivity.CATEGORY_HAD);
				}
			}
			position++;
			if (position < data.size()) {
				switcher.setText(data.get(position).title);
			} else {
				dismiss();
			}
		}

		public void show() {
			getContainer().setVisibility(View.VISIBLE);
		}

		public void dismiss() {
			getContainer().setVisibility(View.GONE);
		}
	}

	class TimeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Ticks after the view is destroyed are ignored.
			if (getView() != null) {
				updateEndDate();
			}
		}
	}

	private class YRender extends YAxisRenderer {

		public YRender(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans) {
			super(viewPortHandler, yAxis, trans);
		}

		@Override
		protected void drawYLabels(Canvas c, float fixedPosition, float[] positions, float offset) {
			int from = 0;
			// With five labels the middle index is 2. Indices 0 and 1 take the decrease color, 3
			// and 4 the increase color, and 2 keeps the original color.
			int to = mYAxis.mEntryCount;
			int color = mAxisLabelPaint.getColor();
			// labels below the middle use the decrease color, above it the increase color
			for (int i = from; i < to; i++) {
				String text = mYAxis.getFormattedLabel(i);
				// When the top label is disabled, drawing stops before the last index.
				if (!mYAxis.isDrawTopYLabelEntryEnabled() && i >= mYAxis.mEntryCount - 1) {
					return;
				}
				if (i < mYAxis.mEntryCount / 2) {
					mAxisLabelPaint.setColor(IApplication.decreaseColor());
				} else if (i > mYAxis.mEntryCount / 2) {
					mAxisLabelPaint.setColor(IApplication.increaseColor());
				} else {
					mAxisLabelPaint.setColor(color);
				}
				// positions holds x,y pairs, so the y for label i is at index i*2+1.
				c.drawText(text, fixedPosition, positions[i * 2 + 1] + offset, mAxisLabelPaint);
			}
			// The original color is restored for the next draw.
			mAxisLabelPaint.setColor(color);
		}
	}

	/**
	 * Each page's tag holds its position, so a click can look up the matching event link.
	 */
	private class BannerAdapter extends PagerAdapter implements View.OnClickListener {
		ResponseEvents data;

		public BannerAdapter(ResponseEvents events) {
			data = events;
		}

		@Override
		public int getCount() {
			return data.data.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			ImageView imageView = (ImageView) LayoutInflater.from(container.getContext()).inflate(R.layout.banner_item, container, false);
			imageView.setTag(position);
			container.addView(imageView);
			imageView.setOnClickListener(this);
			Picasso.with(getActivity()).load(data.data.get(position).image).placeholder(android.R.color.white).into(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ImageView) object).setImageDrawable(null);
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public float getPageWidth(int position) {
			// Each page takes 80% of the width, so the next banner peeks in.
			return 0.8f;
		}

		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag();
			Intent intent = new Intent(getActivity(), WebviewActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setData(Uri.parse(data.data.get(pos).link));
			startActivity(intent);
		}
	}

	public class BannerDialog extends Dialog {
		ViewPager banner;

		public BannerDialog(Context context) {
			super(context, R.style.IDialog_Trans);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_banner);
			banner = (ViewPager) findViewById(R.id.banner);
			// Reads events at creation. The menu item that opens this dialog is shown only when
			// events is loaded and non-empty.
			banner.setAdapter(new BannerAdapter(events));
		}
	}
}
