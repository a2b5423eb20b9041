/*
 * Stores string values by key in one private SharedPreferences file shared by every instance, and
 * keeps a primary color under "PrimaryColor" that reads back as "#966F20" when unset. Writes use
 * apply(), so they are queued in the background instead of finishing before putString returns.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

public final class AssetsDomainPrefs {
    private final SharedPreferences prefs;

    public AssetsDomainPrefs(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Every instance shares the "assets_domain_manager" file.
        SharedPreferences sharedPreferences = context.getSharedPreferences("assets_domain_manager", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        this.prefs = sharedPreferences;
    }

    public final String getString(String key, String defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this.prefs.getString(key, defaultValue);
    }

    public final void putString(String key, String value) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.prefs.edit().putString(key, value).apply();
    }

    public final void setPrimaryColor(String color) {
        putString("PrimaryColor", color);
    }

    public final String getPrimaryColor() {
        String string = getString("PrimaryColor", "#966F20");
        // The platform getter is typed as nullable, so the default is applied again to give
        // callers a non-null String.
        return string == null ? "#966F20" : string;
    }
}
