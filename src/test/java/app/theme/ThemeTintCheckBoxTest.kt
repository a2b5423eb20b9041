/*
 * Builds ThemeTintCheckBox from a Robolectric attribute set inside a started MainActivity and
 * reads its button tint list through CompoundButtonCompat. One test enables useMaterialThemeColors
 * and expects theme colors layered over colorSurface, then expects the tint to be dropped when
 * that is switched off. The other expects an explicit buttonTint to be kept over the theme colors.
 */
package app.theme

import android.graphics.Color
import androidx.core.widget.CompoundButtonCompat
import app.launcher.MainActivity
import com.google.android.material.R
import com.google.android.material.color.MaterialColors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeTintCheckBoxTest {
    /**
     * MaterialColors.getColor throws when the theme lacks an attribute, so the box needs the
     * activity's themed context.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun attached(vararg attributes: Pair<Int, String>): ThemeTintCheckBox {
        val attrs = Robolectric.buildAttributeSet().apply { attributes.forEach { addAttribute(it.first, it.second) } }.build()
        // Setting the box as the content view attaches it to a window before any tint is read.
        return ThemeTintCheckBox(activity, attrs).also { activity.setContentView(it) }
    }

    /**
     * The !! fails the test when no tint list is set. A state with no match yields the default, 0.
     */
    private fun tint(box: ThemeTintCheckBox, vararg states: Int) =
        CompoundButtonCompat.getButtonTintList(box)!!.getColorForState(states, 0)

    @Test
    fun usesTheThemeColorsOnceAttached() {
        val box = attached(R.attr.useMaterialThemeColors to "true")
        val surface = MaterialColors.getColor(box, R.attr.colorSurface)
        // An alpha of 1f gives colorControlActivated fully over surface. The disabled color blends
        // 38% of colorOnSurface over surface.
        val activated = MaterialColors.layer(surface, MaterialColors.getColor(box, R.attr.colorControlActivated), 1f)
        val disabled = MaterialColors.layer(surface, MaterialColors.getColor(box, R.attr.colorOnSurface), 0.38f)
        assertEquals(activated, tint(box, android.R.attr.state_enabled, android.R.attr.state_checked))
        // A negative state id means that state must be absent, so this asks for the checked tint
        // when the box is disabled.
        assertEquals(disabled, tint(box, -android.R.attr.state_enabled, android.R.attr.state_checked))

        box.setUseMaterialThemeColors(false)
        assertNull(CompoundButtonCompat.getButtonTintList(box))
    }

    @Test
    fun aButtonTintIsKept() {
        val box = attached(R.attr.buttonTint to "#FF00FF00", R.attr.useMaterialThemeColors to "true")
        assertEquals(Color.GREEN, tint(box, android.R.attr.state_enabled, android.R.attr.state_checked))
    }
}
