package unnamed;

/**
 * Decoded presses of a NoteWheelView: a note (1 = C ... 7 = B) or an accidental (-2 double flat,
 * -1 flat, 0 natural, 1 sharp, 2 double sharp).
 */
public interface NoteWheelListener extends WheelCallback {
    void onNoteSelected(int note);

    void onAccidentalSelected(int alteration);
}
