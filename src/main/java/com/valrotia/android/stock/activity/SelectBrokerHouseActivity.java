package com.valrotia.android.stock.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valrotia.android.stock.AppConfig;
import com.valrotia.android.stock.util.PlistFileUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ph.com.utrade.stock.R;

/**
 * Lists the brokers of the app's config (PARAM_PACKAGE_NAME). BrokerList is an array of dicts
 * with the string keys Id, Name and ConfigKey; ConfigKey names the broker's own config, which is
 * fetched like the app's before the login screen opens for that broker.
 */
public class SelectBrokerHouseActivity extends Activity implements ConfigDownloadTask.ConfigReadyListener {

	private final List<Map<?, ?>> brokers = new ArrayList<Map<?, ?>>();
	private Map<?, ?> selectedBroker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_broker_house);

		String appPackage = getIntent().getStringExtra("PARAM_PACKAGE_NAME");
		String configDir = getFilesDir().getPath() + "/" + PlistFileUtil.localPlistDir;
		Map<String, Object> config = PlistFileUtil.readPlist(configDir, PlistFileUtil.configFileName(appPackage));
		List<String> names = new ArrayList<String>();
		if (config != null && config.get("BrokerList") instanceof List) {
			for (Object entry : (List<?>) config.get("BrokerList")) {
				brokers.add((Map<?, ?>) entry);
				names.add((String) ((Map<?, ?>) entry).get("Name"));
			}
		}

		ListView brokerList = (ListView) findViewById(R.id.brokerList);
		brokerList.setEmptyView(findViewById(R.id.noBrokerLabel));
		brokerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		brokerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedBroker = brokers.get(position);
				String configKey = (String) selectedBroker.get("ConfigKey");
				String version = getSharedPreferences("APP_DATA", 0).getString(configKey, "0");
				new ConfigDownloadTask(SelectBrokerHouseActivity.this, new ProgressDialog(SelectBrokerHouseActivity.this),
						SelectBrokerHouseActivity.this).execute(configKey, version, "SelectBrokerHouseActivity");
			}
		});
	}

	@Override
	public void onConfigReady() {
		String configKey = (String) selectedBroker.get("ConfigKey");
		AppConfig.selectedPackageName = configKey;
		Intent intent = new Intent();
		intent.putExtra("PARAM_PACKAGE_NAME", configKey);
		intent.putExtra("BROKER_ID", (String) selectedBroker.get("Id"));
		intent.putExtra("BROKER_NAME", (String) selectedBroker.get("Name"));
		// The login screen may be open below this one (its broker button); it is replaced.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
}
