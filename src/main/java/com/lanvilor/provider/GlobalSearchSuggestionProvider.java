/*
 * Keeps recent search queries as suggestions under an authority taken from a string resource.
 */
package com.lanvilor.provider;

import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;

import com.lanvilor.app.R;

public class GlobalSearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    public final static int MODE = DATABASE_MODE_QUERIES;

    @Override
    public boolean onCreate() {
        // setupSuggestions must run before super.onCreate, which rejects a provider whose
        // authority and mode are not configured.
        final String authority = getContext().getApplicationContext().getString(R.string.search_suggestions_authority);
        setupSuggestions(authority, MODE);
        return super.onCreate();
    }

    public static String getAuthority(Context context) {
        return context.getString(R.string.search_suggestions_authority);
    }
}
