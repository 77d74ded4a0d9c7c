package unnamed;

/**
 * Wheel listener that receives the id of every pressed button as it is (DrillFragment decodes it
 * in its on*ButtonClick hooks).
 */
public interface WheelButtonListener extends WheelCallback {
    void onButtonClick(int buttonId);

    @Override
    void onAnimationEnd();
}
