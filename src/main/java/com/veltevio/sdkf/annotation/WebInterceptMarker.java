package com.veltevio.sdkf.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks the WebViewClient methods that intercept the page's requests. */
@Target(ElementType.METHOD)
public @interface WebInterceptMarker
{
}
