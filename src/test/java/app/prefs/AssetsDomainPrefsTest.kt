/*
 * Checks that the primary color defaults to #966F20, and that a color set through one
 * AssetsDomainPrefs instance is read back by a fresh one, so it is stored, not cached.
 */
package app.prefs

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AssetsDomainPrefsTest {
    @Test
    fun aValuePutIsReadBackByANewInstance() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("#966F20", AssetsDomainPrefs(context).primaryColor)
        AssetsDomainPrefs(context).setPrimaryColor("#123456")
        assertEquals("#123456", AssetsDomainPrefs(context).primaryColor)
    }
}
