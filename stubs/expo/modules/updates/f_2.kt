// Stand-in for the updates runtime's entry point (outside code that no registry serves):
// b(context) creates the controller and starts it, a() returns it.
package expo.modules.updates

import android.content.Context

object f_2 {
    private var b: c_2? = null
    private var c: Context? = null

    fun b(context: Context) {
        val app = context.applicationContext
        c = app
        b = c_2(app).also { it.start() }
    }

    fun a(): c_2 = b ?: throw IllegalStateException("The updates controller is not initialized")
}
