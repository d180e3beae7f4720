package com.veltevio.sdkf.webgame;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;
import com.veltevio.sdkf.util.Logger;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
	/**
	 * The address already has a query, so start's parameters follow with &, which is what
	 * reloaded() and the start test match.
	 */
	private static final String GAME = "http://game.test/index.html?v=1";
	private static final String HEARTBEAT = "javascript:callBySystem(\"heartbeat\",\"\")";

	/**
	 * These are set by each start call and the helpers read them, so every test must call start
	 * first.
	 */
	private ActivityController<GameActivity> controller;
	private GameWebView game;
	private WebView webView;
	private WebViewClient client;

	/**
	 * setup() runs create, start and resume, then the view and its client are taken from the
	 * instance that GameWebView.getInstance() returns; the extra source=test shows up in the
	 * loaded URL.
	 */
	private GameActivity start(String address)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
				.setData(Uri.parse(address)).putExtra("source", "test");
		controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		game = GameWebView.getInstance();
		webView = game.webView;
		client = shadowOf(webView).getWebViewClient();
		return controller.get();
	}

	@After
	public void stopTimers()
	{
		// Without this, the heartbeat of the game started last would keep running after the test
		// ends.
		if (game != null) game.pauseHeartbeat();
	}

	private void bridge(String call)
	{
		client.shouldOverrideUrlLoading(webView, "http://qszc/" + call);
	}

	private String lastScript()
	{
		// The main looper is idled first so scripts posted to it are evaluated before the shadow
		// is read; gives null when nothing was evaluated.
		shadowOf(getMainLooper()).idle();
		return shadowOf(webView).getLastEvaluatedJavascript();
	}

	private String lastLoaded()
	{
		return shadowOf(webView).getLastLoadedUrl();
	}

	private boolean reloaded()
	{
		// True only for a load the game made with its parameters: GAME + "&source=test&brand=..."
		// matches, while a plain GAME or about:blank does not.
		return lastLoaded().startsWith(GAME + "&source=test&");
	}

	private String text(int id)
	{
		return controller.get().getString(id);
	}

	private void pageReady()
	{
		// The page both finishes loading and reports loaded over the bridge, which the heartbeat
		// tests do before they look at ticks.
		client.onPageFinished(webView, GAME);
		bridge("loaded");
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Polls every 50 ms of real time, idling the main looper between polls, and fails after
		// 5000 ms, which is about 100 polls.
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
	}

	/**
	 * A minimal GET request with no headers; mainFrame tells the client whether it is the page
	 * itself or a resource the page loads.
	 */
	private static WebResourceRequest request(final String url, final boolean mainFrame)
	{
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return mainFrame; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}

	private static final WebResourceError HOST_LOOKUP = new WebResourceError() {
		public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
		public CharSequence getDescription() { return "host lookup"; }
	};

	private static byte[] read(WebResourceResponse response) throws Exception
	{
		// Reads the whole body and closes the stream, so the file behind a cached response is not
		// left open.
		try (InputStream in = response.getData()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void startLoadsTheGameWithItsParameters() throws Exception
	{
		start(GAME);
		// The regex fixes the order of the appended parameters; androidId may be empty ([^&]*) and
		// _t is any run of digits.
		assertTrue(lastLoaded(), lastLoaded().matches(
				"http://game\\.test/index\\.html\\?v=1&source=test&brand=[^&]+&model=[^&]+&androidId=[^&]*&app=true&frameRate=30&_t=\\d+"));
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getDomStorageEnabled());
		assertTrue(shadowOf(webView).getJavascriptInterface("AndroidFunction") instanceof GameWebView.JsBridge);
		// getStringId must resolve the name of every field of ResourceIds.StringIds to that
		// field's value.
		for (Field id : ResourceIds.StringIds.class.getFields()) {
			assertEquals(id.getName(), id.getInt(null), game.getStringId(id.getName()));
		}
	}

	@Test
	public void everyBridgeEntryReachesItsHandlerOnTheUiThreadFromTheGameHostOnly() throws Exception
	{
		start(GAME);
		// Each of the six entry points below gets this update call and each shows one toast, hence
		// the count of 6.
		String call = "http://qszc/updateVer";
		GameWebView.JsBridge androidFunction = (GameWebView.JsBridge) shadowOf(webView).getJavascriptInterface("AndroidFunction");
		assertTrue(client.shouldOverrideUrlLoading(webView, call));
		// An https bridge URL that comes as a main-frame request is taken over too.
		assertTrue(client.shouldOverrideUrlLoading(webView, request("https://qszc/updateVer", true)));
		assertNull(client.shouldInterceptRequest(webView, call));
		assertNull(client.shouldInterceptRequest(webView, request(call, false)));
		client.onPageStarted(webView, call, null);
		client.onPageFinished(webView, call);
		assertEquals(6, ShadowToast.shownToastCount());
		// Two more calls come from a worker thread; the toasts are counted only after the main
		// looper is idled, which is where the handler runs.
		Executors.newSingleThreadExecutor().submit(() -> {
			assertNull(client.shouldInterceptRequest(webView, request(call, false)));
			androidFunction.receiveFromWebView(call);
			return null;
		}).get();
		shadowOf(getMainLooper()).idle();
		assertEquals(8, ShadowToast.shownToastCount());

		// Once the WebView shows a page from another host, bridge calls through either path are
		// ignored and the count stays 8, and that host's navigation is left to the WebView.
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://other.test/page"));
		webView.loadUrl("http://other.test/page");
		bridge("updateVer");
		androidFunction.receiveFromWebView(call);
		shadowOf(getMainLooper()).idle();
		assertEquals(8, ShadowToast.shownToastCount());
		// A navigation on the game host is taken over and loaded by the client itself, as given,
		// with no parameters appended.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://game.test/next.html"));
		assertEquals("http://game.test/next.html", lastLoaded());
	}

	@Test
	public void loginIsHandedToThePageOnceLoadedAndEscaped()
	{
		start(GAME);
		// The page has not reported loaded yet, so nothing is evaluated and the login is held
		// until it does.
		game.sendLogin("42", "a\"b%");
		assertNull(lastScript());
		bridge("loaded");
		assertEquals("javascript:callBySystem(\"login\",\"game_uin=42&token=a\\\"b\\u0025\")", lastScript());
		// Once the page has loaded, a later login is evaluated at once.
		game.sendLogin("7", "t");
		assertEquals("javascript:callBySystem(\"login\",\"game_uin=7&token=t\")", lastScript());
	}

	@Test
	public void logoutTellsThePageWhileChangeAccountLogoutAndLogerrDropTheLoginSilently()
	{
		start(GAME);
		bridge("loaded");
		game.sendLogin("42", "t");
		game.logout();
		assertEquals("javascript:callBySystem(\"logout\",\"\")", lastScript());
		// Each of these calls drops the login: after it, neither a fresh loaded call nor logout()
		// evaluates anything, so the marker script is still the last one.
		for (String drop : new String[] { "changeAccount", "logout", "logerr" }) {
			bridge("loaded");
			game.sendLogin("42", "t");
			// Evaluates the login sent just above, so it is not mistaken for a script from the
			// steps that follow.
			lastScript();
			bridge(drop);
			webView.evaluateJavascript("mark", null);
			bridge("loaded");
			game.logout();
			assertEquals(drop, "mark", lastScript());
		}
	}

	@Test
	public void heartbeatIsSentAnsweredAndFollowsTheLifecycle() throws Exception
	{
		start(GAME);
		pageReady();
		// Waits in real time for a tick; a tick that has not been answered yet leaves the count
		// above 0.
		waitFor(() -> HEARTBEAT.equals(lastScript()));
		assertTrue(GameWebView.getHeartbeatCount(game) > 0);
		bridge("heartbeat");
		assertEquals(0, GameWebView.getHeartbeatCount(game));
		// Pausing drops the timer and resuming creates a new one.
		controller.pause();
		assertNull(game.heartbeatTimer);
		controller.resume();
		assertNotNull(game.heartbeatTimer);
	}

	@Test
	public void heartbeatLostOverTenTimesShowsToastAndReloads() throws Exception
	{
		start(GAME);
		pageReady();
		// Eleven lost beats is over the limit of ten, so the next tick gives up on the page.
		game.heartbeatCount = 11;
		// Replaces the start load, so that reloaded() below can only be true for the reload that
		// the lost heartbeat triggers.
		webView.loadUrl("about:blank");
		waitFor(() -> text(ResourceIds.StringIds.connect_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(reloaded());
	}

	@Test
	public void mainFrameErrorBlanksThePageAndReloadsItThreeSecondsLater()
	{
		start(GAME);
		// A failed resource and the old-style error callback both leave the start load in place at
		// this SDK level; below Android 6 the old-style callback fails the load, as a later test
		// shows.
		client.onReceivedError(webView, request(GAME + "/a.png", false), HOST_LOOKUP);
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", GAME);
		assertTrue(reloaded());
		// A failure of the main frame blanks the page with about:blank; once that page finishes,
		// the view is hidden, and three seconds of fake clock later the game is reloaded and shown
		// again.
		client.onReceivedError(webView, request(GAME, true), HOST_LOOKUP);
		assertEquals("about:blank", lastLoaded());
		client.onPageFinished(webView, "about:blank");
		assertEquals(View.INVISIBLE, webView.getVisibility());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(reloaded());
		assertEquals(View.VISIBLE, webView.getVisibility());
	}

	@Test
	public void mainFrameHttpErrorStatusFailsTheLoadAndResumeRetriesIt()
	{
		start(GAME);
		// A main-frame response with status 200 and a 404 for a resource are both ignored; only
		// the main-frame 404 fails the load.
		client.onReceivedHttpError(webView, request(GAME, true), new WebResourceResponse("text/html", "utf-8", 200, "OK", null, null));
		client.onReceivedHttpError(webView, request(GAME + "/a.png", false), new WebResourceResponse("image/png", "utf-8", 404, "Not Found", null, null));
		assertTrue(reloaded());
		client.onReceivedHttpError(webView, request(GAME, true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
		assertEquals("about:blank", lastLoaded());
		// A failed load is retried when the activity pauses and resumes.
		controller.pause().resume();
		assertTrue(reloaded());
	}

	@Test
	public void pageNotFinishedInTwoMinutesFails()
	{
		start(GAME);
		// At 119 seconds the start load is still current; one more second reaches the two-minute
		// limit and the page is blanked.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(119));
		assertTrue(reloaded());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("about:blank", lastLoaded());
	}

	@Test
	public void belowAndroid6AnErrorTitleOrErrorFailsTheLoad()
	{
		start(GAME);
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is set to 22 to take the paths for Android versions below 6, and it is restored
		// in finally because the static field outlives this test.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
		try {
			shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Game");
			assertTrue(reloaded());
			// A normal title leaves the load alone, while a title such as 404 Not Found fails it.
			shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "404 Not Found");
			assertEquals("about:blank", lastLoaded());
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
			// After the three-second reload, the old-style error callback for the game address
			// fails the load again at this SDK level.
			client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "connect", GAME);
			assertEquals("about:blank", lastLoaded());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void newVersionShowsToastAndReloads()
	{
		start(GAME);
		// A plain load comes first, so reloaded() can only be true for the reload that updateVer
		// triggers.
		webView.loadUrl(GAME);
		bridge("updateVer");
		assertEquals(text(ResourceIds.StringIds.new_version), ShadowToast.getTextOfLatestToast());
		assertTrue(reloaded());
	}

	@Test
	public void openWebviewStartsAViewIntentForAnAbsoluteUrlOnly()
	{
		GameActivity activity = start(GAME);
		bridge("openWebview?url=" + Uri.encode("https://example.org/page"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("https://example.org/page"), started.getData());
		bridge("openWebview");
		bridge("openWebview?url=page.html");
		// getNextStartedActivity removes the intent it returns, so null here shows that neither a
		// missing url nor a relative one started anything.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void badCertificateIsRefusedWhicheverButtonIsTapped()
	{
		start(GAME);
		final StringBuilder answers = new StringBuilder();
		// Records which answer the client gives to the certificate error.
		SslErrorHandler handler = new SslErrorHandler() {
			public void proceed() { answers.append("proceed "); }
			public void cancel() { answers.append("cancel"); }
		};
		SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("CN=game", "CN=ca", new Date(), new Date()), GAME);
		// The dialog appears once per button, and both buttons lead to cancel, so proceed is never
		// recorded.
		for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
			client.onReceivedSslError(webView, handler, error);
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(text(ResourceIds.StringIds.notification_error_ssl_cert_invalid), shadowOf(dialog).getMessage());
			dialog.getButton(button).performClick();
			shadowOf(getMainLooper()).idle();
		}
		assertEquals("cancelcancel", answers.toString());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(ResourceIds.StringIds.continue1), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals(text(ResourceIds.StringIds.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
	}

	@Test
	public void gameHostFilesAreCachedAndServedAgainWithoutTheServer() throws Exception
	{
		final byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		// Port 0 lets the system pick a free loopback port; a path containing missing gets a 404
		// with no body (-1), and any other path gets the PNG bytes.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			boolean found = !exchange.getRequestURI().getPath().contains("missing");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
			if (found) exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		int port = server.getAddress().getPort();
		String host = "http://127.0.0.1:" + port;
		GameActivity activity = start(host + "/index.html");
		try {
			// The image is fetched and served, the 404 gives null, and neither other.html nor the
			// same port reached as localhost gets a response.
			assertArrayEquals(png, read(client.shouldInterceptRequest(webView, request(host + "/img/a.png", false))));
			assertNull(client.shouldInterceptRequest(webView, request(host + "/img/missing.png", false)));
			assertNull(client.shouldInterceptRequest(webView, host + "/other.html"));
			assertNull(client.shouldInterceptRequest(webView, "http://localhost:" + port + "/img/b.png"));
		} finally {
			server.stop(0);
		}
		// With the server stopped the image still comes back, from the stored file and typed
		// image/png, and the caches folder holds exactly that one file.
		WebResourceResponse again = client.shouldInterceptRequest(webView, host + "/img/a.png");
		assertEquals("image/png", again.getMimeType());
		assertArrayEquals(png, read(again));
		assertEquals(1, new File(activity.getCacheDir(), "caches").list().length);
	}

	@Test
	public void finishedPageIsShownAndReported()
	{
		// Makes Logger.TAG loggable, which turns the debug switch on so that the GameLog line is
		// written.
		ShadowLog.setLoggable(Logger.TAG, Log.DEBUG);
		start(GAME);
		// The view is hidden first, so the VISIBLE check shows that a finished page is shown.
		webView.setVisibility(View.INVISIBLE);
		client.onPageFinished(webView, GAME);
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertTrue(ShadowLog.getLogsForTag(Logger.TAG).stream().anyMatch(item -> item.msg.equals("[GameLog]游戏html加载成功")));
	}

	@Test
	public void closeBlanksRemovesAndDestroysTheWebView()
	{
		start(GAME);
		// Destroy is expected to blank the view with empty data, take it out of its parent,
		// destroy it and drop the heartbeat timer.
		controller.pause().stop().destroy();
		assertEquals("", shadowOf(webView).getLastLoadDataWithBaseURL().data);
		assertNull(webView.getParent());
		assertTrue(shadowOf(webView).wasDestroyCalled());
		assertNull(game.heartbeatTimer);
		// Runs two minutes of fake clock after destroy, past the load time limit, so that anything
		// still posted then runs here and fails the test if it throws.
		shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2));
	}

	@Test
	public void gameLogLinesFollowTheDebugSwitch()
	{
		start(GAME);
		// With Logger.TAG not loggable, no GameLog line is written.
		assertFalse(ShadowLog.getLogsForTag(Logger.TAG).stream().anyMatch(item -> item.msg.startsWith("[GameLog]")));
		// Stops the first game's timer, because the start below replaces game and stopTimers
		// reaches only the new one.
		game.pauseHeartbeat();
		ShadowLog.setLoggable(Logger.TAG, Log.DEBUG);
		start(GAME);
		assertTrue(ShadowLog.getLogsForTag(Logger.TAG).stream().anyMatch(item -> item.msg.startsWith("[GameLog]")));
	}

	@Test
	public void bridgeCallWithoutPathShowsArgsInvalid()
	{
		start(GAME);
		// qszc:x has no path, so no call can be read from it, and this is reported with the
		// args_invalid toast.
		game.parseBridgeUrl("qszc:x");
		assertEquals(text(ResourceIds.StringIds.args_invalid), ShadowToast.getTextOfLatestToast());
	}
}
