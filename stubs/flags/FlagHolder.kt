// Stand-in for the host's splash flag: `b` is true until the host (the JS side, once it is
// ready) calls hide(). SplashScreen reads `b` by reflection.
package flags

object FlagHolder {
    @Volatile
    private var b = true

    fun hide() {
        b = false
    }
}
