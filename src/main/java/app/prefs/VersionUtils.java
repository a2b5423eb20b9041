package app.prefs;

import Oa.j_2;
import Oa.l_2;
import Oa.o_2;
import Oa.r_2;

import android.util.Log;

import h9.q_2;

import u9.k_2;

public final class VersionUtils {
    public static final VersionUtils INSTANCE = new VersionUtils();
    private static final String TAG = "VersionUtils";

    private VersionUtils() {
    }

    private final boolean isNewerVersion(String current, String remote) {
        // Only the part before the first dot is compared, so "2.10.0" is not newer than "2.9.0" (2
        // vs 2).
        return parseVersionNumber(remote) > parseVersionNumber(current);
    }

    /**
     * Bit 8 of the mask means z2 was omitted and defaults to true; obj is ignored.
     */
    public static boolean isUpdateAvailable$default(VersionUtils versionUtils, String str, String str2, boolean z, boolean z2, int i, Object obj) {
        if ((i & 8) != 0) {
            z2 = true;
        }
        return versionUtils.isUpdateAvailable(str, str2, z, z2);
    }

    public final boolean isUpdateAvailable(String str, String currentVersion, boolean z, boolean z2) {
        k_2.f(currentVersion, "currentVersion");
        // Returns false when z2 is false, when z is true, or when str is null or r_2.i0(str)
        // holds.
        if (!z2 || z || str == null || r_2.i0(str)) {
            return false;
        }
        String versionFromApkUrl = getVersionFromApkUrl(str);
        // An empty result means no version was found in the name, which counts as no update.
        return versionFromApkUrl.length() > 0 && isNewerVersion(currentVersion, versionFromApkUrl);
    }

    public final int parseVersionNumber(String version) {
        k_2.f(version, "version");
        try {
            Integer parsed;
            if (r_2.T(version, ".", false, 2, null)) {
                // Only the part before the first dot is taken into account.
                String major = (String) q_2.i0(r_2.J0(version, new String[]{"."}, false, 0, 6, null));
                parsed = major != null ? r_2.p(major) : null;
            } else {
                parsed = r_2.p(version);
            }
            return parsed != null ? parsed : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public final String getVersionFromApkUrl(String apkUrl) {
        k_2.f(apkUrl, "apkUrl");
        try {
            String version;
            String file = (String) q_2.t0(r_2.J0(apkUrl, new String[]{"/"}, false, 0, 6, null));
            if (file == null) {
                return "";
            }
            // Takes "x.y.z" from a file name ending in "_x.y.z.apk" or "_vx.y.z.apk".
            l_2 regexMatch = o_2.b(new o_2("_(?:v)?(\\d+\\.\\d+\\.\\d+)\\.apk$", Oa.q_2.IGNORE_CASE), file, 0, 2, null);
            if (regexMatch == null) {
                return "";
            }
            Oa.k_2 groups = regexMatch.c();
            if (groups != null) {
                j_2 matchGroup = groups.get(1);
                if (matchGroup != null) {
                    version = matchGroup.a();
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
            Log.e(TAG, "getVersionFromApkUrl error: " + e.getMessage(), e);
            return "";
        }
    }
}
