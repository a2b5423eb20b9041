/*
 * Decides whether an APK download URL carries a newer version than the running app.
 * isUpdateAvailable pulls an "x.y.z" string from the URL's last path segment with
 * getVersionFromApkUrl. isNewerVersion then compares it part by part with the current version, and
 * parseVersionNumber turns each part into an int. Bad input gives 0 or an empty string rather than
 * an exception, and an empty string makes the check return false. The class has no state and is
 * used through INSTANCE.
 */
package app.prefs;

import kotlin.text.MatchGroup;
import kotlin.text.MatchGroupCollection;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

import android.util.Log;

import java.util.List;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

public final class VersionUtils {
    public static final VersionUtils INSTANCE = new VersionUtils();
    private static final String TAG = "VersionUtils";

    private VersionUtils() {
    }

    private final boolean isNewerVersion(String current, String remote) {
        // The parts are compared in turn, so "2.10.0" is newer than "2.9.0"; a missing part counts
        // as 0.
        List<String> remoteParts = StringsKt.split(remote, new String[]{"."}, false, 0);
        List<String> currentParts = StringsKt.split(current, new String[]{"."}, false, 0);
        // Example: current "1.4" against remote "1.4.1" compares 1=1, 4=4, then 1>0 and returns
        // true.
        for (int i = 0; i < Math.max(remoteParts.size(), currentParts.size()); i++) {
            int r = i < remoteParts.size() ? parseVersionNumber(remoteParts.get(i)) : 0;
            int c = i < currentParts.size() ? parseVersionNumber(currentParts.get(i)) : 0;
            if (r != c) {
                return r > c;
            }
        }
        // Equal versions, including ones that differ only by trailing zeros such as "1.0" and
        // "1.0.0", do not count as newer.
        return false;
    }

    /**
     * Default-argument entry point: bit 8 of mask means z2 was omitted, so it becomes true. The
     * other arguments pass through as given, and obj is ignored.
     */
    public static boolean isUpdateAvailable$default(VersionUtils versionUtils, String apkUrl, String currentVersion, boolean z, boolean z2, int mask, Object obj) {
        if ((mask & 8) != 0) {
            z2 = true;
        }
        return versionUtils.isUpdateAvailable(apkUrl, currentVersion, z, z2);
    }

    public final boolean isUpdateAvailable(String apkUrl, String currentVersion, boolean z, boolean z2) {
        Intrinsics.checkNotNullParameter(currentVersion, "currentVersion");
        // Returns false when z2 is false, when z is true, or when apkUrl is null or StringsKt.isBlank(apkUrl)
        // holds.
        if (!z2 || z || apkUrl == null || StringsKt.isBlank(apkUrl)) {
            return false;
        }
        String versionFromApkUrl = getVersionFromApkUrl(apkUrl);
        // An empty result means the file name did not match the expected pattern, so no update is
        // reported.
        return versionFromApkUrl.length() > 0 && isNewerVersion(currentVersion, versionFromApkUrl);
    }

    /**
     * Never throws for bad input. "3" gives 3, "3.1" gives 3, and "3-beta" gives 0.
     */
    public final int parseVersionNumber(String version) {
        Intrinsics.checkNotNullParameter(version, "version");
        try {
            Integer parsed;
            if (StringsKt.contains(version, ".", false)) {
                // Only the part before the first dot is taken into account.
                String major = CollectionsKt.firstOrNull(StringsKt.split(version, new String[]{"."}, false, 0));
                parsed = major != null ? StringsKt.toIntOrNull(major) : null;
            } else {
                parsed = StringsKt.toIntOrNull(version);
            }
            // Unparseable or empty text maps to 0, so a part such as "abc" compares equal to a
            // missing part.
            return parsed != null ? parsed : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public final String getVersionFromApkUrl(String apkUrl) {
        Intrinsics.checkNotNullParameter(apkUrl, "apkUrl");
        try {
            String version;
            // Keeps only the text after the last "/", or the whole string when there is no slash.
            String file = CollectionsKt.lastOrNull(StringsKt.split(apkUrl, new String[]{"/"}, false, 0));
            if (file == null) {
                return "";
            }
            // Takes "x.y.z" from a file name ending in "_x.y.z.apk" or "_vx.y.z.apk".
            MatchResult regexMatch = new Regex("_(?:v)?(\\d+\\.\\d+\\.\\d+)\\.apk$", RegexOption.IGNORE_CASE).find(file, 0);
            if (regexMatch == null) {
                return "";
            }
            MatchGroupCollection groups = regexMatch.getGroups();
            if (groups != null) {
                MatchGroup matchGroup = groups.get(1);
                if (matchGroup != null) {
                    version = matchGroup.getValue();
                } else {
                    version = null;
                }
            } else {
                version = null;
            }
            if (version == null) {
                return "";
            }
            return version;
        } catch (Exception e) {
            // The error is logged and swallowed, so callers only ever see an empty string.
            Log.e(TAG, "getVersionFromApkUrl error: " + e.getMessage(), e);
            return "";
        }
    }
}
