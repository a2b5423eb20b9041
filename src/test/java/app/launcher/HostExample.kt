/*
 * Prints each loaded module's name, then calls two LauncherManagerModule functions and
 * NetworkUtil's getNetworkStatus through their definitions, with no assertions.
 */
package app.launcher

import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's host example: loads the modules and calls them as the JS side would. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        for ((_, definition) in ExpoHost.load(RuntimeEnvironment.getApplication())) {
            println("module ${definition.name}")
        }
        // Each definition call loads every module again, so these objects are separate from the
        // ones printed above.
        val launcher = ExpoHost.definition(RuntimeEnvironment.getApplication(), "LauncherManagerModule").second
        println("isEnabledCalculatorMode -> ${launcher.call("isEnabledCalculatorMode")}")
        println("isCalculatorAliasLauncher -> ${launcher.call("isCalculatorAliasLauncher")}")
        val network = ExpoHost.definition(RuntimeEnvironment.getApplication(), "NetworkUtil").second
        println("getNetworkStatus -> ${network.call("getNetworkStatus")}")
    }
}
