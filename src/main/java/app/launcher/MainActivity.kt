package app.launcher

import android.app.Activity
import android.os.Bundle
import app.alias.LauncherAlias
import app.crash.UncaughtCrashHandler
import calculator.SplashScreen

/**
 * The app's start: installs the crash handler, shows the splash until the host lowers its flag,
 * and puts the calculator lock in front when calculator mode is on.
 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The previous default handler is passed in so that UncaughtCrashHandler can still call it
        // after its own work.
        Thread.setDefaultUncaughtExceptionHandler(
            UncaughtCrashHandler(applicationContext, Thread.getDefaultUncaughtExceptionHandler())
        )
        // A non-null callback is what makes the lock appear; the no-op body adds nothing beyond
        // that.
        val onUnlocked = if (LauncherAlias.isCalculatorModeEnabled(this)) ({ }) else null
        SplashScreen.show(this, true, onUnlocked)
    }
}
