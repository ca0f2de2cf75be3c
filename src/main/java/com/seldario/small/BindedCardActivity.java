/*
 * Shows the bound card's bank logo, number, name and state, first from the cached User.bindedCard
 * and then from a server reply requested on each start. A successful reply replaces the cache; if
 * it shows no card bound, the screen clears its fields and finishes. Changing the card opens the
 * unbind screen and closes this one.
 */
package com.seldario.small;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldario.small.data.DataRequester;
import com.seldario.small.data.ResponsePnrInfo;
import com.seldario.small.data.User;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class BindedCardActivity extends SecureActivity {
	private ImageView cardImage;
	private TextView bankName;
	private TextView cardNumber;
	private TextView bindState;
	private Bus bus = new Bus();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_binded_card);
		initAppBar();
		cardImage = (ImageView) findViewById(R.id.card_image);
		cardNumber = (TextView) findViewById(R.id.card_number);
		bindState = (TextView) findViewById(R.id.bind_state);
		bankName = (TextView) findViewById(R.id.bank_name);

		startManageBus(bus, this);
		// Shows cached data at once, before the server reply arrives.
		if (User.isCardBinded()) {
			withBindedCard(User.bindedCard);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		DataRequester.getInstance().pnrInfo(bus);
	}

	@Subscribe
	public void withBindedCard(ResponsePnrInfo event) {
		// Failed replies leave the cached card and current display untouched.
		if (isFinishing() || !event.isSuccess()) {
			return;
		}
		User.bindedCard = event;
		if (User.isCardBinded()) {
			cardImage.setImageResource(CardState.getImage(event.data.bank));
			cardNumber.setText(event.data.card_no);
			bindState.setText(CardState.getState(event));
			bankName.setText(event.data.bank);
		} else {
			// finish only schedules closing, so the fields below are still cleared while the
			// screen remains visible.
			finish();
			cardImage.setImageResource(CardState.getImage(""));
			cardNumber.setText("");
			bindState.setText(CardState.getState(event));
		}
	}

	public void onChangeCardClick(View view) {
		gotoActivity(UnbindCardActivity.class);
		// Closed so returning from unbinding does not show outdated card details.
		finish();
	}

	public void onCapitalSecurityClick(View view) {
		Intent intent = new Intent(this, WebviewActivity.class);
		intent.putExtra(WebviewActivity.EXTRA_TITLE, "支付平台说明");
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setData(Uri.parse("http://h5.example:8880/h5/zfptsm.html"));
		startActivity(intent);
	}
}
