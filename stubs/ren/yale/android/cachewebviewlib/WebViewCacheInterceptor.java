/*
 * Stand-in for the resource-cache library ren.yale.android.cachewebviewlib, which no registry here serves:
 * written from GameWebView's calls alone. Stores a cacheable GET's body under the cache path, keyed by its URL,
 * and serves it from there afterwards (FORCE). No size limit is kept.
 */
package ren.yale.android.cachewebviewlib;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig;

public class WebViewCacheInterceptor
{
	private final File cachePath;
	private final int connectTimeoutMs;
	private final int readTimeoutMs;
	private final CacheExtensionConfig extensionConfig;

	WebViewCacheInterceptor(Builder builder)
	{
		cachePath = builder.cachePath;
		connectTimeoutMs = (int) (builder.connectTimeoutSecond * 1000);
		readTimeoutMs = (int) (builder.readTimeoutSecond * 1000);
		extensionConfig = builder.extensionConfig;
	}

	WebResourceResponse interceptRequest(WebResourceRequest request)
	{
		if (!"GET".equalsIgnoreCase(request.getMethod())) return null;
		return interceptRequest(request.getUrl().toString());
	}

	/** The cached file for a cacheable http(s) URL, fetched first when not stored; null lets the WebView load it. */
	WebResourceResponse interceptRequest(String url)
	{
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme()) || path == null) return null;
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot < 0 || !extensionConfig.canCache(name.substring(dot + 1))) return null;

		try {
			File file = new File(cachePath, sha1(url));
			if (!file.exists() && !fetch(url, file)) return null;
			return new WebResourceResponse(URLConnection.guessContentTypeFromName(name), null, new FileInputStream(file));
		} catch (IOException e) {
			return null;
		}
	}

	private boolean fetch(String url, File file) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
			cachePath.mkdirs();
			File part = File.createTempFile("part", null, cachePath);
			try (InputStream in = connection.getInputStream()) {
				Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
				Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				part.delete();
			}
			return true;
		} finally {
			connection.disconnect();
		}
	}

	private static String sha1(String text)
	{
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%040x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static class Builder
	{
		private File cachePath;
		private long connectTimeoutSecond = 20;
		private long readTimeoutSecond = 20;
		private CacheExtensionConfig extensionConfig = new CacheExtensionConfig();

		public Builder(Context context)
		{
			cachePath = new File(context.getCacheDir(), "caches");
		}

		public Builder setCachePath(File cachePath)
		{
			this.cachePath = cachePath;
			return this;
		}

		/** No size limit is kept. */
		public Builder setCacheSize(long cacheSize)
		{
			return this;
		}

		public Builder setConnectTimeoutSecond(long connectTimeoutSecond)
		{
			this.connectTimeoutSecond = connectTimeoutSecond;
			return this;
		}

		public Builder setReadTimeoutSecond(long readTimeoutSecond)
		{
			this.readTimeoutSecond = readTimeoutSecond;
			return this;
		}

		/** HttpURLConnection has no write timeout; a GET sends no body. */
		public Builder setWriteTimeoutSecond(long writeTimeoutSecond)
		{
			return this;
		}

		/** FORCE is the only type: a stored file is always served. */
		public Builder setCacheType(CacheType cacheType)
		{
			return this;
		}

		/** No files are served from the app's assets. */
		public Builder setAssetsDir(String assetsDir)
		{
			return this;
		}

		public Builder setCacheExtensionConfig(CacheExtensionConfig extensionConfig)
		{
			this.extensionConfig = extensionConfig;
			return this;
		}

		/**
		 * Ignored here; the library's flag turns on its debug logs.
		 */
		public Builder setDebug(boolean debug)
		{
			return this;
		}
	}
}
