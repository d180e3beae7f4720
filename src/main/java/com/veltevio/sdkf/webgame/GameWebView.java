/*
 * Hosts an HTML game inside an Android WebView and bridges it to native code. The constructor sets
 * up a disk-cache interceptor, installs the WebView clients and a JavaScript interface, and starts
 * a heartbeat timer; loadGameUrl then builds a URL with device parameters and loads it through the
 * interceptor under a timeout. The page talks back either by requesting URLs on the qszc host or
 * by calling AndroidFunction, and both routes end in handleBridgeUri, which switches on the path.
 * Native code calls into the page through callGameScript, which evaluates callBySystem. The flags
 * pageFinished, loadFailed and loaded are shared by the load, error, timeout and heartbeat paths,
 * and loadGame resets them.
 */
package com.veltevio.sdkf.webgame;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.veltevio.sdkf.annotation.WebInterceptMarker;
import com.veltevio.sdkf.app.AppVersions;
import com.veltevio.sdkf.cache.DefaultCacheExtensionConfig;
import com.veltevio.sdkf.util.DebugSwitch;
import com.veltevio.sdkf.util.Logger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import ren.yale.android.cachewebviewlib.CacheType;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptor;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;
import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig;

public class GameWebView {
	
	/**
	 * Holds the most recently constructed object; JsBridge and onPageFinished reach the object
	 * through getInstance(), so a second construction redirects them.
	 */
	public static GameWebView instance = null;
	public Activity activity = null;
	public WebView webView = null;
	/**
	 * Bridge URLs are processed only while the current page has this authority, and requests to it
	 * are routed through the cache interceptor.
	 */
	public String gameAuthority = "";
	public String gameUrl = "";
	public String source = "";
	public boolean debug = false;
	public Handler handler = new Handler();
	/**
	 * True once the page has reported /loaded; sendLogin sends at once only when this is set,
	 * otherwise onGameLoaded sends later.
	 */
	public boolean loaded = false;
	/**
	 * Pending login query kept for delivery after /loaded; null means no login is held.
	 */
	public StringBuilder loginParams = null;
	public WebViewCacheInterceptorInst cacheInterceptor = null;

	public boolean pageFinished = false;
	public boolean loadFailed = false;
	
	/**
	 * Only ever set to true, by the first JsBridge call; once set, shouldInterceptRequest stops
	 * dispatching bridge URLs, while the navigation callbacks still do.
	 */
	public boolean skipCache = false;
	
	public Timer heartbeatTimer = null;
	/**
	 * Heartbeats sent without a reply; reset to 0 by a /heartbeat message, by startHeartbeat and
	 * by loadGame.
	 */
	public int heartbeatCount = 0;
	/**
	 * Two minutes before timeoutTask reports 800408 for a load that neither finished nor failed.
	 */
	public int loadTimeoutMs = 120000;
	
	public void initGame(String url, String src, String authority)
	{
		// Setting this before loadGameUrl means its fallback, which derives the authority from the
		// game URL, is skipped.
		gameAuthority = Uri.parse(authority).getAuthority();
		loadGameUrl(url, src);
	}
	
