package unnamed;

/**
 * Decoded presses of a ChordButtonsView: a chord type, or a number (an inversion).
 */
public interface ChordAnswerHandler extends WheelCallback {
    void onChordSelected(int chordType);

    void onNumberSelected(int number);
}
