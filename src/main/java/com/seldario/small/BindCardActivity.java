/*
 * Bank-card binding flow. onCreate may first send the user through trade-password setup and
 * pay-account sign-up, then loads the supported bank and area list while a spinner blocks input.
 * After area, bank, card number and phone pass validation, a PassFragment collects the trade
 * password, onInputFinish submits the binding, and a successful reply opens the returned web page
 * while polling with waitSetCard. A successful poll relaunches this activity with CLEAR_TOP; all
 * server replies arrive on the private bus via @Subscribe handlers.
 */
package com.seldario.small;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.seldario.base.BaseViewHolder;
import com.seldario.small.data.DataRequester;
import com.seldario.small.data.ResponsePnrInfo;
import com.seldario.small.data.ResponseSetCard;
import com.seldario.small.data.ResponseSupportBank;
import com.seldario.small.data.User;
import com.seldario.small.view.ProvincePicker;
import com.seldario.small.view.ViewPost;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class BindCardActivity extends SecureActivity implements
		PassFragment.OnPassInputListerer {

	/**
	 * Request codes tell onActivityResult which child returned; only REQUEST_SET triggers a
	 * follow-up screen.
	 */
	public static final int REQUEST_PAY = 21;
	public static final int REQUEST_SET = 20;
	public static final int REQUEST_WEB = 22;
	private ViewHolder viewHolder;
	/**
	 * Null until the first successful bank list reply; the pickers dereference it, so they are
	 * reachable only once the spinner is off.
	 */
	private ResponseSupportBank supportBank;
	private Bus bus = new Bus();
	/**
	 * Set when a child returns a code other than OK or CANCELED; after that a failed poll finishes
	 * the activity instead of polling again.
	 */
	private boolean webReturned = false;
	private String webUuid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With a trade password, sign-up is needed only when no card info is cached or its first
		// error code is 50010; without a summary or password, password setup comes first.
		if (User.userSummary != null
				&& User.userSummary.tradeStatus.trade_password) {
			if (User.bindedCard == null
					|| User.bindedCard.firstErrorCode() == 50010) {
				startActivityForResult(new Intent(this,
						SignUpPayAccountActivity.class), REQUEST_PAY);
			}
		} else {
			startActivityForResult(
					new Intent(this, SetTradePassActivity.class), REQUEST_SET);
		}
		// The layout is still built here, so this screen sits beneath whichever child was
		// launched.
		setContentView(R.layout.activity_bind_card);
		initAppBar();
		viewHolder = new ViewHolder(findViewById(R.id.content));
		startManageBus(bus, this);
		// The spinner stays on until withSupport gets a successful reply.
		DataRequester.getInstance().supportBank(bus);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Any new intent delivered to this instance ends it.
		finish();
	}

	public void onCompleteClicked(View view) {
		viewHolder.attemptBind();
	}

	public void onCapitalSecurityClick(View view) {
		Intent intent = new Intent(this, WebviewActivity.class);
		intent.putExtra(WebviewActivity.EXTRA_TITLE, "支付平台说明");
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setData(Uri.parse("http://h5.example:8880/h5/zfptsm.html"));
		startActivity(intent);
	}

	private class ViewHolder extends BaseViewHolder implements
			ProvincePicker.OnAddressPickListener {
		SwipeRefreshLayout swipeRefreshLayout;
		EditText area;
		EditText bank;
		EditText phone;
		EditText bankNumber;
		private String textBank;
		private String textBankNumber;
		private String textPhone;

		public ViewHolder(View view) {
			super(view);
			swipeRefreshLayout = (SwipeRefreshLayout) get(R.id.swipe_refresh);
			area = (EditText) get(R.id.input_name);
			bank = (EditText) get(R.id.input_id);
			phone = (EditText) get(R.id.input_phone);
			bankNumber = (EditText) get(R.id.input_bank);
			area.setOnClickListener(this);
			bank.setOnClickListener(this);
			get(R.id.about_pnr).setOnClickListener(this);
			// Posted to the next animation frame so the spinner is set after layout; it spins only
			// while the bank list has not arrived.
			ViewPost.postOnAnimation(swipeRefreshLayout, new Runnable() {
				@Override
				public void run() {
					if (isFinishing()) {
						return;
					}
					swipeRefreshLayout.setRefreshing(supportBank == null);
				}
			});
		}

		@Override
		public void onClick(View v) {
			// Ignoring clicks while refreshing also keeps the pickers from reading a null
			// supportBank.
			if (swipeRefreshLayout.isRefreshing()) {
				return;
			}
			int id = v.getId();
			if (R.id.input_name == id) {
				showProvinceDialog();
			} else if (R.id.input_id == id) {
				showBankDialog();
			} else if (R.id.about_pnr == id) {
				WebIntent.startHFPT(getBaseActivity());
			}
		}

		private void attemptBind() {
			if (swipeRefreshLayout.isRefreshing()) {
				return;
			}
			// The checks stop at the first failure, so only one toast shows at a time.
			if (checkArea() && checkBank() && checkBankNumber() && checkPhone()) {
				// Added to the back stack so back dismisses the prompt; the entered password comes
				// back through onInputFinish.
				PassFragment.from(null).show(
						getSupportFragmentManager().beginTransaction()
								.addToBackStack(null));
			}
		}

		private void showProvinceDialog() {
			ProvincePicker addressPicker = new ProvincePicker(
					getBaseActivity(), supportBank.data);
			addressPicker.setOnAddressPickListener(this);
			addressPicker.show();
		}

		private void showBankDialog() {
			AlertDialog.Builder alert = new AlertDialog.Builder(
					getBaseActivity());
			alert.setTitle("选择银行");
			// Each bank entry is a pair: index 0 is the code sent to the server, index 1 the
			// display name. Picking row 2 stores bank.get(2)[0] in bankCode and shows
			// bank.get(2)[1].
			String[] items = new String[supportBank.data.bank.size()];
			for (int i = 0; i < items.length; i++) {
				items[i] = supportBank.data.bank.get(i)[1];
			}
			alert.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					bankCode = supportBank.data.bank.get(which)[0];
					viewHolder.bank
							.setText(supportBank.data.bank.get(which)[1]);
				}
			});
			alert.show();
		}

		private boolean checkArea() {
			// Checks the code set by the picker rather than the field text.
			boolean pass = !TextUtils.isEmpty(areaCode);
			if (!pass) {
				showToast("请选择银行卡开户地区");
			}
			return pass;
		}

		private boolean checkBank() {
			boolean pass = !TextUtils.isEmpty(bankCode);
			if (!pass) {
				showToast("请选择开户银行");
			}
			return pass;
		}

		private boolean checkBankNumber() {
			boolean pass = false;
			// Cached here so onInputFinish sends the value that passed. Numbers shorter than 10
			// characters fail; a 9-digit entry shows the error toast.
			textBankNumber = bankNumber.getText().toString();
			if (checkInput(bankNumber, "请输入银行卡号")) {
				if (textBankNumber.length() < 10) {
					showToast("请输入正确的银行卡号");
				} else {
					pass = true;
				}
			}
			return pass;
		}

		private boolean checkPhone() {
			boolean pass = false;
			textPhone = phone.getText().toString();
			if (checkInput(phone, "请输入预留手机号")) {
				if (!MatchUtils.matchPhone(textPhone)) {
					showToast("请输入正确的手机号");
				} else {
					pass = true;
				}
			}
			return pass;
		}

		@Override
		public void onAddressPick(String[] province, String[] city) {
			// Index 0 of each pair is the code and index 1 the name; the field shows the province
			// and city names run together.
			provinceCode = province[0];
			areaCode = city[0];
			viewHolder.area.setText(province[1] + city[1]);
		}
	}

	/**
	 * Set by the pickers and read by the checks and onInputFinish; they live on the activity, not
	 * the holder.
	 */
	private String provinceCode;
	private String areaCode;
	private String bankCode;

	@Override
	public void onInputFinish(String psw) {
		// Sends the text captured during the last validation, not the current field contents.
		User.bindBank(bus, viewHolder.textBankNumber, provinceCode, areaCode,
				bankCode, viewHolder.textPhone, psw);
	}

	@Subscribe
	public void withSupport(ResponseSupportBank event) {
		// Replies can arrive after onDestroy cleared the holder or while the activity is
		// finishing.
		if (null == viewHolder || isFinishing()) {
			return;
		}
		// Stays on while the list is missing, so the pickers stay blocked until a retry succeeds.
		viewHolder.swipeRefreshLayout.setRefreshing(!event.isSuccess());
		if (event.isSuccess()) {
			supportBank = event;
		} else {
			// retry loading the bank list after a short delay
			viewHolder.bank.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isFinishing()) {
						return;
					}
					// Each failure schedules another attempt, so retries repeat every second until
					// one succeeds or the activity finishes.
					DataRequester.getInstance().supportBank(bus);
				}
			}, 1000);
		}
	}

	@Subscribe
	public void withCardSetted(ResponseSetCard event) {
		if (isFinishing()) {
			return;
		}
		// Clears the spinner for both outcomes.
		viewHolder.swipeRefreshLayout.setRefreshing(false);
		if (event.isSuccess()) {
			webUuid = event.data.uuid;
			Intent intent = new Intent(getBaseActivity(), WebviewActivity.class);
			// The server returns a path that is appended to the fixed host.
			intent.setData(Uri.parse("https://api.example"
					+ event.data.url));
			intent.putExtra(WebviewActivity.EXTRA_TITLE, getTitle());
			startActivityForResult(intent, REQUEST_WEB);
			// Polling starts as soon as the web page opens; replies arrive at withWebResult.
			DataRequester.getInstance().waitSetCard(bus, webUuid);
		} else {
			// On failure the password prompt, if found by its tag, is cleared and shown the first
			// error.
			PassFragment pass = (PassFragment) getSupportFragmentManager()
					.findFragmentByTag(PassFragment.FRAGMENT_TAG);
			if (pass != null) {
				pass.clearPass(event.firstError());
			}
		}
	}

	@Subscribe
	public void withWebResult(ResponsePnrInfo event) {
		if (isFinishing()) {
			return;
		}
		if (event.isSuccess()) {
			User.bindedCard = event;
			// Relaunching its own intent with CLEAR_TOP removes activities above this one,
			// including the web page.
			Intent intent = new Intent(getIntent());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (webReturned) {
			finish();
		} else {
			// Keeps polling until success or until webReturned is set.
			DataRequester.getInstance().waitSetCard(bus, webUuid);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// OK from password setup chains to sign-up, while OK from other requests does nothing; any
		// cancel ends the binding flow.
		if (resultCode == Activity.RESULT_OK) {
			if (REQUEST_SET == requestCode) {
				startActivityForResult(new Intent(this,
						SignUpPayAccountActivity.class), REQUEST_PAY);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			finish();
		} else {
			webReturned = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// withSupport checks for null, so late bus replies do not reach the released views.
		viewHolder = null;
	}

	/**
	 * Shared by the card-number and phone checks; empty input shows the given toast and fails.
	 */
	public boolean checkInput(EditText input, String error) {
		boolean pass = true;
		if (TextUtils.isEmpty(input.getText())) {
			showToast(error);
			pass = false;
		}
		return pass;
	}
}
