/*
 * Covers an activity's window with up to two full-screen black layers added to the decor view: a
 * splash that holds an inflated "splash_screen" layout, and a lock layer that holds a
 * CalculatorView. The splash either fades at once or is held while a coroutine on the main thread
 * reads a flag every 16 ms, fading it once the flag reads false. The lock layer appears only when
 * a finish callback is given, and a long press handed to the view's setOnEqualsLongPress fades it
 * and runs that callback. All state lives in this singleton, so each field holds one layer, loop
 * or callback.
 */
package calculator

import flags.FlagHolder
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object SplashScreen {

    /**
     * Kept so the fade and removal steps can find the attached layer; it is set inside a posted
     * block, so it stays null until the decor view runs that block.
     */
    private var splashView: View? = null
    private var lockView: View? = null
    /**
     * Created lazily by startPolling and dropped by stopScope, so a splash shown after a cancel
     * gets a fresh scope.
     */
    private var job: Job? = null
    private var scope: CoroutineScope? = null
    /**
     * Stored only when show receives a callback, and run by finishLock when the lock is dismissed.
     */
    private var onDone: (() -> Unit)? = null

    /**
     * Becomes true synchronously in showLockLayer, before the layer is attached, and false as soon
     * as the lock starts fading.
     */
    var locked = false
        private set

    fun show(
        activity: Activity,
        useFlagGate: Boolean = true,
        onFinished: (() -> Unit)? = null
    ) {
        // Both layers are built in decorView.post blocks, which run in order, so the splash is
        // attached first; the lock's higher elevation, 2 versus 1, draws it on top.
        showSplash(activity, useFlagGate)
        if (onFinished != null) {
            onDone = onFinished
            showLockLayer(activity)
        }
    }

    private fun showLockLayer(activity: Activity) {
        locked = true

        // The block runs later on the main thread, so lockView is still null right after show
        // returns.
        activity.window.decorView.post {
            val root = activity.window.decorView as ViewGroup

            lockView = CalculatorView(activity)
                .apply {
                    elevation = 2f
                    tag = "LOCK_SCREEN_LAYER"
                    setBackgroundColor(Color.BLACK)

                    // On API 30 and above, the window stops fitting system windows, and a listener
                    // pads the layer by the larger of each system-bar and cutout safe inset. For
                    // example, a 63 px status bar under an 80 px cutout gives top padding 80.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
                        ViewCompat.setOnApplyWindowInsetsListener(
                            this@apply
                        ) { v, insets ->
                            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()).let {
                                val cutout = insets.displayCutout
                                maxOf(
                                    it.left,
                                    cutout?.safeInsetLeft ?: 0
                                ) to maxOf(
                                    it.top,
                                    cutout?.safeInsetTop ?: 0
                                ) to maxOf(
                                    it.right,
                                    cutout?.safeInsetRight ?: 0
                                ) to maxOf(
                                    it.bottom,
                                    cutout?.safeInsetBottom ?: 0
                                )
                            }

                            // Unpacks the nested pairs built above: ((left to top) to right) to
                            // bottom.
                            v.setPadding(
                                bars.first.first.first,
                                bars.first.first.second,
                                bars.first.second,
                                bars.second
                            )

                            // Returning CONSUMED keeps these insets from reaching the layer's
                            // children, so they are not padded again.
                            WindowInsetsCompat.CONSUMED
                        }
                    } else {
                        // Below API 30, padding is read once from the root's current insets and
                        // never updated; if the root has none yet, every side is 0.
                        val fallback = getSystemBarInsets(root)
                        setPadding(fallback.left, fallback.top, fallback.right, fallback.bottom)
                    }

                    setOnEqualsLongPress { fadeOutLock() }
                }

            if (lockView!!.parent == null) {
                root.addView(lockView)
                // Requesting insets right after attaching makes the listener above run for the new
                // view.
                ViewCompat.requestApplyInsets(lockView!!)
            }
        }
    }

    private fun showSplash(activity: Activity, flag: Boolean) {
        // If no such layout exists, nothing is posted and no polling starts, but a requested lock
        // layer is still shown.
        val layoutId = findSplashLayoutId(activity, flag) ?: return

        activity.window.decorView.post {
            val root = activity.window.decorView as ViewGroup

            splashView = FrameLayout(activity)
                .apply {
                    elevation = 1f
                    tag = "SPLASH_SCREEN_LAYER"
                    setBackgroundColor(Color.BLACK)

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
                        ViewCompat.setOnApplyWindowInsetsListener(
                            this@apply
                        ) { v, insets ->
                            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()).let {
                                val cutout = insets.displayCutout
                                maxOf(
                                    it.left,
                                    cutout?.safeInsetLeft ?: 0
                                ) to maxOf(
                                    it.top,
                                    cutout?.safeInsetTop ?: 0
                                ) to maxOf(
                                    it.right,
                                    cutout?.safeInsetRight ?: 0
                                ) to maxOf(
                                    it.bottom,
                                    cutout?.safeInsetBottom ?: 0
                                )
                            }

                            v.setPadding(
                                bars.first.first.first,
                                bars.first.first.second,
                                bars.first.second,
                                bars.second
                            )

                            WindowInsetsCompat.CONSUMED
                        }
                    } else {
                        val fallback = getSystemBarInsets(root)
                        setPadding(fallback.left, fallback.top, fallback.right, fallback.bottom)
                    }

                    // The layout is inflated without a parent, so it gets this FrameLayout's
                    // default params instead of its own root's.
                    addView(
                        activity.layoutInflater.inflate(layoutId, null, false)
                    )
                }

            if (splashView!!.parent == null) {
                root.addView(splashView)
                ViewCompat.requestApplyInsets(splashView!!)
            }

            // Polling starts once the splash is added, so a flag that is already false fades it.
            // Without the flag gate the splash fades at once.
            if (flag) {
                startPolling()
            } else {
                fadeOutSplash()
            }
        }
    }

    /**
     * Each side of the Rect is the larger of the system-bar inset and the cutout safe inset; null
     * insets count as 0, so a view without insets yields an empty Rect.
     */
    private fun getSystemBarInsets(v: View): Rect {
        val insets = ViewCompat.getRootWindowInsets(v)
        val p = insets?.getInsets(WindowInsetsCompat.Type.systemBars())
        val c = insets?.displayCutout

        return Rect(
            maxOf(p?.left ?: 0, c?.safeInsetLeft ?: 0),
            maxOf(p?.top ?: 0, c?.safeInsetTop ?: 0),
            maxOf(p?.right ?: 0, c?.safeInsetRight ?: 0),
            maxOf(p?.bottom ?: 0, c?.safeInsetBottom ?: 0)
        )
    }

    /**
     * getIdentifier returns 0 when the package has no layout named splash_screen, and takeIf turns
     * that into null.
     */
    private fun findSplashLayoutId(c: Context, flag: Boolean): Int? = c
        .resources
        .getIdentifier(
            "splash_screen",
            "layout",
            c.packageName
        )
        .takeIf { it != 0 }

    private fun startPolling() {
        // Cancelling first keeps a single polling loop even if startPolling runs again.
        cancelPolling()

        // An existing scope is reused. SupervisorJob keeps a failed child from cancelling the
        // scope, and Dispatchers.Main lets the loop touch views directly.
        val s = scope
            ?: CoroutineScope(
                Dispatchers.Main + SupervisorJob()
            ).also {
                scope = it
            }

        // When the flag reads false, fadeOutSplash cancels this same job through stopScope, and
        // break leaves the loop without another suspension.
        job = s.launch {
            while (isActive) {
                if (!isFlagEnabled()) {
                    fadeOutSplash()
                    break
                }

                // delay is also where a cancelled job stops, so the loop ends here once cancelled.
                delay(16)
            }
        }
    }

    private fun cancelPolling() {
        job?.cancel()
        job = null
    }

    private fun stopScope() {
        cancelPolling()
        // A cancelled scope cannot launch again, so it is cleared and startPolling builds a new
        // one.
        scope?.cancel()
        scope = null
    }

    private fun fadeOutLock() {
        lockView?.let {
            it.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction { removeLockLayer() }
                .start()
        }

        // finishLock runs immediately rather than at the end of the 300 ms fade, so locked is
        // false and onDone has run while the layer is still fading.
        finishLock()
    }

    private fun removeLockLayer() {
        (lockView?.parent as? ViewGroup)?.removeView(lockView)
        lockView = null
    }

    private fun finishLock() {
        locked = false
        onDone?.invoke()
    }

    private fun fadeOutSplash() {
        splashView?.let {
            it.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction { removeSplashLayer() }
                .start()
        }

        // Polling stops right away, not after the fade, and the splash is removed only when the
        // animation ends.
        stopScope()
    }

    private fun removeSplashLayer() {
        (splashView?.parent as? ViewGroup)?.removeView(splashView)
        splashView = null
    }

    // Reads the private flag reflectively; treats it as enabled if it cannot be read.
    private fun isFlagEnabled() = try {
        // getBoolean is given FlagHolder itself as the receiver, and isAccessible lets field b be
        // read although it is private.
        FlagHolder::class.java
            .getDeclaredField("b")
            .apply {
                isAccessible = true
            }
            .getBoolean(FlagHolder)
    } catch (e: Exception) {
        e.printStackTrace()
        // If the read keeps failing, the splash stays up and the loop retries and prints a stack
        // trace every 16 ms.
        true
    }
}
