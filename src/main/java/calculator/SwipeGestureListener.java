/*
 * Detects horizontal flings for a CalculatorView and reports them through its fireSwipeLeft and
 * fireSwipeRight methods.
 */
package calculator;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    final Context context;
    final CalculatorView calculator;

    SwipeGestureListener(Context context, CalculatorView calculator) {
        this.context = context;
        this.calculator = calculator;
    }

    /**
     * Claiming every down event is needed for GestureDetector to go on and report the fling.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null) return false;
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        float screenWidth = this.context
                .getResources().getDisplayMetrics().widthPixels;
        // Flings that start within 5% of either screen edge are ignored; on a 1080 px screen that
        // means x below 54 or above 1026.
        float edgeThreshold = screenWidth * 0.05F;
        // Abaikan jika swipe dimulai dari pinggir layar
        if (e1.getX() < edgeThreshold || e1.getX() > screenWidth - edgeThreshold) return false;

        // A swipe needs more horizontal than vertical travel, over 150 px of it, and a horizontal
        // speed above 150 px/s.
        if (Math.abs(dx) > Math.abs(dy)
                && Math.abs(dx) > 150.0F
                && Math.abs(velocityX) > 150.0F) {
            if (dx > 0) {
                // ke kanan
                this.calculator.fireSwipeRight();
            } else {
                // ke kiri
                this.calculator.fireSwipeLeft();
            }
            return true;
        }
        return false;
    }
}
