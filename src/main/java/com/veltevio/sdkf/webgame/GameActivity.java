/*
 * Shows the game in a WebView that fills the activity: onCreate gives a GameWebView the Intent's
 * data address and its source extra, and resume, pause and destroy are passed on to it, with the
 * heartbeat stopped before the activity itself pauses.
 */
package com.veltevio.sdkf.webgame;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** The start: runs the game whose address is the Intent's data, with the `source` extra. */
public class GameActivity extends Activity
{
	private GameWebView gameWebView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);

		String address = getIntent().getDataString();
		gameWebView = new GameWebView(this, webView);
		gameWebView.initGame(address, getIntent().getStringExtra("source"), address);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		gameWebView.onResume();
	}

	@Override
	protected void onPause()
	{
		gameWebView.pauseHeartbeat();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		gameWebView.destroy();
		super.onDestroy();
	}
}
