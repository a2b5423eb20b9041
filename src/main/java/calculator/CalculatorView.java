/*
 * Builds a calculator screen in code: a two-row display of scrolling labels sits above a 4×5 grid
 * of round keys, and key taps are turned into an infix expression string that a nested
 * recursive-descent parser evaluates. Each tap goes through handleKey, which edits expression,
 * parenDepth and resultShown, then either calls updatePreview or writes both labels itself.
 * updatePreview closes any open brackets, evaluates the text and shows the formatted value in the
 * lower row. The = key reaches handleKey through a touch listener that also times long presses,
 * while every touch is also fed to a gesture detector for horizontal flings. Host code reacts
 * through three optional callbacks: left swipe, right swipe and a held = key.
 */
package calculator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import app.launcher.DrawableIds;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class CalculatorView extends FrameLayout {
    private final float expressionMaxTextSize;
    private final float expressionMinTextSize;
    private final HorizontalScrollView expressionScroll;
    private final TextView expressionLabel;
    private final float previewMaxTextSize;
    private final float previewMinTextSize;
    private final HorizontalScrollView previewScroll;
    private final TextView previewLabel;
    private final float digitTextSize;
    private final float operatorTextSize;
    private final int backgroundColor;
    private final int digitColor;
    private final int digitPressedColor;
    private final int operatorColor;
    private final int operatorPressedColor;
    private final int clearColor;
    private final int clearPressedColor;
    private final int equalsColor;
    private final int equalsPressedColor;
    private final int digitTextColor;
    private final int specialTextColor;
    private final int previewTextColor;
    private final int defaultTextColor;
    private final GestureDetector gestureDetector;
    private final Lazy<Typeface> typeface;
    /**
     * The raw input as typed, using × and ÷ as operators; empty means nothing entered, and the
     * label then shows 0.
     */
    private String expression;
    /**
     * True right after = produced a result. While it is set, a digit, point or bracket key starts
     * a fresh expression, while an operator key continues from the result.
     */
    private boolean resultShown;
    /**
     * Count of '(' minus ')' in expression, kept in step by every edit; = and the preview append
     * this many ')' before parsing.
     */
    private int parenDepth;
    private final DecimalFormat numberFormat;
    /**
     * Optional host callbacks; while one is null its event is simply ignored.
     */
    private Function0<Unit> onSwipeLeft;
    private Function0<Unit> onSwipeRight;
    private Function0<Unit> onEqualsLongPress;

    public CalculatorView(Context context) {
        super(context);
        // The font is loaded on first use, and any failure reading the asset falls back to the
        // platform default typeface.
        this.typeface = LazyKt.lazy(() -> {
            Typeface typeface;
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Poppins-Regular.ttf");
            } catch (Exception e) {
                typeface = Typeface.DEFAULT;
            }
            return typeface;
        });
        this.expression = "";
        // US symbols keep the decimal point that the expression parser reads, whatever the locale.
        DecimalFormat format = new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance(Locale.US));
        // Up to ten fraction digits, so 0.1+0.2 prints as 0.3 instead of showing the binary
        // rounding error; grouping is off so no separators enter the expression.
        format.setMaximumFractionDigits(10);
        format.setGroupingUsed(false);
        this.numberFormat = format;
        // Sizes are in sp, the unit TextView.setTextSize(float) assumes; each label shrinks from
        // its max toward its min as its text grows.
        this.expressionMaxTextSize = 72.0F;
        this.expressionMinTextSize = 32.0F;
        this.previewMaxTextSize = 64.0F;
        this.previewMinTextSize = 24.0F;
        this.digitTextSize = 36.0F;
        this.operatorTextSize = 40.0F;
        this.backgroundColor = 0xFF12133A;
        // Each key kind has a normal and a pressed fill, paired up when createButtonBackground is
        // called below.
        this.digitColor = 0xFF1E2050;
        this.digitPressedColor = 0xFF262860;
        this.operatorColor = 0xFF3D3F8F;
        this.operatorPressedColor = 0xFF4A4CAC;
        this.clearColor = 0xFF8B9EF8;
        this.clearPressedColor = 0xFF7A8DE0;
        this.equalsColor = 0xFFFF85B3;
        this.equalsPressedColor = 0xFFE06090;
        this.digitTextColor = Color.WHITE;
        this.specialTextColor = 0xFF1A1B3A;
        this.previewTextColor = 0xFF3DDC84;
        this.defaultTextColor = Color.WHITE;
        // The listener calls back into this view's fire methods; touches reach the detector from
        // onInterceptTouchEvent and onTouchEvent.
        this.gestureDetector = new GestureDetector(context, new SwipeGestureListener(context, this));
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.setBackgroundColor(this.backgroundColor);
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        this.addView(rootLayout);
        LinearLayout displayLayout = new LinearLayout(context);
        // Height 0 with weight 1 gives the display all the height left over after the button grid,
        // which wraps its content.
        displayLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1.0F));
        displayLayout.setOrientation(LinearLayout.VERTICAL);
        displayLayout.setPadding(
                dpToPx(24), dpToPx(8), dpToPx(24), dpToPx(8));
        HorizontalScrollView expressionScrollView = new HorizontalScrollView(context);
        // The expression and preview rows split the display height 60/40.
        expressionScrollView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.6F));
        expressionScrollView.setHorizontalScrollBarEnabled(false);
        expressionScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // RTL direction anchors the label to the right edge, so short text sits at the right and
        // long text overflows to the left.
        expressionScrollView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        this.expressionScroll = expressionScrollView;

        TextView expressionTextView = new TextView(context);
        expressionTextView.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        expressionTextView.setText("0");
        expressionTextView.setTextSize(this.expressionMaxTextSize);
        expressionTextView.setTextColor(this.defaultTextColor);
        expressionTextView.setMaxLines(1);
        expressionTextView.setSingleLine(true);
        // The label itself stays LTR so the expression still reads left to right inside the RTL
        // scroller.
        expressionTextView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        expressionTextView.setGravity(
                Gravity.CENTER_VERTICAL);
        expressionTextView.setTypeface(getTypefaceRegular());
        this.expressionLabel = expressionTextView;
        expressionScrollView.addView(this.expressionLabel);

        HorizontalScrollView previewScrollView = new HorizontalScrollView(context);
        previewScrollView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.4F));
        previewScrollView.setHorizontalScrollBarEnabled(false);
        previewScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        previewScrollView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        this.previewScroll = previewScrollView;

        TextView previewTextView = new TextView(context);
        previewTextView.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        previewTextView.setText("");
        previewTextView.setTextSize(this.previewMaxTextSize);
        previewTextView.setTextColor(this.previewTextColor);
        previewTextView.setMaxLines(1);
        previewTextView.setSingleLine(true);
        previewTextView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        previewTextView.setGravity(Gravity.CENTER_VERTICAL);
        previewTextView.setTypeface(getTypefaceRegular());
        this.previewLabel = previewTextView;
        previewScrollView.addView(this.previewLabel);
        displayLayout.addView(expressionScrollView);
        displayLayout.addView(previewScrollView);
        FrameLayout bottomFrame = new FrameLayout(context);
        bottomFrame.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        GridLayout buttonGrid = new GridLayout(context);
        FrameLayout.LayoutParams gridLp =
                new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        gridLp.gravity = Gravity.CENTER_HORIZONTAL;
        buttonGrid.setLayoutParams(gridLp);
        // Buttons are added in row-major order with no fixed cell, so the 20 labels below flow
        // into four columns in the same arrangement as the array.
        buttonGrid.setColumnCount(4);
        buttonGrid.setRowCount(5);
        String[][] buttonLabels = new String[][]{
                {"AC", "( )", "%", "÷"},
                {"7", "8", "9", "×"},
                {"4", "5", "6", "-"},
                {"1", "2", "3", "+"},
                {"0", ".", "⌫", "="}
        };
        // Keys are sized from the screen width, not this view's width: four columns, each with a
        // margin on both sides. On a 1080 px screen at density 2.75 the margin is 5 px,
        // buttonWidth is 270 - 10 = 260 and buttonHeight is 247.
        int screenWidth = this.getContext()
                .getResources().getDisplayMetrics().widthPixels;
        int margin = this.dpToPx(2);
        int buttonWidth = screenWidth / 4 - margin * 2;
        int buttonHeight = (int)(buttonWidth * 0.95F);
        for(int row = 0; row < 5; ++row) {
            String[] rowLabels = buttonLabels[row];

            for (String s : rowLabels) {
                Button button = new Button(context);
                button.setText(s);
                button.setIncludeFontPadding(false);
                button.setPadding(0, 0, 0, 0);
                // Typeface.create derives a bold style from the loaded regular font.
                button.setTypeface(Typeface.create(getTypefaceRegular(), Typeface.BOLD));
                // The label chooses the fill and text style: AC and = get accent fills with dark
                // text, the other operators and brackets get the operator fill, and digits and the
                // point fall to the digit fill.
                switch (s) {
                    case "AC":
                        button.setBackground(this.createButtonBackground(this.clearColor, this.clearPressedColor, true));
                        button.setTextColor(this.specialTextColor);
                        button.setTextSize(this.operatorTextSize);
                        break;
                    case "=":
                        button.setBackground(this.createButtonBackground(this.equalsColor, this.equalsPressedColor, true));
                        button.setTextColor(this.specialTextColor);
                        button.setTextSize(this.operatorTextSize);
                        break;
                    case "+":
                    case "-":
                    case "×":
                    case "÷":
                    case "%":
                    case "( )":
                        button.setBackground(this.createButtonBackground(this.operatorColor, this.operatorPressedColor, true));
                        button.setTextColor(this.digitTextColor);
                        button.setTextSize(this.operatorTextSize);
                        break;
                    case "⌫":
                        // A blank label leaves the key without text, and the icon is drawn as a
                        // foreground inset by a quarter of the key width. The left and right
                        // insets differ by 10 px, shifting the icon 5 px left; with a 260 px key
                        // the inset is 65 px, leaving 130 px across.
                        button.setText(" ");
                        button.setTextSize(this.operatorTextSize);
                        button.setGravity(Gravity.CENTER);
                        button.setBackground(this.createButtonBackground(this.operatorColor, this.operatorPressedColor, true));
                        Drawable backspaceIcon = AppCompatResources.getDrawable(context, DrawableIds.backspace);
                        int iconSize = (int)(buttonWidth * 0.25);
                        InsetDrawable insetIcon = new InsetDrawable(backspaceIcon, iconSize - 5, iconSize, iconSize + 5, iconSize);
                        button.setForeground(insetIcon);
                        break;
                    default:
                        button.setBackground(this.createButtonBackground(this.digitColor, this.digitPressedColor, true));
                        button.setTextColor(this.digitTextColor);
                        button.setTextSize(this.digitTextSize);
                }

                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                lp.width = buttonWidth;
                lp.height = buttonHeight;
                // An undefined column with weight 0 places each key in the next free cell at its
                // fixed width without stretching.
                lp.columnSpec = GridLayout.spec(
                        GridLayout.UNDEFINED, 1, 0.0F);
                lp.setMargins(margin, margin, margin, margin);
                button.setLayoutParams(lp);
                // The label string itself is passed to handleKey, so the branches there compare
                // against these same strings.
                button.setOnClickListener((v) -> this.handleKey(s));
                if (Intrinsics.areEqual(s, "=")) {
                    // The handler posts to the main looper, so the long-press callback runs on the
                    // UI thread, the same thread the click runs on.
                    Handler handler = new Handler(Looper.getMainLooper());
                    Runnable runnable = () -> CalculatorView.this.fireEqualsLongPress();
                    // A press held for 3 seconds fires the long-press callback; shorter presses count as a click
                    button.setOnTouchListener((v, event) -> {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                v.animate().scaleX(0.82F).scaleY(0.82F)
                                        .setDuration(120).start();
                                // Scheduled on press; lifting or cancelling before 3000 ms removes
                                // it before it can run.
                                handler.postDelayed(runnable, 3000);
                                return true;
                            case MotionEvent.ACTION_UP:
                                v.animate().scaleX(1.0F).scaleY(1.0F)
                                        .setDuration(100).start();
                                handler.removeCallbacks(runnable);
                                // Measured from the event timestamps: a press lifted at 2.9 s
                                // clicks, and its pending runnable was already removed; one lifted
                                // at 3.2 s has already fired the long press and skips the click.
                                long pressDuration = event.getEventTime() - event.getDownTime();
                                if (pressDuration < 3000) {
                                    // This listener returns true for every event, so the button's
                                    // own click handling never runs and performClick is the only
                                    // route from = to handleKey.
                                    v.performClick();
                                }
                                return true;
                            // A cancelled gesture, such as one a parent takes over, neither clicks
                            // nor fires the long press.
                            case MotionEvent.ACTION_CANCEL:
                                v.animate().scaleX(1.0F).scaleY(1.0F)
                                        .setDuration(100).start();

                                handler.removeCallbacks(runnable);
                                return true;
                        }

                        return true;
                    });
                }

                buttonGrid.addView(button);
            }
        }

        bottomFrame.addView(buttonGrid);
        rootLayout.addView(displayLayout);
        rootLayout.addView(bottomFrame);
    }

    private final Typeface getTypefaceRegular() {
        return this.typeface.getValue();
    }

    /**
     * Truncates toward zero, so 2 dp at density 2.75 gives 5 px.
     */
    private final int dpToPx(int dp) {
        float density = this.getContext()
                .getResources().getDisplayMetrics().density;
        return (int)(dp * density);
    }

    /**
     * The pressed state goes in first because a StateListDrawable uses the first entry whose
     * states match, and the empty state array matches every state; in the other order the pressed
     * fill would never show. The radius, a sixteenth of the screen width by integer division, only
     * matters for the rectangle shape.
     */
    private final StateListDrawable createButtonBackground(int color, int pressedColor, boolean isCircle) {
        float radius = this.getContext()
                .getResources().getDisplayMetrics().widthPixels / 8 / 2;
        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_pressed},
                createGradientDrawable(isCircle, radius, pressedColor));
        stateDrawable.addState(new int[0],
                createGradientDrawable(isCircle, radius, color));
        return stateDrawable;
    }

    private static GradientDrawable createGradientDrawable(boolean isCircle, float radius, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // An oval fills the drawable's bounds, so it only looks round when the key is close to
        // square.
        if (isCircle) {
            drawable.setShape(GradientDrawable.OVAL);
        } else {
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setCornerRadius(radius);
        }

        return drawable;
    }

    public final Function0<Unit> getOnSwipeLeft() {
        return this.onSwipeLeft;
    }

    public final void setOnSwipeLeft(Function0<Unit> onSwipeLeft) {
        this.onSwipeLeft = onSwipeLeft;
    }

    public final Function0<Unit> getOnSwipeRight() {
        return this.onSwipeRight;
    }

    public final void setOnSwipeRight(Function0<Unit> onSwipeRight) {
        this.onSwipeRight = onSwipeRight;
    }

    public final Function0<Unit> getOnEqualsLongPress() {
        return this.onEqualsLongPress;
    }

    public final void setOnEqualsLongPress(Function0<Unit> onEqualsLongPress) {
        this.onEqualsLongPress = onEqualsLongPress;
    }

    /**
     * Called by SwipeGestureListener; with no callback set the swipe does nothing.
     */
    final void fireSwipeLeft() {
        Function0 callback = this.onSwipeLeft;
        if (callback != null) {
            callback.invoke();
        }

    }

    final void fireSwipeRight() {
        Function0 callback = this.onSwipeRight;
        if (callback != null) {
            callback.invoke();
        }

    }

    private final void fireEqualsLongPress() {
        Function0 callback = this.onEqualsLongPress;
        if (callback != null) {
            callback.invoke();
        }

    }

    /**
     * Every touch on its way to a child key is also fed to the gesture detector, so a fling that
     * starts on a key still counts as a swipe; returning false lets the key keep receiving the
     * touch.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        this.gestureDetector.onTouchEvent(ev);
        return false;
    }

    /**
     * Returning true claims touches that start outside any key, so the detector sees the whole
     * sequence up to the fling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        this.gestureDetector.onTouchEvent(ev);
        return true;
    }

    private final void setExpressionText(String text) {
        float size = this.fitTextSize(text, this.expressionMaxTextSize, this.expressionMinTextSize);
        this.expressionLabel.setTextSize(size);
        this.expressionLabel.setText(text);
        // Posted so the scroll runs after the new text has been laid out; scrolling right away
        // would use the old width.
        this.expressionScroll.post(
                () -> CalculatorView.this.expressionScroll.fullScroll(View.FOCUS_RIGHT));
    }

    private final void setPreviewText(String text) {
        float size = this.fitTextSize(text, this.previewMaxTextSize, this.previewMinTextSize);
        this.previewLabel.setTextSize(size);
        this.previewLabel.setText(text);
        this.previewScroll.post(() -> CalculatorView.this.previewScroll.fullScroll(View.FOCUS_RIGHT));
    }

    // Shrinks the text by 2.5 per character beyond six, but not below minSize
    private final float fitTextSize(String text, float maxSize, float minSize) {
        int len = text.length();
        if (len <= 6) {
            return maxSize;
        } else {
            // E.g. 10 characters shrink the size by 10, so the expression label gets 62; at 22
            // characters 72 - 40 = 32 reaches the minimum, and longer text stays at 32.
            float shrink = (float)(len - 6) * 2.5F;
            return Math.max(minSize, maxSize - shrink);
        }
    }

    /**
     * Returns to the state right after construction: an empty expression shown as 0, no preview,
     * no open brackets.
     */
    private final void resetCalculator() {
        this.expression = "";
        this.parenDepth = 0;
        this.resultShown = false;
        this.setExpressionText("0");
        this.setPreviewText("");
    }

    /**
     * Dispatches on the key's label. Each branch that edits expression also keeps parenDepth equal
     * to open minus closed brackets, and a key that does not apply returns without changing the
     * display.
     */
    private final void handleKey(String key) {
        if (Intrinsics.areEqual(key, "AC")) {
            this.resetCalculator();
        } else {
            if (Intrinsics.areEqual(key, "⌫")) {
                // Backspace after = clears everything instead of trimming the result string.
                if (this.resultShown) {
                    this.resetCalculator();
                } else {
                    if (this.expression.length()
                            == 0) {
                        return;
                    }

                    // Only one character is removed, so after a '×(' insertion one press removes
                    // the '(' and leaves the '×'; parenDepth is adjusted to match the bracket that
                    // was removed.
                    char last = StringsKt.last(this.expression);
                    switch(last) {
                        case '(':
                            --this.parenDepth;
                            break;
                        case ')':
                            ++this.parenDepth;
                    }

                    this.expression = StringsKt.dropLast(this.expression, 1);
                    this.updatePreview();
                }
            } else if (Intrinsics.areEqual(key, "=")) {
                if (this.expression.length()
                        == 0) {
                    return;
                }

                String toEvaluate = this.expression;
                // Open brackets are closed before evaluating: '2×(3+4' with depth 1 is evaluated
                // as '2×(3+4)', giving 14.
                if (this.parenDepth > 0) {
                    String closing = StringsKt.repeat(")", this.parenDepth);
                    toEvaluate = this.expression + closing;
                }

                // A parse error or division by zero leaves the expression and both labels
                // unchanged.
                Double result = this.evaluate(toEvaluate);
                if (result == null) {
                    return;
                }

                String resultStr = this.formatResult(result);
                // The top row then shows the closed expression and the lower row the result, and
                // the result string becomes the new expression so an operator can continue from
                // it.
                this.setExpressionText(toEvaluate);
                this.setPreviewText(resultStr);
                this.expression = resultStr;
                this.parenDepth = 0;
                this.resultShown = true;
            } else if (Intrinsics.areEqual(key, "%")) {
                if (this.expression.length()
                        == 0) {
                    return;
                }

                // Evaluates the whole expression, without closing brackets, and replaces it with a
                // hundredth of the value: '50+25' becomes '0.75'. Unlike =, resultShown is left as
                // it was.
                Double result = this.evaluate(this.expression);
                if (result == null) {
                    return;
                }

                String percent = this.formatResult(result / 100.0);
                this.expression = percent;
                this.parenDepth = 0;
                this.updatePreview();
            } else if (Intrinsics.areEqual(key, "( )")) {
                // After a result, the bracket key starts a new expression rather than multiplying
                // the result.
                if (this.resultShown) {
                    this.expression = "(";
                    this.parenDepth = 1;
                    this.resultShown = false;
                    this.updatePreview();
                } else {
                    if (this.parenDepth == 0) {
                        // A number or closed group before an opening bracket means implicit multiplication
                        if (this.expression.length() > 0 && (Character.isDigit(StringsKt.last(this.expression)) || StringsKt.last(this.expression) == ')')) {
                            // E.g. '3' becomes '3×(' with depth 1.
                            this.expression = this.expression + "×(";
                        } else {
                            this.expression = this.expression + "(";
                        }

                        ++this.parenDepth;
                    } else if (this.expression.length() > 0 && (Character.isDigit(StringsKt.last(this.expression)) || StringsKt.last(this.expression) == ')' || StringsKt.last(this.expression) == '.')) {
                        this.expression = this.expression + ")";
                        --this.parenDepth;
                    } else {
                        this.expression = this.expression + "(";
                        ++this.parenDepth;
                    }

                    this.updatePreview();
                }
            } else if (Intrinsics.areEqual(key, ".")) {
                if (this.resultShown) {
                    this.expression = "0.";
                    this.resultShown = false;
                    this.updatePreview();
                } else if (this.expression.length() == 0) {
                    this.expression = "0.";
                    this.updatePreview();
                } else {
                    // Only the trailing number may receive a decimal point
                    String lastTok = this.expression;
                    // Walks back from the end over digits and points; the first other character
                    // marks where the trailing number begins, and if the walk reaches the start
                    // the whole expression is that number. E.g. '12+3.4' yields '3.4', which
                    // already has a point, so the key is ignored; '12+3' yields '3' and becomes
                    // '12+3.'.
                    int start = StringsKt.getLastIndex(lastTok);

                    while(true) {
                        if (-1 >= start) {
                            break;
                        }

                        char c = lastTok.charAt(start);
                        if (!Character.isDigit(c) && c != '.') {
                            lastTok = lastTok.substring(start + 1);
                            break;
                        }

                        --start;
                    }

                    if (!StringsKt.contains(lastTok, '.', false)) {
                        this.expression = this.expression + ".";
                        this.updatePreview();
                    }
                }
            } else if (ArraysKt.contains(new String[]{"÷", "×", "-", "+"}, key)) {
                // An operator after = keeps the result as the left operand: '14' then '+' gives
                // '14+'.
                if (this.resultShown) {
                    this.resultShown = false;
                }

                // On empty input only '-' is accepted, as a leading sign; the other operators are
                // ignored.
                if (this.expression.length() == 0) {
                    if (Intrinsics.areEqual(key, "-")) {
                        this.expression = "-";
                        this.updatePreview();
                    }

                } else {
                    char lastChar = StringsKt.last(this.expression);
                    // A new operator replaces a trailing one
                    if (CollectionsKt.listOf(new Character[]{'+', '-', '×', '÷'}).contains(lastChar)) {
                        // E.g. '5+' then '×' gives '5×'. A leading '-' is replaced the same way,
                        // so '-' then '+' gives '+'.
                        this.expression = StringsKt.dropLast(this.expression, 1) + key;
                    } else {
                        this.expression = this.expression + key;
                    }

                    this.updatePreview();
                }
            } else {
                // Digit keys: after a result the digit replaces it, and a lone '0' is replaced as
                // well, so 0 then 5 gives '5', not '05'. Only an expression that is exactly '0' is
                // replaced; a zero after an operator is kept.
                if (this.resultShown) {
                    this.expression = key;
                    this.resultShown = false;
                } else if (!Intrinsics.areEqual(this.expression, "0")) {
                    this.expression = this.expression + key;
                } else {
                    this.expression = key;
                }

                this.updatePreview();
            }
        }

    }

    private final void updatePreview() {
        String current = this.expression;
        // An empty expression still shows 0 in the top row.
        this.setExpressionText(current.length() == 0
                ? "0" : current);
        // A preview is shown only for an operator (a leading minus does not count) or brackets
        boolean hasOperator = false;
        for (int i = 0; i < this.expression.length(); ++i) {
            char c = this.expression.charAt(i);
            if (CollectionsKt.listOf(new Character[]{'+', '×', '÷'}).contains(c)) {
                hasOperator = true;
                break;
            }
        }

        if (!hasOperator) {
            // A '-' counts as an operator only past index 0, so '-5' shows no preview but '3-5'
            // shows -2.
            hasOperator = this.expression.indexOf('-') > 0;
        }

        // Brackets alone also trigger a preview, so '(5' previews 5 once it is closed to '(5)' for
        // evaluation.
        boolean hasUnfinished = hasOperator
                || StringsKt.contains(this.expression, '(', false)
                || StringsKt.contains(this.expression, ')', false);

        String expForEval = this.expression;
        if (this.parenDepth > 0) {
            String closing = StringsKt.repeat(")", this.parenDepth);
            expForEval = this.expression + closing;
        }

        String preview = "";
        // A plain number shows no preview, and an expression that fails to parse, such as '5+'
        // with its missing operand, leaves the preview blank instead of showing an error.
        if (hasUnfinished) {
            Double result = this.evaluate(expForEval);
            if (result != null) {
                preview = this.formatResult(result);
            }
        }

        this.setPreviewText(preview);
    }

    /**
     * Every exception from the parser, whether a malformed number, a leftover character or the
     * zero-divisor check, becomes null, which callers treat as no result.
     */
    private final Double evaluate(String expr) {
        Double result;
        try {
            result = (new ExpressionParser(expr)).parse();
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    /**
     * Turns a double into display text in three tiers: non-finite values get fixed strings,
     * magnitudes of 1e15 and above or below 1e-9 (but not zero) use scientific notation, and the
     * rest use plain digits.
     */
    private final String formatResult(double value) {
        if (Double.isNaN(value)) {
            return "Kesalahan";
        } else if (Double.isInfinite(value)) {
            return value > 0.0 ? "∞" : "-∞";
        } else {
            double abs = Math.abs(value);
            if (!(abs == 0.0) && (abs >= 1.0E15 || abs < 1.0E-9)) {
                // Six mantissa digits, with trailing zeros then removed: 1e16 formats as
                // '1.000000e+16' and ends as '1e+16', and 1.5e-10 ends as '1.5e-10'. The
                // replacements drop a leading zero from the exponent.
                String raw = String.format(Locale.US, "%.6e", value);
                String cleaned = StringsKt.replace(StringsKt.replace(raw, "e+0", "e+", false), "e-0", "e-", false);
                int ePos = StringsKt.indexOf(cleaned, 'e', 0, false);
                String result;
                if (ePos > 0) {
                    // Strip trailing zeros from the mantissa only, keeping the exponent intact
                    String before = cleaned.substring(0, ePos);
                    String leftPart = StringsKt.trimEnd(StringsKt.trimEnd(before, '0'), '.');
                    String expPart = cleaned.substring(ePos);
                    result = leftPart + expPart;
                } else {
                    result = cleaned;
                }

                return result;
            } else if (value % 1.0 == 0.0) {
                long intPart = (long)value;
                if ((double)intPart == value) {
                    return String.valueOf(intPart);
                }
            }

            // Other values go through numberFormat, which caps them at ten digits after the point,
            // and then trailing '0' characters and a dangling point are trimmed.
            String formatted = this.numberFormat.format(value);
            return StringsKt.trimEnd(StringsKt.trimEnd(formatted, '0'), '.');
        }
    }

    // Recursive-descent parser for +, -, ×, ÷, unary minus and brackets
    private final class ExpressionParser {
        /**
         * The whitespace-free source and a cursor shared by all parse methods; each method
         * consumes characters from position onward and leaves it at the first character it did not
         * use.
         */
        private final String source;
        private int position;

        public ExpressionParser(String expr) {
            // All whitespace is removed up front, so no parse method needs to skip spaces.
            this.source = new Regex("\\s").replace(expr, "");
        }

        /**
         * Lowest precedence: sums of products, folded left to right, so '8-3-2' is (8-3)-2 = 3. It
         * stops at any character other than + or -, such as ')', and leaves it for the caller.
         */
        private final double parseAddSub() {
            double left = this.parseMulDiv();

            while(this.position < this.source.length()) {
                switch(this.source.charAt(this.position)) {
                    case '+':
                        ++this.position;
                        left += this.parseMulDiv();
                        break;
                    case '-':
                        ++this.position;
                        left -= this.parseMulDiv();
                        break;
                    default:
                        return left;
                }
            }

            return left;
        }

        /**
         * Middle precedence: products and quotients, also left-associative, so in '2+3×4' this
         * returns 12 for '3×4' before the sum reaches 14.
         */
        private final double parseMulDiv() {
            double left = this.parseUnary();

            while(this.position < this.source.length()) {
                switch(this.source.charAt(this.position)) {
                    case '×':
                        ++this.position;
                        left *= this.parseUnary();
                        break;
                    case '÷':
                        ++this.position;
                        double divisor = this.parseUnary();
                        // An exact zero divisor throws instead of yielding infinity, so '5÷0'
                        // evaluates to null and shows no result.
                        if (divisor == 0.0) {
                            throw new ArithmeticException("÷0");
                        }

                        left /= divisor;
                        break;
                    default:
                        return left;
                }
            }

            return left;
        }

        /**
         * A single leading '-' negates the factor that follows, so '-(2+3)' is -5 and '2×-3' is
         * -6.
         */
        private final double parseUnary() {
            if (this.position < this.source.length() && this.source.charAt(this.position) == '-') {
                ++this.position;
                return -this.parseFactor();
            } else {
                return this.parseFactor();
            }
        }

        /**
         * A factor is either a bracketed sub-expression or a number literal. For a literal it
         * collects digits and points, plus a '-' only as the very first character, and parses the
         * text as a double; an empty or malformed token, such as the empty one at the end of '5+'
         * or '1.2.3', throws.
         */
        private final double parseFactor() {
            if (this.position < this.source.length() && this.source.charAt(this.position) == '(') {
                ++this.position;
                double v = this.parseAddSub();
                // A missing closing bracket is tolerated
                if (this.position < this.source.length() && this.source.charAt(this.position) == ')') {
                    ++this.position;
                }

                return v;
            } else {
                int start = this.position;

                while(this.position < this.source.length() && (Character.isDigit(this.source.charAt(this.position)) || this.source.charAt(this.position) == '.' || this.position == start && this.source.charAt(this.position) == '-')) {
                    ++this.position;
                }

                String number = this.source.substring(start, this.position);
                Double parsed = StringsKt.toDoubleOrNull(number);
                if (parsed == null) {
                    throw new IllegalArgumentException("Bad number at " + start);
                } else {
                    return parsed;
                }
            }
        }

        /**
         * Entry point: the parse must consume the whole source, and leftover text throws, so
         * '(2)3' fails after reading '(2)' because nothing joins the 3 to it.
         */
        public final double parse() {
            double result = this.parseAddSub();
            if (this.position < this.source.length()) {
                throw new IllegalArgumentException("Unexpected: " + this.source.charAt(this.position));
            } else {
                return result;
            }
        }
    }
}
