/*
 * Stand-in for the resource-cache library ren.yale.android.cachewebviewlib, which no registry here serves:
 * written from GameWebView's calls alone.
 */
package ren.yale.android.cachewebviewlib;

/**
 * The library also has NORMAL; this stub has only FORCE.
 */
public enum CacheType
{
	/** A stored file is served without asking the server again. */
	FORCE
}
