package app.launcher;

/**
 * The app's drawable ids that code outside this package uses.
 */
public final class DrawableIds {
    public static final int backspace = R.drawable.backspace;

    /**
     * The class only holds constants and is never instantiated.
     */
    private DrawableIds() {
    }
}
