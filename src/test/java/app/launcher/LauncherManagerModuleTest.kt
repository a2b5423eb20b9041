/*
 * Calls LauncherManagerModule through its definition, as the JS side does. It reads the alias
 * states straight from the package manager to confirm what the module reports. A module loaded
 * with a null context shows each function's fallback answer.
 */
package app.launcher

import android.content.ComponentName
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LauncherManagerModuleTest {
    private val context = RuntimeEnvironment.getApplication()
    private val module = ExpoHost.definition(context, "LauncherManagerModule").second

    /**
     * Reads the setting of app.launcher plus the alias name directly, without going through the
     * module.
     */
    private fun state(alias: String) =
        context.packageManager.getComponentEnabledSetting(ComponentName(context, "app.launcher.$alias"))

    @Test
    fun switchesBetweenTheCalculatorAndTheNormalAlias() {
        // Before any switch, the calculator alias is not active. Each switch returns a success map
        // and leaves exactly one alias enabled.
        assertEquals(false, module.call("isCalculatorAliasLauncher"))
        assertEquals(mapOf("success" to true), module.call("switchAliasToCalculator"))
        assertEquals(true, module.call("isCalculatorAliasLauncher"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("CalculatorAlias"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("NormalAlias"))

        assertEquals(mapOf("success" to true), module.call("switchAliasToNormal"))
        assertEquals(false, module.call("isCalculatorAliasLauncher"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("CalculatorAlias"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("NormalAlias"))
    }

    @Test
    fun keepsCalculatorMode() {
        // The stored mode starts as false and then reads back what was set.
        assertEquals(false, module.call("isEnabledCalculatorMode"))
        module.call("setEnabledCalculatorMode", true)
        assertEquals(true, module.call("isEnabledCalculatorMode"))
    }

    @Test
    fun withoutAReactContextEachFunctionAnswersAsTheModuleSays() {
        // Without a context, the queries answer false and the switches return a failure map with
        // an error message. setEnabledCalculatorMode does nothing, so the context-backed module
        // still reads false afterwards.
        val lost = ExpoHost.definition(null, "LauncherManagerModule").second
        val fail = mapOf("success" to false, "error" to "Get context fail")
        assertEquals(false, lost.call("isCalculatorAliasLauncher"))
        assertEquals(false, lost.call("isEnabledCalculatorMode"))
        assertEquals(fail, lost.call("switchAliasToCalculator"))
        assertEquals(fail, lost.call("switchAliasToNormal"))
        lost.call("setEnabledCalculatorMode", true)
        assertEquals(false, module.call("isEnabledCalculatorMode"))
    }
}
