package unnamed;

/**
 * Decoded presses of a DrillWheelView: a scale degree (0-based position in the key) or an
 * inversion (0 root position).
 */
public interface DegreeWheelListener extends WheelCallback {
    void onDegreeSelected(int degree);

    void onInversionSelected(int inversion);
}
