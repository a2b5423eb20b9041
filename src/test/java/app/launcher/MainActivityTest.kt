/*
 * Starts MainActivity under Robolectric and tracks the splash and lock layers, found by their view
 * tags, while the main looper's clock is advanced. Before each test, FlagHolder's private field b
 * is set to true by reflection. After each test, the default uncaught exception handler is put
 * back, because the activity replaces it.
 */
package app.launcher

import android.os.Looper
import android.view.View
import android.widget.Button
import app.alias.LauncherAlias
import app.crash.UncaughtCrashHandler
import calculator.SplashScreen
import flags.FlagHolder
import android.os.SystemClock
import android.view.MotionEvent
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Captured when the test instance is created, before any activity installs its crash handler.
     */
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()

    @Before
    fun raiseTheFlag() {
        FlagHolder::class.java.getDeclaredField("b").apply { isAccessible = true }.setBoolean(FlagHolder, true)
    }

    @After
    fun restoreTheHandler() = Thread.setDefaultUncaughtExceptionHandler(previousHandler)

    /**
     * Runs the main-looper tasks due within the given time by advancing the fake clock, so delayed
     * work such as removing the splash takes place.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun theSplashStaysWhileTheFlagIsUpAndTheCrashHandlerIsInstalled() {
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is UncaughtCrashHandler)
        // After a second with b still true, the splash remains. The lock layer is absent because
        // calculator mode is off. After FlagHolder.hide, the splash goes within a second.
        idle(1000)
        assertNotNull(decor.findViewWithTag<View>("SPLASH_SCREEN_LAYER"))
        assertNull(decor.findViewWithTag<View>("LOCK_SCREEN_LAYER"))
        FlagHolder.hide()
        idle(1000)
        assertNull(decor.findViewWithTag<View>("SPLASH_SCREEN_LAYER"))
    }

    @Test
    fun theSplashGoesWhenTheFlagIsDownBeforeARestartOrTheGateIsOff() {
        // Once the flag has been lowered after a first start, a second activity shows no splash.
        // Calling show again with false as the second argument also shows none, even after b is
        // set again.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        FlagHolder.hide()
        idle(1000)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(1000)
        assertNull(activity.window.decorView.findViewWithTag<View>("SPLASH_SCREEN_LAYER"))
        raiseTheFlag()
        SplashScreen.show(activity, false)
        idle(1000)
        assertNull(activity.window.decorView.findViewWithTag<View>("SPLASH_SCREEN_LAYER"))
    }

    @Test
    fun holdingEqualsOnTheLockLayerEndsTheLock() {
        // With calculator mode stored, the activity passes an unlock callback and the lock layer
        // appears.
        LauncherAlias.setCalculatorModeEnabled(RuntimeEnvironment.getApplication(), true)
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        idle(100)
        assertTrue(SplashScreen.locked)
        val lock = decor.findViewWithTag<View>("LOCK_SCREEN_LAYER")
        val equals = lock.findViewsWithText("=")
        val down = SystemClock.uptimeMillis()
        // Only ACTION_DOWN is sent, so the equals button stays held. Three seconds of holding
        // clears SplashScreen.locked, and the layer is gone a second later.
        equals.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        idle(3000)
        assertFalse(SplashScreen.locked)
        idle(1000)
        assertNull(decor.findViewWithTag<View>("LOCK_SCREEN_LAYER"))
    }

    /**
     * Returns the first Button whose text is exactly the given text, and fails when none is found.
     */
    private fun View.findViewsWithText(text: String): Button {
        val found = ArrayList<View>()
        findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.filterIsInstance<Button>().first { it.text == text }
    }
}
