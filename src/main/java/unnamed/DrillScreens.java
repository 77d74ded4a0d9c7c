package unnamed;

/**
 * Maps a drill type (1-11, see Screen) to its drill screen, and to the first screen of its editor.
 */
public final class DrillScreens {

    private DrillScreens() {
    }

    /** The screen of drill type 1-11; null for any other value. */
    public static Screen getDrillScreen(int drillType) {
        switch (drillType) {
            case 1:
                return Screen.INTERVAL_SPELLING;
            case 2:
                return Screen.INTERVAL_RECOGNITION;
            case 3:
                return Screen.INTERVAL_SPELLING_RECOGNITION;
            case 4:
                return Screen.CHORD_SPELLING;
            case 5:
                return Screen.CHORD_RECOGNITION;
            case 6:
                return Screen.CHORD_SPELLING_RECOGNITION;
            case 7:
                return Screen.SCALE_SPELLING;
            case 8:
                return Screen.SCALE_RECOGNITION;
            case 9:
                return Screen.SCALE_SPELLING_RECOGNITION;
            case 10:
                return Screen.MELODIC_DICTATION;
            case 11:
                return Screen.CHORD_DEGREE_RECOGNITION;
            default:
                return null;
        }
    }

    /**
     * The first editor screen of a custom drill of this type: types up to 3 the interval chooser,
     * 4-6 the chord chooser, 7-9 the scale chooser, 10-11 the options directly; null otherwise.
     */
    public static Screen getEditorScreen(int drillType) {
        if (drillType <= 3) {
            return Screen.INTERVAL_CHOOSER;
        } else if (drillType <= 6) {
            return Screen.CHORD_CHOOSER;
        } else if (drillType <= 9) {
            return Screen.SCALE_CHOOSER;
        } else if (drillType == 10 || drillType == 11) {
            return Screen.OPTIONS;
        }
        return null;
    }
}
