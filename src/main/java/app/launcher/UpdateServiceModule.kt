/*
 * Registers an Expo module named UpdateService that defines no functions or events.
 */
package app.launcher

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class UpdateServiceModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("UpdateService")
    }
}
