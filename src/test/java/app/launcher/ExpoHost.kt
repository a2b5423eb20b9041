/*
 * Loads the modules named in the android.modules array of expo-module.config.json, read from the
 * working directory. Each class is created through its no-argument constructor and given an
 * AppContext for the passed context, which may be null. Every call builds fresh instances and
 * pairs each module with its definition, in config order.
 */
package app.launcher

import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import org.json.JSONObject

/** Plays the JS side's host: loads the modules that expo-module.config.json names. */
object ExpoHost {
    fun load(context: Context?): List<Pair<Module, ModuleDefinitionData>> {
        val names = JSONObject(File("expo-module.config.json").readText())
            .getJSONObject("android").getJSONArray("modules")
        return List(names.length()) {
            val module = Class.forName(names.getString(it)).getDeclaredConstructor().newInstance() as Module
            module.appContext = AppContext(context)
            module to module.definition()
        }
    }

    /**
     * Throws NoSuchElementException when no loaded module has the name.
     */
    fun definition(context: Context?, name: String) = load(context).first { it.second.name == name }
}
