/*
 * Chooses calculator mode from a system property, then runs MainActivity under Robolectric with
 * native graphics and captures the window twice. The first capture comes after half a second of
 * main-looper time, while the splash flag is still set. The second comes one second after
 * FlagHolder.hide() clears it. Each capture draws the decor view into a bitmap, saves it as a PNG
 * under target, and prints whether the splash and lock layers, found by view tag, are present.
 */
package app.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import app.alias.LauncherAlias
import flags.FlagHolder
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The README's start: runs MainActivity in its host and writes what the screen shows. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // System.getProperty gives null when the property is unset, and String?.toBoolean() turns
        // null into false, so calculator mode is on only for a case-insensitive "true".
        val calculatorMode = System.getProperty("calculatorMode").toBoolean()
        // The alias mode is set before the activity is built, so it is already in place when
        // MainActivity is created.
        LauncherAlias.setCalculatorModeEnabled(RuntimeEnvironment.getApplication(), calculatorMode)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // idleFor moves Robolectric's clock forward and runs every main-looper task that falls due
        // in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val decor = activity.window.decorView
        report(decor, "splash")
        FlagHolder.hide()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        report(decor, "ready")
    }

    private fun report(decor: View, name: String) {
        // createBitmap throws for a zero width or height, so this relies on setup() having laid
        // out the window.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/start-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("$name: splash layer ${shown(decor, "SPLASH_SCREEN_LAYER")}, " +
            "calculator lock layer ${shown(decor, "LOCK_SCREEN_LAYER")} (target/start-$name.png)")
    }

    /**
     * findViewWithTag searches the decor view and all its descendants, matching the tag by equals.
     */
    private fun shown(decor: View, tag: String) = if (decor.findViewWithTag<View>(tag) != null) "shown" else "gone"
}
