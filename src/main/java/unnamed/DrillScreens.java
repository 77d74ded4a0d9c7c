package unnamed;

/**
 * Maps a drill type (1-11, see Screen) to its drill screen.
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
}
