package unnamed;

import com.zalberio.completetrainerapps.App;

import java.util.Locale;

/**
 * The settings store (called AppInfoStore by some callers): loads the plain preferences into
 * AppInfo and writes single settings back. The decompiled library helpers that shared this file
 * (JSON values, path data, focus search, coroutine errors, dynamite loader) were called by no app
 * code and were removed.
 */
public final class ServiceNotifier {
    private ServiceNotifier() {
    }
    public static void loadSettings(AppInfo appInfo) {
        int previousTheme = appInfo.theme;
        // Stored values are numeric strings. A non-numeric value makes parseInt throw.
        appInfo.theme = Integer.parseInt(App.getStringPref("theme", "0"));

        String language = App.getStringPref("language", null);
        // First run only: derives a language from the system locale and stores it, so later runs
        // read the stored choice.
        if(language == null) {
            Locale locale = Locale.getDefault();

            String localeg = locale.getLanguage(),
                    country = locale.getCountry();

            int defaultLanguage;

            if(localeg.equals("fr")) {
                defaultLanguage = 1;
            } else if(localeg.equals("de")) {
                defaultLanguage = 3;
            } else if(localeg.equals("id") || localeg.equals("in")) {
                defaultLanguage = 12;
            } else if(localeg.equals("it")) {
                defaultLanguage = 13;
            } else if(localeg.equals("es")) {
                defaultLanguage = 2;
            } else if(localeg.equals("nl")) {
                defaultLanguage = 14;
            } else if(localeg.equals("pl")) {
                defaultLanguage = 7;
            } else if(localeg.equals("pt") && country.equals("BR")) {
                defaultLanguage = 6;
            } else if(localeg.equals("uk")) {
                defaultLanguage = 9;
            } else if(localeg.equals("ru")) {
                defaultLanguage = 10;
            } else {
                defaultLanguage = 0;
            }

            App.setStringPref("language", "" + defaultLanguage);
            appInfo.language = defaultLanguage;
        } else {
            appInfo.language = Integer.parseInt(language);
        }

        String noteNames = App.getStringPref("note_names", null);
        if(noteNames == null) {
            int defaultNoteNames;
            // The defaults depend on appInfo.language, so the language has to be resolved first.
            switch (appInfo.language) {
                case 1:
                    defaultNoteNames = 1;
                    break;
                case 3:
                case 5:
                case 7:
                    defaultNoteNames = 3;
                    break;
                case 6:
                    defaultNoteNames = 5;
                    break;
                case 2:
                case 11:
                case 13:
                    defaultNoteNames = 4;
                    break;
                case 9:
                    defaultNoteNames = 9;
                    break;
                case 10:
                    defaultNoteNames = 10;
                    break;
                default:
                    defaultNoteNames = 0;
                    break;
            }

            App.setStringPref("note_names", "" + defaultNoteNames);
            appInfo.noteNames = defaultNoteNames;
        } else {
            appInfo.noteNames = Integer.parseInt(noteNames);
        }

        String chordNoteNames = App.getStringPref("chord_note_names", null);
        if(chordNoteNames == null) {
            int defaultChordNoteNames;
            switch (appInfo.language) {
                case 3: // Deutsch
                case 7: // Polska
                    defaultChordNoteNames = 3;
                    break;
                default:
                    defaultChordNoteNames = 0;
                    break;
            }

            // Stored the same way as the other defaults, so later runs skip this branch.
            App.setStringPref("chord_note_names", "" + defaultChordNoteNames);
            appInfo.chordNoteNames = defaultChordNoteNames;
        } else {
            appInfo.chordNoteNames = Integer.parseInt(chordNoteNames);
        }

        appInfo.freeProgression = App.getBooleanPref("free_progression", false);

        appInfo.soundBank = Integer.parseInt(App.getStringPref("sound_bank", "0"));

        appInfo.randomSoundBankFrequency = App.getIntPref("random_sound_bank_frequency", 1);
        appInfo.randomExcludedSoundBanks = App.getStringPref("random_excluded_sound_banks", "");

        appInfo.playNotesInSpellingDrills = App.getBooleanPref("play_notes_in_spelling_drills", true);

        appInfo.intervalSustainMode = Integer.parseInt(App.getStringPref("interval_sustain_mode", "0"));
        appInfo.chordSustainMode = Integer.parseInt(App.getStringPref("chord_sustain_mode", "0"));

        appInfo.stopTheSoundWhenAQuestionEnds = Integer.parseInt(App.getStringPref("stop_the_sound_when_a_question_ends", "0"));

        appInfo.autoGoToNextQuestion = App.getBooleanPref("auto_go_to_next_question", false);

        appInfo.displaySchoolHomeCustomization = App.getBooleanPref("display_school_home_customization", true);
        appInfo.displaySchoolLeaderboards = App.getBooleanPref("display_school_leaderboards", true);

        appInfo.leaderboards = App.getBooleanPref("leaderboards", false);

        appInfo.cloudSync = App.getBooleanPref("cloud_sync", false);

        appInfo.useLowLatencyModeIfPossible = App.getBooleanPref("use_low_latency_mode_if_possible", true);
        appInfo.audioBufferSizeMultiplier = Integer.parseInt(App.getStringPref("audio_buffer_size_multiplier", "1"));

        appInfo.useAutomaticLatencyTuningIfPossible = App.getBooleanPref("use_automatic_latency_tuning_if_possible", true);

        appInfo.useMultipleAudioOutputs = App.getBooleanPref("use_multiple_audio_outputs", false);

        // Records the whole resolved settings string once all fields are loaded.
        MiscUtils.setCustomKey("Settings", appInfo.toString());
        // Lets a running activity see that the settings were reloaded
        appInfo.configVersion++;
    }

    public static void setLeaderboards(boolean enabled) {
        App.instance.appInfo.leaderboards = enabled;
        // Updates the in-memory value and the stored preference together, so the running app and
        // the next start agree.
        App.setBooleanPref("leaderboards", enabled);
    }

    public static void setRandomSoundBankFrequency(int frequency) {
        App.instance.appInfo.randomSoundBankFrequency = frequency;
        App.setIntPref("random_sound_bank_frequency", frequency);
    }

    public static void setSoundBank(int soundBank) {
        App.instance.appInfo.soundBank = soundBank;
        // Stored as a string because loadSettings reads it with getStringPref and parseInt.
        App.setStringPref("sound_bank", "" + soundBank);
    }
}
