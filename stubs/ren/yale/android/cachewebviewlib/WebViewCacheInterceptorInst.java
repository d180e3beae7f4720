/*
 * Stand-in for the resource-cache library ren.yale.android.cachewebviewlib, which no registry here serves:
 * written from GameWebView's calls alone. The app's one interceptor.
 */
package ren.yale.android.cachewebviewlib;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public class WebViewCacheInterceptorInst
{
	private static final WebViewCacheInterceptorInst INSTANCE = new WebViewCacheInterceptorInst();

	private WebViewCacheInterceptor interceptor = null;

	public static WebViewCacheInterceptorInst getInstance()
	{
		return INSTANCE;
	}

	public void init(WebViewCacheInterceptor.Builder builder)
	{
		interceptor = new WebViewCacheInterceptor(builder);
	}

	public void loadUrl(WebView webView, String url)
	{
		webView.loadUrl(url);
	}

	public WebResourceResponse interceptRequest(WebResourceRequest request)
	{
		return interceptor.interceptRequest(request);
	}

	public WebResourceResponse interceptRequest(String url)
	{
		return interceptor.interceptRequest(url);
	}
}
