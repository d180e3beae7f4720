/*
 * Stand-in for the resource-cache library ren.yale.android.cachewebviewlib, which no registry here serves:
 * written from GameWebView's calls alone.
 */
package ren.yale.android.cachewebviewlib.config;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** The file extensions whose requests are cached. */
public class CacheExtensionConfig
{
	/**
	 * Starts empty here; the library's config has default extensions built in.
	 */
	private final Set<String> extensions = new HashSet<>();

	public void addExtension(String extension)
	{
		extensions.add(extension.toLowerCase(Locale.ROOT));
	}

	public void removeExtension(String extension)
	{
		extensions.remove(extension.toLowerCase(Locale.ROOT));
	}

	public boolean canCache(String extension)
	{
		return extensions.contains(extension.toLowerCase(Locale.ROOT));
	}
}
