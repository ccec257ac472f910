/*
 * Shows a web page inside this activity. A caller builds the launch intent with getStartIntent,
 * which stores a hash as an extra. onCreate reads that extra back and builds an HTTPS query URL
 * from it plus the fixed "advest" type, then loads the URL into the layout's WebView.
 */
package com.evvirel.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.solteto.vinograd.R;

public class AdvertisersActivity extends AppCompatActivity {

	/**
	 * The hash is stored under ARG_HASH, the same key onCreate reads when it fills the "code"
	 * query parameter.
	 */
	public static Intent getStartIntent(Context context, String key_hash) {
		Intent intent = new Intent(context, AdvertisersActivity.class);
		intent.putExtra(ARG_HASH, key_hash);
		return intent;
	}

	private static final String ARG_HASH = "ARG_HASH";
	private static final String ADVEST = "advest";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advertisers);

		WebView web = (WebView) findViewById(R.id.web_advertisers);
		Uri.Builder builder = new Uri.Builder()
				.scheme("https")
				.authority("api.publishlike.com")
				.appendPath("v2")
				.appendPath("publishlike.api.php")
				.appendQueryParameter("code", getIntent().getStringExtra(ARG_HASH))
				.appendQueryParameter("type", ADVEST);
		// If the layout has no view with this id, loading is skipped, so the activity still opens
		// with no page instead of crashing.
		if (web != null) {
			web.loadUrl(builder.toString());
		}
	}
}
