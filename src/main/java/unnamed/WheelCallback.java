package unnamed;

/**
 * Listener of an answer wheel (BaseWheelView). onAnimationEnd is called once the wheel's opening
 * rotation has ended, or right after setup when the wheel is not animated. The sub-interfaces add
 * the button presses, either as raw button ids (WheelButtonListener) or decoded by the wheel
 * (NoteWheelListener, ChordAnswerHandler, DegreeWheelListener).
 */
public interface WheelCallback {
    default void onAnimationEnd() {
    }
}
