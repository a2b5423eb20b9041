/*
 * Starts CrashHandlerActivity with crash type, time, exception text, JS and native stacks and a
 * React Native version as extras. It then reads the first TextView inside the content frame's
 * first child and checks that each text extra appears in it.
 */
package expo.modules.nextapp.crash

import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashHandlerActivityTest {
    @Test
    fun showsTheExtrasItIsStartedWith() {
        val intent = Intent(RuntimeEnvironment.getApplication(), CrashHandlerActivity::class.java)
            .putExtra("crash_type", "JS_ERROR")
            .putExtra("crash_time", 0L)
            .putExtra("crash_info", "java.lang.RuntimeException: boom")
            .putExtra("js_stack", "at app(index.bundle:1)")
            .putExtra("native_stack", "at java.lang.Thread.run")
            .putExtra("rn_version", "0.79.2")
        val activity = Robolectric.buildActivity(CrashHandlerActivity::class.java, intent).setup().get()
        // The layout is taken as a ViewGroup whose first child is the TextView. Any other
        // structure fails the cast.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val text = (content.getChildAt(0) as TextView).text.toString()
        // crash_time, 0L, is not checked, since no formatting of it is asserted.
        for (extra in listOf("JS_ERROR", "boom", "at app(index.bundle:1)", "at java.lang.Thread.run", "0.79.2")) {
            assertTrue(extra, text.contains(extra))
        }
    }
}
