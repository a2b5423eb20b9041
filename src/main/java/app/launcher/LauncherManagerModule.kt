/*
 * Exposes launcher-alias controls to JavaScript as an Expo module named LauncherManagerModule,
 * with each function forwarding to LauncherAlias using the React context. When that context is
 * absent, the query functions answer false and the alias switches answer with a failure map
 * instead of throwing.
 */
package app.launcher

import app.alias.LauncherAlias

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class LauncherManagerModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("LauncherManagerModule")

        // A synchronous call; the Elvis fallback makes it report false rather than null when no
        // React context is available.
        this.Function<Any>("isCalculatorAliasLauncher") {
            this@LauncherManagerModule.appContext.reactContext?.let {
                LauncherAlias.isCalculatorAliasActive(it)
            } ?: false
        }

        // Without a React context the let block is skipped, so the mode is left unchanged and no
        // error reaches the caller.
        this.AsyncFunction<Unit, Boolean>("setEnabledCalculatorMode") {
            isEnabled: Boolean ->
                this@LauncherManagerModule.appContext.reactContext?.let {
                    LauncherAlias.setCalculatorModeEnabled(it, isEnabled)
                }
        }

        this.AsyncFunction("isEnabledCalculatorMode") {
            this@LauncherManagerModule.appContext.reactContext?.let {
                LauncherAlias.isCalculatorModeEnabled(it)
            } ?: false
        }

        this.AsyncFunction("switchAliasToCalculator") {
            val ctx = this@LauncherManagerModule.appContext.reactContext ?: return@AsyncFunction mapOf(
                "success" to false,
                "error" to "Get context fail"
            )

            try {
                LauncherAlias.switchToCalculatorAlias(ctx)
                mapOf("success" to true)
            } catch (e: Exception) {
                mapOf(
                    "success" to false,
                    "error" to e.message
                )
            }
        }

        this.AsyncFunction("switchAliasToNormal") {
            val ctx = this@LauncherManagerModule.appContext.reactContext ?: return@AsyncFunction mapOf(
                "success" to false,
                "error" to "Get context fail"
            )

            try {
                LauncherAlias.switchToNormalAlias(ctx)
                mapOf("success" to true)
            } catch (e: Exception) {
                mapOf(
                    "success" to false,
                    "error" to e.message
                )
            }
        }
    }
}