	public void init()
	{
		// Clients and the JS interface are installed before any load, so the first page is already
		// intercepted.
		configureWebView();
		startHeartbeat();
		
		// Remote debugging of page content is enabled only in debug mode and only where API 19
		// provides it.
		if (debug && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
	}
	
	/**
	 * Waits 3 seconds and then reloads only if loadFailed is still set, so a retry made in the
	 * meantime prevents a second reload.
	 */
	public void scheduleReload(int errorCode)
	{
		Logger.log("[GameLog]加载游戏html失败" + errorCode, debug);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				retryLoadIfFailed();
			}
		}, 3000);
	}
	
	public void parseBridgeUrl(String url)
	{
		handleBridgeUri(Uri.parse(url));
	}
	
	public void handleBridgeUri(Uri uri)
	{
		String func = uri.getPath();
		
		if (func == null)
		{
			showToastRes(getStringId("args_invalid"));
			return;
		}

		// Unknown paths fall through without any action.
		if (func.compareTo("/heartbeat") == 0) {
			onHeartbeat();
		} else if (func.compareTo("/loaded") == 0) {
			// Set before onGameLoaded, so a queued login is sent and later sendLogin calls go
			// straight to the page.
			loaded = true;
			onGameLoaded();
		} else if (func.compareTo("/logined") == 0) {
			onGameLogined();
		} else if (func.compareTo("/logouted") == 0) {
			onGameLogouted();
		} else if (func.compareTo("/logout") == 0 || func.compareTo("/logerr") == 0) {
			onGameExit();
		} else if (func.compareTo("/updateVer") == 0) {
			onNewVersion();
		} else if (func.compareTo("/pay") == 0) {
			onPayRequest(uri);
		} else if (func.compareTo("/uploadPlayerInfo") == 0) {
			onUploadPlayerInfo(uri);
		} else if (func.compareTo("/changeAccount") == 0) {
			onChangeAccount();
		} else if (func.compareTo("/accountCenter") == 0) {
			onAccountCenter();
		} else if (func.compareTo("/openWebview") == 0) {
			openExternalUrl(uri);
		} else if (func.compareTo("/exit") == 0) {
			exitGame();
		}
	}

	/**
	 * Exposed to page scripts as AndroidFunction; its method runs on a WebView background thread,
	 * and handleBridgeUrl posts the actual handling to the UI thread.
	 */
	public class JsBridge {
		public JsBridge() {}

		@JavascriptInterface
		@SuppressLint("JavascriptInterface")
		public void receiveFromWebView(String data) {
			// Marks that the page uses the JS interface, after which shouldInterceptRequest no
			// longer dispatches bridge URLs.
			setSkipCache(getInstance(), true);
			// The data must be a full qszc URL; anything else makes handleBridgeUrl return false
			// and is ignored.
			dispatchBridgeUrl(getInstance(), data);
		}
	}
	
	public void openExternalUrl(Uri uri)
	{
		// Only a non-empty absolute URL is handed to the system with ACTION_VIEW; a missing
		// parameter or a relative URL does nothing.
		String url = uri.getQueryParameter("url");
		Logger.log("openWebview url = " + url, true);
		if (url == null) return;
		Uri openUri = Uri.parse(url);
		if (!url.isEmpty() && openUri.isAbsolute()) {
			Intent intent = new Intent(Intent.ACTION_VIEW, openUri);
			activity.startActivity(intent);
		}
	}
	
	private void loadGame()
	{
		// Every load starts from clean state, so flags left by an earlier failed or finished load
		// cannot suppress the callbacks for this one.
		pageFinished = false;
		loadFailed = false;
		loaded = false;
		heartbeatCount = 0;
		loginParams = null;
		
		// Replaces any pending timeout, so only one timer tracks the current load.
		handler.removeCallbacks(timeoutTask);
		handler.postDelayed(timeoutTask, loadTimeoutMs);
		
		// Undoes the INVISIBLE set by showLoadError.
		webView.setVisibility(View.VISIBLE);
		// Each call builds a new URL with a fresh _t timestamp and loads it through the cache
		// interceptor.
		cacheInterceptor.loadUrl(webView, buildGameUrl());
	}
	
	public Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			// Reports a timeout only when neither onPageFinished nor an error callback has settled
			// the load.
			if (!pageFinished && !loadFailed)
			{
				pageFinished = false;
				showLoadError(800408);
			}
			
			handler.removeCallbacks(this);
		}
	};
	
	private void showLoadError(int errorCode)
	{
		// Once a load is settled, later errors such as title-based ones are ignored, so at most
		// one reload is scheduled per load.
		if (pageFinished) return;
		if (loadFailed) return;
		
		loadFailed = true;
		// A blank page replaces the error page, and the view stays hidden until loadGame shows it
		// again.
		webView.loadUrl("about:blank");
		webView.setVisibility(View.INVISIBLE);
		scheduleReload(errorCode);
	}
	
	private void onHeartbeat()
	{
		Logger.log("[GameLog]收到游戏心跳", debug);
		heartbeatCount = 0;
	}
	
	private boolean handleBridgeUrl(final String url)
	{
		// Any URL on the qszc host counts as a bridge message and returns true even when it is not
		// processed, so callers never navigate to it.
		if (url.startsWith("http://qszc/") || url.startsWith("https://qszc/")) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Runs on the UI thread because WebView methods must be called there; the page
					// must be on gameAuthority, so pages from other hosts cannot trigger actions.
					if (webView != null && isGameHost(webView.getUrl())) parseBridgeUrl(url);
				}
			});
			return true;
		}

		return false;
	}
	
	private boolean isGameHost(String url) {
		Uri uri = Uri.parse(url);
		// The authority must match exactly, so a different port or subdomain counts as a foreign
		// host.
		return gameAuthority.equals(uri.getAuthority());
	}
	
	private void configureWebView()
	{
		WebSettings settings = webView.getSettings();
		
		settings.setJavaScriptEnabled(true);                                         
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(false);  
        settings.setSupportZoom(false);
        
        // Page scripts call receiveFromWebView under this name.
        webView.addJavascriptInterface(new JsBridge(), "AndroidFunction");
        
        
        webView.setWebViewClient(new WebViewClient() {

			// Shared by both shouldOverrideUrlLoading overloads. Bridge URLs are consumed,
			// game-host navigations are reloaded through the cache interceptor (returning true
			// cancels the WebView's own load), and everything else gets default handling.
			private boolean handleUrl(WebView view, String url)
			{
				if (dispatchBridgeUrl(GameWebView.this, url)) {
					return true;
				}

				if (isGameHostUrl(GameWebView.this, url)) {
					getCacheInterceptor(GameWebView.this).loadUrl(webView, url);
					return true;
				}

				return false;
			}


        	@Override
			public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
				//https验证失败提示用户
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				// Both buttons call cancel, so a certificate error always aborts the request and
				// the dialog only informs the user.
				builder.setMessage(getStringId("notification_error_ssl_cert_invalid"));
				builder.setPositiveButton(getStringId("continue1"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						handler.cancel();
					}
				});
				builder.setNegativeButton(getStringId("cancel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						handler.cancel();
					}
				});

				builder.show();
			}

        	@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {

				Logger.log("shouldOverrideUrlLoading, url = " + url, debug);
				if (handleUrl(view, url)) {
					return true;
				}

			   	return super.shouldOverrideUrlLoading(view, url);
    		}

			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			@WebInterceptMarker
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				String url = request.getUrl().toString();

				// A bridge request is dispatched and then returns null, which leaves the WebView
				// to handle the request itself.
				if (!isSkipCache(GameWebView.this) && dispatchBridgeUrl(GameWebView.this, url)) {
					return null;
				}

				// Requests to the game host are answered by the interceptor, which may serve them
				// from its disk cache.
				if (GameWebView.isGameHostUrl(GameWebView.this, url)) {
					return getCacheInterceptor(GameWebView.this).interceptRequest(request);
				}

				return super.shouldInterceptRequest(view, request);
			}

			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

				String url = request.getUrl().toString();
				if (handleUrl(view, url)) {
					return true;
				}

				return super.shouldOverrideUrlLoading(view, request);
			}


			// Pre-Lollipop form with the same routing as the request-based overload above.
			@WebInterceptMarker
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

				if (!isSkipCache(GameWebView.this) && dispatchBridgeUrl(GameWebView.this, url)) {
					return null;
				}

				if (GameWebView.isGameHostUrl(GameWebView.this, url))
				{
					Logger.log("shouldInterceptRequest, url = " + url, debug);
					return getCacheInterceptor(GameWebView.this).interceptRequest(url);
				}

				return super.shouldInterceptRequest(view, url);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Logger.log("onPageStarted, url = " + url, debug);
				
				// Bridge URLs never count as page loads.
				if (dispatchBridgeUrl(GameWebView.this, url)) return;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (dispatchBridgeUrl(GameWebView.this, url)) return;
				
				// Only the first onPageFinished of a load is reported; repeated calls return here
				// until loadGame resets the flag.
				if (isPageFinished(GameWebView.this)) return;

			    // After an error, the finish of the blank page is ignored and the view stays
			    // hidden.
			    if (!isLoadFailed(GameWebView.this))
			    {
			    	setPageFinished(GameWebView.this, true);
			    	webView.setVisibility(View.VISIBLE);
			    	Logger.log("onPageFinished, url = " + url, debug);

			    	/** 游戏页面加载成功 */
					getInstance().onGameHtmlLoaded();
			    }
			}
			
			@Override  
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);  
				
				// api 23以上方法中已处理
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;

				Logger.log("onReceivedError (android version below 6.0), code = " + errorCode + ", desc = " + description, debug);
				showLoadError(errorCode);
	        }
			
	        @TargetApi(Build.VERSION_CODES.M)
			@Override  
	        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {  
	            super.onReceivedError(view, request, error);
	            
	            // Subresource failures are ignored; only a failing main document triggers a
	            // reload.
	            if (request.isForMainFrame())
	            {
		            Logger.log("onReceivedError (android version above 6.0), code = " + error.getErrorCode() + ", desc = " + error.getDescription(), debug);
		            showLoadError(error.getErrorCode());
	            }
	        }

	        @TargetApi(Build.VERSION_CODES.M)
			@Override  
	        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
	            super.onReceivedHttpError(view, request, errorResponse);
	            int statusCode = errorResponse.getStatusCode();
	            // Status 0 and 200 pass; any other main-frame status, for example 404, becomes
	            // showLoadError(404).
	            if (request.isForMainFrame() && statusCode != 0 && 200 != statusCode) {
	                Logger.log("deal http error(android version above 6.0), statusCode = " + statusCode, debug);
	                showLoadError(statusCode);
	            }
	        }
			
        });


		webView.setWebChromeClient(new WebChromeClient(){
		    @Override
		    public void onReceivedTitle(WebView view, String title) {
		        super.onReceivedTitle(view, title);

		        // 老版本的http状态码处理
		        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		        {
			        if (title.contains("403") || title.contains("404") ||
			        	title.contains("500") || title.contains("Error") ||
			        	title.contains("Forbidden") || title.contains("找不到网页") ||
			        	title.contains("网页无法打开")) {
			            Logger.log("deal http error(android version below 6.0), title = " + title, debug);
			            showLoadError(0);
			        }
		        }
		    }
		});
	}
	
	public void sendLogin(String uin, String token)
	{
		// Rebuilt on every call, so the latest credentials win. For example, uin 7 and token abc
		// give game_uin=7&token=abc, with no URL encoding.
		loginParams = new StringBuilder();
		
		loginParams.append("game_uin").append("=").append(uin);
		loginParams.append("&token").append("=").append(token);
		
		// Before /loaded the string waits in loginParams, and onGameLoaded sends it.
		if (loaded)
		{
			callGameScript("login", loginParams.toString());
		}
	}
	
	public void logout()
	{
		logoutAndNotify(true);
	}
	
	public void logoutAndNotify(boolean notify)
	{
		// Acts only when the page is loaded and a login is held; otherwise nothing changes and no
		// notice is sent.
		if (loaded) {
			
			if (loginParams != null)
			{
				loginParams = null;
				// Clearing loaded means a later sendLogin is queued until the page reports /loaded
				// again.
				loaded = false;
				if (notify)
					notifyGame("logout");
			}
		}
	}
	
	public void destroy()
	{
		if (webView != null)
		{
			// Empties the page and history before the view is detached from its parent and
			// destroyed.
			webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
			webView.clearHistory();
			((ViewGroup) webView.getParent()).removeView(webView);
			webView.destroy();
			webView = null;
		}
		
		// Drops the timeout and any pending reloads posted on handler, so none of them runs after
		// destroy.
		handler.removeCallbacksAndMessages(null);
		stopHeartbeat();
	}
	
	public void onResume()
	{
		webView.onResume();
		// Retries a load that failed while paused, then restarts the heartbeat with a zero count.
		retryLoadIfFailed();
		startHeartbeat();
	}
	
	public void callGameScript(String function, String params)
	{
		// Both arguments are escaped before they go inside double quotes; for example, params a"b
		// becomes callBySystem("login","a\"b").
		String js = String.format("javascript:callBySystem(\"%s\",\"%s\")", escapeJsString(function), escapeJsString(params));
		evaluateJs(js);
	}

	private static String escapeJsString(String value)
	{
		// String.valueOf turns null into the text null instead of failing.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\') {
				sb.append("\\\\");
			} else if (c == '"') {
				sb.append("\\\"");
			} else if (c == '\'') {
				sb.append("\\'");
			} else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '%' || c == '<' || c == '>') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public void retryGame()
	{
		onReloadRequired();
		loadGame();
	}

	public void notifyGame(String notice)
	{
		callGameScript(notice, "");
	}
	
	public void pauseHeartbeat()
	{
		stopHeartbeat();
	}
	
	private void startHeartbeat()
	{
		// Cancels any previous timer, so onResume never leaves two timers running.
		stopHeartbeat();
		
		heartbeatCount = 0;
		heartbeatTimer = new Timer();
		// The first tick comes after 1 s and then one every 3 s; each tick moves to the UI thread,
		// where the flags and the WebView are used.
		heartbeatTimer.schedule(new TimerTask() {
			@Override
			public void run() {

				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// No heartbeats are sent while loading, after a failure, or before
						// /loaded.
						if (loadFailed || !pageFinished || !loaded) return;

						// The count rises from 1 to 11 over eleven ticks without a reply; the
						// twelfth tick, at about 34 s, sees 11 > 10 and reloads.
						if (heartbeatCount > 10) {
							Logger.log("[GameLog]游戏心跳丢失，退出游戏", debug);
							showToastRes(getStringId("connect_failed"));
							// retryGame does not restart the timer; only onResume starts it again.
							stopHeartbeat();
							retryGame();
						} else {
							heartbeatCount += 1;
							sendHeartbeat();
						}
					}
				});
			}
		}, 1000, 3*1000);
	}
	
	private void sendHeartbeat()
	{
		notifyGame("heartbeat");
	}
	
	private void stopHeartbeat()
	{
		// Calling this with no timer does nothing.
		if (heartbeatTimer == null) return;
		heartbeatTimer.cancel();
		heartbeatTimer = null;
	}
	
	public void retryLoadIfFailed()
	{
		// Reloads only after showLoadError; a load that is in progress or finished is left alone.
		if (!loadFailed) return;
		retryGame();
	}
	
	public void showToast(CharSequence text)
	{
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}
	
	public void showToastRes(int resId)
	{
		Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void evaluateJs(final String js) {
        // Posted to the WebView, so the script runs on the UI thread whichever thread calls this.
        webView.post(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript exists only from API 19 on
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    // On older versions, loadUrl with a javascript: URL runs the script.
                    webView.loadUrl(js);
                    return;
                }
                // The script's result is discarded.
                webView.evaluateJavascript(js, new ValueCallback<String>() {
                	
					@Override
					public void onReceiveValue(String value) {
					}
                });
            }
        });
    }
	
	public int getResourceId(String type, String name)
	{
		String packageName = activity.getPackageName();
	    Resources resources = activity.getResources();
	    // Looks up the resource by name at runtime; returns 0 when no resource has that name.
	    return resources.getIdentifier(name, type, packageName);
	}
	
	public int getStringId(String name)
	{
		return getResourceId("string", name);
	}
	
	public void onFirstLoadRequest()
	{
		Logger.log("[GameLog]第一次请求加载游戏html", debug);
	}
	
	public void onGameHtmlLoaded()
	{
		Logger.log("[GameLog]游戏html加载成功", debug);
	}
	
	public void onGameLoaded()
	{
		Logger.log("[GameLog]游戏加载成功，请求登录", debug);
		
		if (loginParams != null)
		{
			// Sends a login queued by sendLogin before the page was ready.
			callGameScript("login", loginParams.toString());
		}
	}
	
	public void onGameLogined()
	{
		Logger.log("[GameLog]游戏登录成功", debug);
	}
	
	public void onGameLogouted()
	{
		Logger.log("[GameLog]游戏退出成功", debug);
	}
	
	public void onChangeAccount()
	{
		Logger.log("[GameLog]游戏请求切换账号", debug);
		// Clears the login without notifying the page, because the request came from the page.
		logoutAndNotify(false);
	}
	
	public  void onUploadPlayerInfo(Uri param)
	{
		Logger.log("[GameLog]游戏请求上传信息", debug);
	}
	
	public void onPayRequest(Uri param)
	{
		Logger.log("[GameLog]游戏请求支付", debug);
	}
	
	public void onAccountCenter()
	{
		Logger.log("[GameLog]显示用户中心", debug);
	}
	
	public void onNewVersion()
	{
		Logger.log("[GameLog]检测到新版本", debug);
		showToastRes(getStringId("new_version"));
        // A new version reloads the whole page under a fresh timestamped URL.
        retryGame();
	}
	
	public void onReloadRequired()
	{
		Logger.log("[GameLog]重新再加载游戏html,需要退出sdk", debug);
	}
	
	public void onGameExit()
	{
		Logger.log("[GameLog]游戏退出，请求SDK退出", debug);
		
		// Clears the login state without notifying the page.
		loginParams = null;
		loaded = false;
	}
	
	public void exitGame()
	{
		Logger.log("退出游戏");
		
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Logger.log("执行退出游戏");
				
				// Ends the whole process, not only this view.
				System.exit(0);
			}
		});
	}

	public GameWebView(Activity activity, WebView webView)
	{	
		// Registered as the shared instance before any callback can call getInstance.
		instance = this;
		debug = DebugSwitch.isEnabled();
		this.activity = activity;
		this.webView = webView;
		
		//init cacheInterceptor  sdk
		cacheInterceptor = WebViewCacheInterceptorInst.getInstance();
		WebViewCacheInterceptor.Builder builder = new WebViewCacheInterceptor.Builder(this.activity);
         // Starts from DefaultCacheExtensionConfig and changes which file extensions the
         // interceptor caches.
         CacheExtensionConfig config = new DefaultCacheExtensionConfig();
         config.addExtension("json");
         config.addExtension("atlas");
         config.addExtension("mp3");
         config.addExtension("wav");
         config.addExtension("ico");
         config.addExtension("pkm");
         config.removeExtension("jsz");
         config.removeExtension("html");
         config.removeExtension("htm");
		// The cache lives in a caches folder under the app cache directory, with 30 s limits for
		// connecting, reading and writing.
		builder.setCachePath(new File(this.activity.getCacheDir(), "caches"))
                .setCacheSize(Integer.MIN_VALUE)
                .setConnectTimeoutSecond(30)
                .setReadTimeoutSecond(30)
                .setWriteTimeoutSecond(30)
                .setCacheType(CacheType.FORCE)
                .setAssetsDir("")
                .setCacheExtensionConfig(config)
                .setDebug(debug);
		cacheInterceptor.init(builder);
        
		// Runs after the interceptor is initialised, because the WebViewClient installed here uses
		// it.
		init();
	}
	
	public static GameWebView getInstance()
	{
		return instance;
	}
	
	public String buildGameUrl()
	{
		String brand = Build.BRAND;
		String model = Build.MODEL;
		// brand and model are URL-encoded because they may contain spaces; the ANDROID_ID value is
		// appended as it is.
		String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		try {
			brand = URLEncoder.encode(brand, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		
		try {
			model = URLEncoder.encode(model, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		
		String url = gameUrl;
		
		// A '?' at index 0 counts as absent. A URL that already has a query gets &source=..., any
		// other gets ?source=....
		if (url.indexOf("?") > 0)
			url += "&";
		else
			url += "?";
		
		url += "source=" + source;
		url += "&brand=" + brand;
		url += "&model=" + model;
		url += "&androidId=" + androidId;
		url += "&app=true";
		
		// App version codes below 2015 also get frameRate=30.
		if (AppVersions.getVersionCode(activity) < 2015)
		{
			url += "&frameRate=30";
		}
		
		// The timestamp makes every load URL distinct.
		url += "&_t=" + System.currentTimeMillis();
		return url;
	}
	
	public void loadGameUrl(String url, String source)
	{
		gameUrl = url;
		
		this.source = source;
		// Derives the authority from url only while the field still holds its initial empty
		// literal, so a value set by initGame is kept.
		if (gameAuthority == "") {
			Uri uri = Uri.parse(url);
			gameAuthority = uri.getAuthority();
		}
		
		onFirstLoadRequest();
		loadGame();
	}


	/**
	 * These static accessors let the anonymous WebViewClient and JsBridge reach private state
	 * through an explicit instance.
	 */
	public static boolean isSkipCache(GameWebView gameWebView) {
		return gameWebView.skipCache;
	}


	public static boolean setSkipCache(GameWebView gameWebView, boolean skipCache) {
		gameWebView.skipCache = skipCache;
		return skipCache;
	}

	public static boolean isLoadFailed(GameWebView gameWebView) {
		return gameWebView.loadFailed;
	}

	public static boolean dispatchBridgeUrl(GameWebView gameWebView, String url) {
		return gameWebView.handleBridgeUrl(url);
	}

	public static WebViewCacheInterceptorInst getCacheInterceptor(GameWebView gameWebView) {
		return gameWebView.cacheInterceptor;
	}

	public static boolean isPageFinished(GameWebView gameWebView) {
		return gameWebView.pageFinished;
	}
	public static boolean isGameHostUrl(GameWebView gameWebView, String url) {
		return gameWebView.isGameHost(url);
	}

	public static int getHeartbeatCount(GameWebView gameWebView) {
		return gameWebView.heartbeatCount;
	}

	public static int incrementHeartbeatCount(GameWebView gameWebView) {
		// Post-increment: returns the count from before the increment.
		return gameWebView.heartbeatCount++;
	}

	public static boolean setPageFinished(GameWebView gameWebView, boolean pageFinished) {
		gameWebView.pageFinished = pageFinished;
		return pageFinished;
	}
	public static Handler getHandler(GameWebView gameWebView) {
		return gameWebView.handler;
	}
	public static void triggerHeartbeat(GameWebView gameWebView) {
		gameWebView.sendHeartbeat();
	}
	public static void cancelHeartbeat(GameWebView gameWebView) {
		gameWebView.stopHeartbeat();
	}
	public static void triggerLoadError(GameWebView gameWebView, int errorCode) {
		gameWebView.showLoadError(errorCode);
	}
}
