/*
 * Pins down how VersionUtils reads a version from an APK URL's file name, with or without a
 * leading v, and compares it with the current version.
 */
package app.prefs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VersionUtilsTest {
    private val utils = VersionUtils.INSTANCE

    @Test
    fun comparesTheApkNameWithTheCurrentVersion() {
        assertTrue(utils.isUpdateAvailable("https://cdn.test/app_v3.0.1.apk", "2.9.0", false, true))
        // A current version with fewer parts, "2", still compares: 3.0.1 counts as newer.
        assertTrue(utils.isUpdateAvailable("https://cdn.test/app_3.0.1.apk", "2", false, true))
        // Parts compare as numbers, so 10 beats 9, although "2.10.0" would sort before "2.9.0" as
        // text.
        assertTrue(utils.isUpdateAvailable("https://cdn.test/app_2.10.0.apk", "2.9.0", false, true))
        assertFalse(utils.isUpdateAvailable("https://cdn.test/app_v2.0.0.apk", "2.5.0", false, true))
        assertFalse(utils.isUpdateAvailable("https://cdn.test/app_1.9.9.apk", "2.0.0", false, true))
    }

    @Test
    fun answersFalseBeforeReadingTheName() {
        val newer = "https://cdn.test/app_v9.0.0.apk"
        // When the fourth argument is false or the third is true, the answer is false even for a
        // newer APK. A null or blank URL also gives false.
        assertFalse(utils.isUpdateAvailable(newer, "1.0.0", false, false))
        assertFalse(utils.isUpdateAvailable(newer, "1.0.0", true, true))
        assertFalse(utils.isUpdateAvailable(null, "1.0.0", false, true))
        assertFalse(utils.isUpdateAvailable("  ", "1.0.0", false, true))
    }

    @Test
    fun aUrlWithoutAVersionGivesNone() {
        // A file name with no version yields the empty string, which gives no update.
        assertEquals("", utils.getVersionFromApkUrl("https://cdn.test/app.apk"))
        assertFalse(utils.isUpdateAvailable("https://cdn.test/app.apk", "1.0.0", false, true))
    }
}
