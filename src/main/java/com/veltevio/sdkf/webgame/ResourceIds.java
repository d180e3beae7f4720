/*
 * Fixed integer ids for string resources named like the fields; GameWebView does not use these
 * constants but resolves the names at runtime with getIdentifier.
 */
package com.veltevio.sdkf.webgame;

public final class ResourceIds {
    public static final class StringIds {
        public static final int app_name = 2131427367;
        public static final int args_invalid = 2131427368;
        public static final int cancel = 2131427369;
        public static final int connect_failed = 2131427370;
        public static final int continue1 = 2131427371;
        public static final int new_version = 2131427372;
        public static final int notification_error_ssl_cert_invalid = 2131427373;
        public static final int ok = 2131427374;
    }
}
