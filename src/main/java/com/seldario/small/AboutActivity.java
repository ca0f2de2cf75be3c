package com.seldario.small;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.seldario.base.BaseViewHolder;

public class AboutActivity extends SecureActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initAppBar();
		new ViewHolder();
	}

	class ViewHolder extends BaseViewHolder {
		public ViewHolder() {
			// The app_version lookup needs the layout in place, so this holder must be created
			// after setContentView.
			super(getWindow().getDecorView());
			TextView version = get(R.id.app_version);
			// append adds to whatever text the layout already gives the label.
			version.append("0.0.18");
		}
	}

	public void onCopyrightClicked(View view) {
		WebIntent.startXKXY(this);
	}
}
