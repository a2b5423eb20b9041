package app.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.v_2;
import androidx.core.widget.c_2;

import com.google.android.material.internal.l_2;

import o5.i_2;
import o5.j_2;

/**
 * CheckBox que aplica tintList fijo o, si useMaterialThemeColors = true,
 * genera la lista por estados desde colores del tema.
 */
public class ThemeTintCheckBox extends v_2 {

    private static final int defStyleRes = i_2.l;
    /**
     * Rows pair by index with the color array built below; a ColorStateList picks the first row
     * whose states all match. Order: enabled+checked, enabled+unchecked, disabled+checked,
     * disabled+unchecked.
     */
    private static final int[][] stateCombinations = new int[][]{
            new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked},
    };

    private ColorStateList materialThemeTintList;

    private boolean useMaterialThemeColors;

    public ThemeTintCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, o5.a_2.x);
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built once and cached, so theme colors read on the first call are reused for the life of
        // this view.
        if (materialThemeTintList == null) {
            int controlActivated = s5.a_2.d(this, o5.a_2.g);
            int defaultControl   = s5.a_2.d(this, o5.a_2.i);
            int disabled         = s5.a_2.d(this, o5.a_2.l);

            int[] enabledDisabledColors = new int[stateCombinations.length];
            // The third argument differs per row: 1.0 enabled+checked, 0.54 enabled+unchecked,
            // 0.38 for both disabled rows. A disabled box therefore looks the same checked or not.
            enabledDisabledColors[0] = s5.a_2.h(disabled, controlActivated, 1.0F);
            enabledDisabledColors[1] = s5.a_2.h(disabled, defaultControl, 0.54F);
            enabledDisabledColors[2] = s5.a_2.h(disabled, defaultControl, 0.38F);
            enabledDisabledColors[3] = s5.a_2.h(disabled, defaultControl, 0.38F);
            materialThemeTintList = new ColorStateList(stateCombinations, enabledDisabledColors);
        }
        return materialThemeTintList;
    }

    public ThemeTintCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(D5.a_2.c(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);
        // From here on, attributes are read from the context the view was built with (the one from
        // D5.a_2.c), not the caller's.
        context = this.getContext();

        TypedArray a = l_2.h(context, attrs, j_2.h3, defStyleAttr, defStyleRes);
        // The tint is set only when the attribute is present; otherwise it is left untouched.
        if (a.hasValue(j_2.i3)) {
            c_2.c(this, z5.c_2.a(context, a, j_2.i3));
        }
        useMaterialThemeColors = a.getBoolean(j_2.j3, false);
        // Every read must come before recycle().
        a.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor only stores the flag. The theme list is applied here, at attach, and
        // only while c_2.b(this) returns null.
        if (useMaterialThemeColors && c_2.b(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            c_2.c(this, getMaterialThemeColorsTintList());
        } else {
            // Turning the flag off passes null but keeps the cached list, so turning it on again
            // reuses the same colors.
            c_2.c(this, null);
        }
    }
}
