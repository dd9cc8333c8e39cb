package com.valdario.conv.borderlands;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.quavetia.sdk.Quavetia;

public class MainActivity extends FragmentActivity {

	// The ad SDK's id for this app; the manifest's Serv intent-filter ends with it.
	private static final String APP_ID = "borderlands";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new Quavetia(this, APP_ID, getString(R.string.app_name), 20000).startQuavetia();
	}

	@Override
	public void onBackPressed() {
		new RateItFragment(true).show(getSupportFragmentManager(), "rate");
	}
}
