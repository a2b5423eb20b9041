/*
 * Switches which of two launcher activity aliases is enabled through PackageManager and reads back
 * which one is active. It also stores a calculator-mode flag in private shared preferences. The
 * alias state and the stored flag are independent: switching aliases leaves the flag as it was,
 * and setting the flag touches no alias.
 */
package app.alias

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * Switches the launcher icon between the app's normal alias and its calculator alias, and keeps
 * whether the calculator lock is on.
 */
object LauncherAlias {
    /**
     * ComponentName resolves these class names against the calling context's package, and
     * getActivityInfo needs them to exist there.
     */
    private const val NORMAL_ALIAS = "app.launcher.NormalAlias"
    private const val CALCULATOR_ALIAS = "app.launcher.CalculatorAlias"
    private const val PREFS = "launcher_alias"
    private const val KEY_CALCULATOR_MODE = "calculator_mode_enabled"

    /**
     * Enables the target alias before disabling the other, so one alias stays enabled between the
     * two calls; switchToNormalAlias keeps the same order.
     */
    fun switchToCalculatorAlias(ctx: Context) {
        setAliasEnabled(ctx, CALCULATOR_ALIAS, true)
        setAliasEnabled(ctx, NORMAL_ALIAS, false)
    }

    fun switchToNormalAlias(ctx: Context) {
        setAliasEnabled(ctx, NORMAL_ALIAS, true)
        setAliasEnabled(ctx, CALCULATOR_ALIAS, false)
    }

    fun isCalculatorAliasActive(ctx: Context): Boolean {
        val component = ComponentName(ctx, CALCULATOR_ALIAS)
        val pm = ctx.packageManager
        // An explicit ENABLED gives true and any other explicit state, such as DISABLED, gives
        // false; only DEFAULT needs the lookup below. MATCH_DISABLED_COMPONENTS lets that lookup
        // find an alias even when it is disabled.
        return when (pm.getComponentEnabledSetting(component)) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
            // The default state is what the manifest declares.
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ->
                pm.getActivityInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS).enabled
            else -> false
        }
    }

    /**
     * apply() writes to disk in the background, but isCalculatorModeEnabled sees the new value at
     * once.
     */
    fun setCalculatorModeEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_CALCULATOR_MODE, enabled).apply()
    }

    /**
     * Reads false until a value has been stored.
     */
    fun isCalculatorModeEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_CALCULATOR_MODE, false)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun setAliasEnabled(ctx: Context, alias: String, enabled: Boolean) {
        val state = if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        ctx.packageManager.setComponentEnabledSetting(
            ComponentName(ctx, alias), state, PackageManager.DONT_KILL_APP
        )
    }
}
