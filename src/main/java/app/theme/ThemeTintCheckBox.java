/*
 * A check box whose button tint comes either from an explicit buttonTint attribute or, when
 * useMaterialThemeColors is set, from a four-state list built from theme colors. The constructor
 * wraps the context in a Material theme overlay, reads both attributes and applies buttonTint at
 * once. The theme list is built on first use, kept in materialThemeTintList, and applied at attach
 * or through setUseMaterialThemeColors. Passing false to that setter clears any tint, including an
 * explicit one.
 */
package app.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;


/**
 * CheckBox que aplica tintList fijo o, si useMaterialThemeColors = true,
 * genera la lista por estados desde colores del tema.
 */
public class ThemeTintCheckBox extends AppCompatCheckBox {

    private static final int defStyleRes = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
    /**
     * A ColorStateList uses the first row the view's state satisfies, and a negative id means that
     * state must be absent. Each row pairs with the color at the same index in the array built
     * below.
     */
    private static final int[][] stateCombinations = new int[][]{
            new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked},
    };

    /**
     * Built once and then reused; nothing here rebuilds it if the theme colors change later.
     */
    private ColorStateList materialThemeTintList;

    private boolean useMaterialThemeColors;

    public ThemeTintCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.checkboxStyle);
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (materialThemeTintList == null) {
            int controlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int defaultControl   = MaterialColors.getColor(this, R.attr.colorOnSurface);
            int disabled         = MaterialColors.getColor(this, R.attr.colorSurface);

            int[] enabledDisabledColors = new int[stateCombinations.length];
            // layer draws the second color over the surface color at the given alpha. For example,
            // index 1 is on-surface at 54% over surface, used for an enabled unchecked box.
            enabledDisabledColors[0] = MaterialColors.layer(disabled, controlActivated, 1.0F);
            enabledDisabledColors[1] = MaterialColors.layer(disabled, defaultControl, 0.54F);
            // Both disabled rows use 38%, so disabled checked and unchecked boxes share one tint.
            enabledDisabledColors[2] = MaterialColors.layer(disabled, defaultControl, 0.38F);
            enabledDisabledColors[3] = MaterialColors.layer(disabled, defaultControl, 0.38F);
            materialThemeTintList = new ColorStateList(stateCombinations, enabledDisabledColors);
        }
        return materialThemeTintList;
    }

    public ThemeTintCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);
        // From here on, attributes are read from the context the view was built with (the one from
        // MaterialThemeOverlay.wrap), not the caller's.
        context = this.getContext();

        TypedArray a = ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.MaterialCheckBox, defStyleAttr, defStyleRes);
        if (a.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(context, a, R.styleable.MaterialCheckBox_buttonTint));
        }
        useMaterialThemeColors = a.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
        // Every attribute read must come before recycle, because the TypedArray cannot be used
        // after it.
        a.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor only stores the flag. The theme list is applied here, at attach, and
        // only while CompoundButtonCompat.getButtonTintList(this) returns null.
        if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }
}
