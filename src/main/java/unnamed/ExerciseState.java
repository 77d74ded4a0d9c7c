package unnamed;

/**
 * Sound settings of the exercise on screen, read by App.getAudioSession: whether it forces the
 * default sound bank, and the bank it uses when the settings leave the choice to it (-1 none).
 */
public final class ExerciseState {
    public boolean useDefaultSoundBank;
    public int soundBank = -1;
}
