// Stand-in for the Google Places SDK: com.google.android.libraries.places.api.Places. No Places
// server here; initialising only records the key, which the autocomplete screen requires.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {

    private static String apiKey;

    public static void initialize(Context context, String key) {
        apiKey = key;
    }

    public static boolean isInitialized() {
        return apiKey != null;
    }
}
