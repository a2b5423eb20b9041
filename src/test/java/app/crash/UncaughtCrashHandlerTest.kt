/*
 * Drives UncaughtCrashHandler with synthetic exceptions and inspects what it produces: the intent
 * that opens CrashHandlerActivity, the log file under filesDir/crashes, the killed process and the
 * call to the wrapped handler. Frames are split between a JavaScript stack and a native stack. The
 * crash type depends on the message and the frame classes.
 */
package app.crash

import android.content.Intent
import android.os.Process
import expo.modules.nextapp.crash.CrashHandlerActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class UncaughtCrashHandlerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val handled = mutableListOf<Throwable>()
    /**
     * This previous handler only records each throwable, so the tests can count that every crash
     * is passed on.
     */
    private val handler = UncaughtCrashHandler(app) { _, e -> handled += e }

    private fun crash(message: String?, vararg frames: Pair<String, String>): Intent {
        val error = RuntimeException(message)
        error.stackTrace = frames.map { (cls, file) -> StackTraceElement(cls, "run", file, 1) }.toTypedArray()
        handler.uncaughtException(Thread.currentThread(), error)
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun writesTheLogStartsTheCrashScreenEndsTheProcessAndCallsThePreviousHandler() {
        // The index.bundle frame goes to js_stack and the java.lang.Thread frame to native_stack,
        // each as a tab-indented at line. With no React Native version known, rn_version is
        // absent.
        val intent = crash("boom", "java.lang.Thread" to "Thread.java", "app.Main" to "index.bundle")
        assertEquals(CrashHandlerActivity::class.java.name, intent.component!!.className)
        assertEquals("NATIVE_ERROR", intent.getStringExtra("crash_type"))
        assertEquals("\tat app.Main.run(index.bundle:1)", intent.getStringExtra("js_stack"))
        assertEquals("\tat java.lang.Thread.run(Thread.java:1)", intent.getStringExtra("native_stack"))
        assertTrue(intent.getStringExtra("crash_info")!!.startsWith("java.lang.RuntimeException: boom"))
        assertTrue(intent.getLongExtra("crash_time", 0) > 0)
        assertNull(intent.getStringExtra("rn_version"))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertEquals(1, handled.size)

        // The crash writes one log file named rn_crash_ plus text and .txt. It holds labeled
        // sections matching the crash screen, plus the message.
        val log = File(app.filesDir, "crashes").listFiles()!!.single()
        assertTrue(log.name.matches(Regex("rn_crash_.*\\.txt")))
        val text = log.readText()
        for (section in listOf("類型: NATIVE_ERROR", "錯誤: boom", "JavaScript 堆疊:\n\tat app.Main", "原生堆疊:\n\tat java.lang.Thread", "完整堆疊:")) {
            assertTrue(section, text.contains(section))
        }
    }

    @Test
    fun classifiesInOrderAndExtractsTheStacks() {
        // The checks run in a fixed order. A React bridge frame outranks an expo.modules frame.
        // Frames from expo.modules or host.exp give EXPO_ERROR with or without a message. The
        // message JS failed with a main.js frame gives JS_ERROR.
        assertEquals("BRIDGE_ERROR", crash("JS", "com.facebook.react.Bridge" to "B.java", "expo.modules.M" to "M.kt").getStringExtra("crash_type"))
        assertEquals("EXPO_ERROR", crash("JS", "expo.modules.M" to "M.kt").getStringExtra("crash_type"))
        assertEquals("EXPO_ERROR", crash(null, "host.exp.H" to "H.kt").getStringExtra("crash_type"))
        assertEquals("JS_ERROR", crash("JS failed", "app.Main" to "main.js").getStringExtra("crash_type"))
        // A Kotlin frame of app.Main fits neither stack, so js_stack is absent and native_stack is
        // empty rather than null.
        val plain = crash(null, "app.Main" to "Main.kt")
        assertEquals("NATIVE_ERROR", plain.getStringExtra("crash_type"))
        assertNull(plain.getStringExtra("js_stack"))
        assertEquals("", plain.getStringExtra("native_stack"))
        // All five crashes reached the previous handler.
        assertEquals(5, handled.size)
    }
}
