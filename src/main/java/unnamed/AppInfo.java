package unnamed;

import android.os.Build;

/**
 * The app's settings and state held in memory. The settings fields are filled from the plain
 * preferences by ServiceNotifier.loadSettings; the others are set by App.
 */
public final class AppInfo {
    // Settings (preference keys in ServiceNotifier.loadSettings)
    public int theme;                   // 0 light, 1 dark, 9 follow the system, -1 not loaded yet
    public int language;                // 0 English, see App.applyLocale for the others
    public int noteNames;
    public int chordNoteNames;
    public boolean freeProgression;
    public int soundBank;               // -2 random sound bank
    public int randomSoundBankFrequency;    // questions between random sound bank changes, -1 never
    public String randomExcludedSoundBanks = "";
    public boolean playNotesInSpellingDrills = true;
    public int intervalSustainMode;
    public int chordSustainMode;
    public int stopTheSoundWhenAQuestionEnds;
    public boolean autoGoToNextQuestion;
    public boolean displaySchoolHomeCustomization = true;
    public boolean displaySchoolLeaderboards = true;
    public boolean leaderboards;
    public boolean cloudSync;
    public boolean useLowLatencyModeIfPossible = true;
    public int audioBufferSizeMultiplier = 1;
    public boolean useAutomaticLatencyTuningIfPossible = true;
    public boolean useMultipleAudioOutputs;

    // Raised each time the settings are loaded, so activities can see that they changed
    public int configVersion;

    // App state
    public int versionCode;
    public int appVersion;
    public int engineMode;
    public String lastUserId;
    public boolean rememberChoice;
    public int mustResetVersion;
    public int lastOutputRate;
    public int lastBufferMode;
    public boolean showTips;
    public boolean showHints;
    public boolean fastModeEnabled;
    public boolean duoMode;
    public String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;

    @Override
    public String toString() {
        return "theme=" + theme + ", language=" + language + ", noteNames=" + noteNames
                + ", chordNoteNames=" + chordNoteNames + ", freeProgression=" + freeProgression
                + ", soundBank=" + soundBank + ", randomSoundBankFrequency=" + randomSoundBankFrequency
                + ", randomExcludedSoundBanks=" + randomExcludedSoundBanks
                + ", playNotesInSpellingDrills=" + playNotesInSpellingDrills
                + ", intervalSustainMode=" + intervalSustainMode + ", chordSustainMode=" + chordSustainMode
                + ", stopTheSoundWhenAQuestionEnds=" + stopTheSoundWhenAQuestionEnds
                + ", autoGoToNextQuestion=" + autoGoToNextQuestion
                + ", displaySchoolHomeCustomization=" + displaySchoolHomeCustomization
                + ", displaySchoolLeaderboards=" + displaySchoolLeaderboards
                + ", leaderboards=" + leaderboards + ", cloudSync=" + cloudSync
                + ", useLowLatencyModeIfPossible=" + useLowLatencyModeIfPossible
                + ", audioBufferSizeMultiplier=" + audioBufferSizeMultiplier
                + ", useAutomaticLatencyTuningIfPossible=" + useAutomaticLatencyTuningIfPossible
                + ", useMultipleAudioOutputs=" + useMultipleAudioOutputs;
    }
}
