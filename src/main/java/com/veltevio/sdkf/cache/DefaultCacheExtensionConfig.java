/*
 * Adds the page's common static file types to a cache extension set, so that requests ending in
 * one of these extensions can be cached.
 */
package com.veltevio.sdkf.cache;

import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig;

/** The static files a page usually loads, cached by extension. */
public class DefaultCacheExtensionConfig extends CacheExtensionConfig
{
	public DefaultCacheExtensionConfig()
	{
		String[] extensions = { "html", "htm", "js", "jsz", "css", "png", "jpg", "jpeg", "gif", "webp", "bmp", "svg",
				"ttf", "otf", "woff", "woff2", "eot", "ogg", "mp4", "txt", "xml" };
		for (String extension : extensions) {
			addExtension(extension);
		}
	}
}
