package com.valrotia.android.stock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.custom.MainActivity;

import ph.com.utrade.stock.R;

/**
 * Direct market access terms, shown after login to users whose DMA flag is "Y". Agreeing opens
 * the quote screen as a login would; declining, or Back, logs out. The menu stays hidden until then.
 */
public class DMAActivity extends MainActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dma);
		titleView.setText(getResources().getString(R.string.dma_title));
		iconView.setImageResource(AppConfig.settings.getIconResource());
		menuButton.setVisibility(View.GONE);
		menuLocked = true;

		findViewById(R.id.dmaAgreeButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("FROM_LOGIN", true);
				intent.setClass(DMAActivity.this, QuoteActivity.class);
				startActivity(intent);
				finish();
			}
		});
		findViewById(R.id.dmaDeclineButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new LogoutTask().execute();
			}
		});
	}

	/** Back declines. */
	@Override
	public void onBackPressed() {
		new LogoutTask().execute();
	}
}
