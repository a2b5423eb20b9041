// Stand-in for the app constants service of the Expo runtime (outside code that no registry
// serves): "manifest" is the app config JSON from the assets file app.config, when the app ships
// one.
package constants

import android.content.Context
import java.io.IOException

class AppConstants(private val context: Context) {
    val constants: Map<String, Any?>
        get() {
            val manifest = try {
                context.assets.open("app.config").bufferedReader().use { it.readText() }
            } catch (e: IOException) {
                null
            }
            return if (manifest == null) emptyMap() else mapOf("manifest" to manifest)
        }
}
