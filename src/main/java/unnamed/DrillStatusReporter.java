/*
 * Logs analytics for a drill being played. It first logs one event naming the drill kind and its
 * id, then logs select-content events for custom-drill status, theme, cloud sync, leaderboards,
 * free progression and sound bank. The drill inputs are fixed by the constructor, while app-wide
 * state is read from App.instance each time run executes.
 */
package unnamed;

import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.CustomProgram;

public final class DrillStatusReporter implements Runnable {
    public final ArcadeDrill arcadeDrill;
    public final EasyDrill easyDrill;
    public final int drillId;
    public final DrillNumber drillNumber;
    public final CustomDrill customDrill;
    public final boolean infinite;
    public final CustomProgram program;
    public final boolean saved;

    public DrillStatusReporter(CustomProgram program, CustomDrill customDrill, ArcadeDrill arcadeDrill, EasyDrill easyDrill, int drillId, DrillNumber drillNumber, boolean infinite, boolean saved) {
        this.program = program;
        this.customDrill = customDrill;
        this.arcadeDrill = arcadeDrill;
        this.easyDrill = easyDrill;
        this.drillId = drillId;
        this.drillNumber = drillNumber;
        this.infinite = infinite;
        this.saved = saved;
    }

    @Override
    public final void run() {
        boolean hasProgram;
        SyncManager syncManager = App.instance.getSyncState();
        AppInfo appInfo = App.instance.appInfo;
        MultiTarget tracker = MultiTarget.getInstance();
        boolean isArcade = true;
        if (this.program != null) {
            hasProgram = true;
        } else {
            hasProgram = false;
        }
        boolean isCustom = this.customDrill != null;
        if (this.arcadeDrill == null) {
            isArcade = false;
        }
        int drillId = this.drillId;
        // The drill kind is chosen in priority order: program, custom, arcade, easy, then plain
        // numbered drill; only the first match is logged.
        if (hasProgram) {
            tracker.logEventWithId(drillId, "custom_program_drill", "playing");
        } else if (isCustom) {
            tracker.logEventWithId(drillId, "custom_drill", "playing");
        } else if (isArcade) {
            tracker.logEventWithId(this.arcadeDrill.number, "arcade_drill", "playing");
        } else if (this.easyDrill != null) {
            // Easy drill numbers are offset by 6000, so easy drill 3 is logged as 6003.
            tracker.logEventWithId(this.easyDrill.number + 6000, "easy_drill", "playing");
        } else {
            // This branch dereferences drillNumber, so a caller that passes none of the other
            // drill kinds must supply it.
            tracker.logEventWithId(this.drillNumber.number, "drill", "playing");
        }
        if (isCustom) {
            tracker.logSelectContent("custom_drill_infinite_status", "playing", this.infinite ? "infinite" : "finite");
        }
        // Saved status is reported only for a standalone custom drill, not for one inside a
        // program.
        if (isCustom && !hasProgram) {
            tracker.logSelectContent("custom_drill_saved_status", "playing", this.saved ? "saved" : "not_saved");
        }
        if (hasProgram) {
            // Records whether the signed-in user is the program's creator.
            tracker.logSelectContent("custom_drill_creator_status", "playing", this.program.getCreator() == syncManager.user.getUID() ? "creator" : "not_creator");
        }
        // Theme value 1 maps to dark, 9 maps to system, and any other value maps to light.
        tracker.logSelectContent("theme", "using", appInfo.theme == 1 ? "dark" : appInfo.theme == 9 ? "system" : "light");
        tracker.logSelectContent("cloud", "status", CloudSyncManager.isCloudSyncAvailable() ? "enabled" : "disabled");
        tracker.logSelectContent("leaderboards", "status", appInfo.leaderboards ? "enabled" : "disabled");
        tracker.logSelectContent("free_progression", "status", appInfo.freeProgression ? "enabled" : "disabled");
        int soundBank = appInfo.soundBank;
        String soundBankName;
        // -2 marks a random sound bank, which has no name entry; any other value is checked before
        // it indexes SOUND_BANK_NAMES.
        if (soundBank == -2) {
            soundBankName = "random";
        } else {
            SoundBankUtil.checkSoundBankIndex(soundBank);
            soundBankName = SoundBankUtil.SOUND_BANK_NAMES[soundBank];
        }
        tracker.logSelectContent("sound_bank", "using", soundBankName);
        // In random mode, randomSoundBankFrequency is also logged as the event value.
        if (appInfo.soundBank == -2) {
            tracker.logEventWithId(appInfo.randomSoundBankFrequency, "random_sound_bank_frequency", "using");
        }
    }
}
