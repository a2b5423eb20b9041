/*
 * Checks that exactly these three modules load, in this order, with these names.
 */
package app.launcher

import org.junit.Assert.assertEquals
import org.junit.Test

class ExpoModulesTest {
    @Test
    fun theConfiguredModulesLoadWithTheirNames() {
        assertEquals(
            listOf("LauncherManagerModule", "NetworkUtil", "UpdateService"),
            ExpoHost.load(null).map { it.second.name }
        )
    }
}
