package provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Content provider contract. Defines the URIs of the provider.
 */
public final class ContentContract {

    /**
     * Schedules
     */
    public static final class Schedules implements BaseColumns {

        /**
         * The schedule document as JSON text.
         */
        public static final String JSON = "json";

        /**
         * Reading CONTENT_URI_BASE initializes ContentContract first, so the base is set here even
         * though it is declared below.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(CONTENT_URI_BASE, "schedules");
    }

    public static final Uri CONTENT_URI_BASE;

    static {
        // Every provider URI is built on this authority.
        CONTENT_URI_BASE = Uri.parse("content://com.keenvision.content");
    }
}
