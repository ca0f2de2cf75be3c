/*
 * Account settings screen that shows the logged-in name, card binding state and whether a trade
 * password exists, refreshing the last two from the server on every start. Requests go out on this
 * activity's own Otto bus, and the @Subscribe handlers update the labels when replies arrive.
 * Card, password, phone and gesture screens are blocked with a toast in simulation mode, and the
 * customer-service button opens a chat built with MQIntentBuilder.
 */
package com.seldario.small;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meiqia.meiqiasdk.util.MQIntentBuilder;
import com.seldario.small.data.DataRequester;
import com.seldario.small.data.ResponsePnrInfo;
import com.seldario.small.data.ResponseUserSummary;
import com.seldario.small.data.User;
import com.seldario.small.data.UserUpdatEvent;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

public class AccountActivity extends SecureActivity {

	private TextView bindState;
	private TextView userName;
	private TextView appVersion;
	private TextView pwdState;
	private Bus bus = new Bus();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		bindState = (TextView) findViewById(R.id.band_state);
		userName = (TextView) findViewById(R.id.user_name);
		pwdState = (TextView) findViewById(R.id.pwd_state);
		appVersion = (TextView) findViewById(R.id.app_version);
		bindState.setText("");
		pwdState.setText("");
		appVersion.setText("0.0.18");
		// Done in onCreate, before onStart issues the requests whose replies arrive on this bus.
		startManageBus(bus, this);
		initAppBar();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Skipped when logged out, leaving the name label as the layout set it and the two state
		// labels blank.
		if (User.isLogin()) {
			userName.setText(User.getName());
			DataRequester.getInstance().pnrInfo(bus);
			DataRequester.getInstance().userSummary(bus);
		}
	}

	@Subscribe
	public void withPnrInfo(ResponsePnrInfo event) {
		// The early exit needs both finishing and success; a failed reply still falls through and
		// redraws the label from the cached card.
		if (isFinishing() && event.isSuccess()) {
			return;
		}
		// Only a successful reply replaces the cached card info; on failure the label shows the
		// previously cached state.
		if (event.isSuccess()) {
			User.bindedCard = event;
		}
		bindState.setText(CardState.getState(User.bindedCard));
	}

	@Subscribe
	public void withUserSummary(ResponseUserSummary event) {
		if (event.isSuccess()) {
			// A true trade_password flag shows the reset label and false shows not-set; a failed
			// reply leaves the label blank.
			pwdState
					.setText(event.data.tradeStatus.trade_password ? "重置"
							: "未设置");
		}
	}

	@Subscribe
	public void withUserUpdate(UserUpdatEvent event) {
		// Any user update closes this screen.
		finish();
	}

	public void onResetClick(View view) {
		gotoActivityIfNotInSimulation(ChangePassActivity.class);
	}

	public void onChangePhoneClick(View view) {
		gotoActivityIfNotInSimulation(ChangePhoneActivity.class);
	}

	public void onBindCardClicked(View view) {
		if (User.isCardBinded()) {
			gotoActivityIfNotInSimulation(BindedCardActivity.class);
		} else {
			gotoActivityIfNotInSimulation(BindCardActivity.class);
		}
	}

	public void onSetTradePwdClicked(View view) {
		gotoActivityIfNotInSimulation(SetTradePassActivity.class);
	}

	public void onChangeGestureClick(View view) {
		gotoActivityIfNotInSimulation(ChangeGestureActivity.class);
	}

	public void onAboutClicked(View view) {
		gotoActivity(AboutActivity.class);
	}

	/**
	 * In simulation mode shows the switch_real toast instead of navigating; onAboutClicked
	 * bypasses this check.
	 */
	protected void gotoActivityIfNotInSimulation(Class<? extends Activity> cls) {
		if (inSimulation()) {
			showToast(getString(R.string.switch_real));
		} else {
			super.gotoActivity(cls);
		}
	}

	public void onCustomClicked(View view) {
		Intent intent;
		// Logged-in users are identified to the chat by name, used both as client info and as the
		// customized id; guests get a default chat intent.
		if (User.isLogin()) {
			HashMap<String, String> clientInfo = new HashMap<>();
			clientInfo.put("name", User.getName());
			intent = new MQIntentBuilder(this)
					.setClientInfo(clientInfo)
					.setCustomizedId(User.getName()).build();
		} else {
			intent = new MQIntentBuilder(this).build();
		}
		// SINGLE_TOP reuses the chat activity if it is already on top instead of stacking a second
		// copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
}
