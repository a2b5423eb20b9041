/*
 * Drives CalculatorView inside a plain Activity. Buttons are found by label in a recursive walk of
 * the view tree and clicked. The first two non-button TextViews are read as the expression line
 * and the live result line. The tests cover previews, operator replacement, brackets, percent,
 * decimal points, backspace, division by zero and a German locale. Horizontal flings and a held
 * equals key are fed in as raw MotionEvents.
 */
package calculator

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class CalculatorViewTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val view = CalculatorView(activity).also { activity.setContentView(it) }
    /**
     * Computed once, in pre-order, so index 0 is the first label in tree order. Buttons are
     * TextViews too, so they are filtered out.
     */
    private val labels = views(view).filter { it is TextView && it !is Button }.map { it as TextView }

    /**
     * Each view comes before its children, so the order follows the layout's nesting.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun button(label: String) = views(view).first { it is Button && it.text == label } as Button

    private fun tap(vararg keys: String) = keys.forEach {
        // The backspace key is matched as the button whose text is a single space.
        if (it == "⌫") views(view).first { b -> b is Button && b.text == " " }.performClick()
        else button(it).performClick()
    }

    private fun display() = labels[0].text.toString() to labels[1].text.toString()

    private fun touch(target: View, action: Int, downTime: Long, eventTime: Long, x: Float = 10f) {
        // The metaState is 0 and y is fixed at 200, so only x and the timing vary between calls.
        val event = MotionEvent.obtain(downTime, eventTime, action, x, 200f, 0)
        target.dispatchTouchEvent(event)
        event.recycle()
    }

    @Test
    fun aSumShowsItsPreviewThenItsResult() {
        tap("1", "2", "+", "3")
        assertEquals("12+3" to "15", display())
        val scroll = labels[1].parent as View
        shadowOf(Looper.getMainLooper()).idle()
        // After layout, the result label's right edge, less scrollX, meets the scroll parent's
        // inner right edge, so the end of the result is in view.
        assertEquals(scroll.width - scroll.paddingRight, labels[1].right - scroll.scrollX)
        tap("=")
        assertEquals("12+3" to "15", display())
        // After "=", the next operator continues from the result: 15×2 gives 30.
        tap("×", "2")
        assertEquals("15×2" to "30", display())
    }

    @Test
    @Config(qualifiers = "de-rDE")
    fun aFractionKeepsItsDecimalPointWhereTheLocaleWritesAComma() {
        tap("1", "÷", "4")
        assertEquals("1÷4" to "0.25", display())
        tap("=", "+", "1")
        assertEquals("0.25+1" to "1.25", display())
    }

    @Test
    fun aSecondOperatorReplacesTheFirst() {
        // The "×" replaces "+", so 8×3 previews 24.
        tap("8", "+", "×", "3")
        assertEquals("8×3" to "24", display())
    }

    @Test
    fun bracketsOpenCloseAndAreClosedByEquals() {
        // "( )" after a digit opens a bracket with an implied ×, and after "1" it closes it:
        // 2×(3+1) = 8.
        tap("2", "( )", "3", "+", "1", "( )")
        assertEquals("2×(3+1)" to "8", display())
        // The bracket left open in (4-1 is closed by "=", giving 3.
        tap("AC", "( )", "4", "-", "1", "=")
        assertEquals("(4-1)" to "3", display())
    }

    @Test
    fun percentDecimalPointAndBackspace() {
        // 50% becomes 0.5 in the expression. With no operator, the preview line stays empty.
        tap("5", "0", "%")
        assertEquals("0.5" to "", display())
        // The second "." in the same number is ignored, and a leading "." becomes "0.", giving
        // 0.52.
        tap("AC", ".", "5", ".", "2")
        assertEquals("0.52" to "", display())
        // Backspace removes the lone open bracket, so "7" then "=" shows 7 on both lines.
        tap("AC", "( )", "⌫", "7", "=")
        assertEquals("7" to "7", display())
    }

    @Test
    fun acClearsAndDivisionByZeroLeavesTheDisplay() {
        tap("8", "÷", "0")
        // Dividing by zero leaves the expression and an empty result. AC then resets the
        // expression to "0".
        tap("=")
        assertEquals("8÷0" to "", display())
        tap("AC")
        assertEquals("0" to "", display())
    }

    @Test
    fun flingsReachTheSwipeCallbacks() {
        var swipes = ""
        view.setOnSwipeLeft { swipes += "L" }
        view.setOnSwipeRight { swipes += "R" }
        val width = activity.resources.displayMetrics.widthPixels.toFloat()
        // Two flings, each over 40 ms with a midpoint move: 80% to 10% of the screen width
        // (leftward), then 20% to 90% (rightward).
        for ((from, to) in listOf(width * 0.8f to width * 0.1f, width * 0.2f to width * 0.9f)) {
            val down = SystemClock.uptimeMillis()
            touch(view, MotionEvent.ACTION_DOWN, down, down, from)
            touch(view, MotionEvent.ACTION_MOVE, down, down + 20, (from + to) / 2)
            touch(view, MotionEvent.ACTION_UP, down, down + 40, to)
        }
        assertEquals("LR", swipes)
    }

    @Test
    fun holdingEqualsThreeSecondsFiresTheLongPressWithoutEvaluating() {
        var longPresses = 0
        view.setOnEqualsLongPress { longPresses++ }
        val equals = button("=")
        tap("1", "+", "1")
        val down = SystemClock.uptimeMillis()
        touch(equals, MotionEvent.ACTION_DOWN, down, down)
        // Advancing the clock 3 s while the key is down lets the long-press timer fire before the
        // release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        touch(equals, MotionEvent.ACTION_UP, down, down + 3000)
        assertEquals(1, longPresses)
        // The expression still reads 1+1 with preview 2, so the release after the long press did
        // not evaluate.
        assertEquals("1+1" to "2", display())

        // A 100 ms press is short: no long press is counted, and it evaluates as a normal "=",
        // making 2 the operand of "+3".
        val shortDown = SystemClock.uptimeMillis()
        touch(equals, MotionEvent.ACTION_DOWN, shortDown, shortDown)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        touch(equals, MotionEvent.ACTION_UP, shortDown, shortDown + 100)
        assertEquals(1, longPresses)
        tap("+", "3")
        assertEquals("2+3" to "5", display())
    }
}
