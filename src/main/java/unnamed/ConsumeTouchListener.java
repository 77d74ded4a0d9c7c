/*
 * Touch listener that reports every MotionEvent as handled, whatever its type value, so the view
 * it is set on consumes all touches.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

public final class ConsumeTouchListener implements View.OnTouchListener {

    public final int type;

    public ConsumeTouchListener(int type) {
        this.type = type;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (type) {
            case 0:
                return true;
            default:
                return true;
        }
    }
}
