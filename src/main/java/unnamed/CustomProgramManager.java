/*
 * Keeps the user's custom training programs and their per-drill scores in memory, loading them
 * from encrypted preferences in the constructor and writing them back as JSON through Moshi
 * adapters. The ordered ID list, each program, each program's scores and the cached drill titles
 * and descriptions sit under separate preference keys, so savePrograms, updateProgramCaches and
 * deleteProgram each write only their own part of that data. The reserved ID "0" is kept in the ID
 * list and skipped wherever real programs are read. Static helpers check navigation targets,
 * compute chapter progress, map a program's color and image codes to theme attributes or
 * drawables, and build launcher shortcuts.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.APIUser;
import com.zalberio.completetrainerapps.api.data.CustomProgram;
import com.zalberio.completetrainerapps.api.data.CustomProgramChapter;
import com.zalberio.completetrainerapps.api.data.CustomProgramDrill;
import com.zalberio.completetrainerapps.api.data.CustomProgramDrillScore;
import com.zalberio.completetrainerapps.api.data.CustomProgramScores;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class CustomProgramManager {
    /**
     * Programs keyed by program ID, filled by loadPrograms; an ID in programIds may have no entry
     * here when its stored JSON did not parse to an object.
     */
    public Hashtable<String, CustomProgram> programs;
    /**
     * Raw map from program ID to CustomProgramScores; every read casts the value back, so nothing
     * of another type may be stored here.
     */
    public Hashtable scoresByProgram;
    /**
     * Ordered program IDs as saved under "customPrograms"; loadPrograms makes sure it holds "0",
     * and that entry has no program behind it.
     */
    public List programIds;
    public boolean dirty = false;
    /**
     * Moshi adapters built once in the constructor and reused for every read and write of
     * programs, scores and the ID list.
     */
    public final JsonAdapter programStore;
    public final JsonAdapter scoresStore;
    public final JsonAdapter idListStore;
    /**
     * Current selection, cleared by clearInvalidSelection once the program, chapter, drill or
     * custom drill it refers to is gone.
     */
    public ClipboardState selection;

    /**
     * The adapters must exist before loadPrograms runs, because loading parses every stored JSON
     * string through them; any load failure surfaces here as a RuntimeException.
     */
    public CustomProgramManager() {
        Moshi registry = new Moshi.Builder().build();
        this.programStore = registry.adapter(CustomProgram.class);
        this.scoresStore = registry.adapter(CustomProgramScores.class);
        this.idListStore = registry.adapter(Types.newParameterizedType(List.class, String.class));
        this.loadPrograms();
    }

    /**
     * Lazily creates the list and puts "0" back into it when it is empty, so callers never receive
     * an empty or null list.
     */
    public final List getProgramIds() {
        if (this.programIds == null) {
            this.programIds = new ArrayList();
        }
        if (this.programIds.isEmpty()) {
            this.programIds.add("0");
        }
        return this.programIds;
    }

    /**
     * Lazy accessor so callers never get null, even before loadPrograms has filled the map.
     */
    public final Hashtable<String, CustomProgram> getPrograms() {
        if (this.programs == null) {
            this.programs = new Hashtable<>();
        }
        return this.programs;
    }

    /**
     * Returns the scores stored for the program, or registers a new empty CustomProgramScores
     * under that ID so later writes land in the shared map rather than in a lost object.
     */
    public final CustomProgramScores getOrCreateScores(String programId) {
        CustomProgramScores scores = (CustomProgramScores) this.getScoresMap().get(programId);
        if (scores == null) {
            scores = new CustomProgramScores();
            this.getScoresMap().put(programId, scores);
        }
        return scores;
    }

    /**
     * Lazy accessor for the scores map; getOrCreateScores and getDrillScore go through it, so they
     * work even when loading has not filled the map.
     */
    public final Hashtable getScoresMap() {
        if (this.scoresByProgram == null) {
            this.scoresByProgram = new Hashtable();
        }
        return this.scoresByProgram;
    }

    /**
     * Draws short IDs until one is not used by any drill in the program, in any chapter when it
     * has chapters; the loop body is empty because the condition both draws and tests the ID.
     */
    public static String generateDrillId(CustomProgram program) {
        String drillId;
        // noinspection StatementWithEmptyBody
        while (hasDrill(program, drillId = MultiTypeHolder.getInstance().createShortId())) ;

        return drillId;
    }

    /**
     * Like generateDrillId, but also rejects IDs used by drills in newDrills that are not yet in
     * the program, so a batch of new drills gets distinct IDs.
     */
    public static String generateUniqueDrillId(CustomProgram program, List newDrills) {
        // The ID must be unique within this program and among the given new drills as well.
        String drillId;
        boolean taken;

        do {
            drillId = MultiTypeHolder.getInstance().createShortId();
            taken = hasDrill(program, drillId);
            // The inner loop stops as soon as a match is found, leaving taken true so the outer
            // loop draws again.
            for (int i = 0; !taken && i < newDrills.size(); i++) {
                taken = ((CustomProgramDrill) newDrills.get(i)).getUID().equals(drillId);
            }
        } while (taken);

        return drillId;
    }

    /**
     * Searches every chapter for a chaptered program, otherwise only the program's own drill list;
     * the two layouts are never searched together.
     */
    public static boolean hasDrill(CustomProgram program, String drillId) {
        if (program.isWithChapters()) {
            for (CustomProgramChapter chapter : program.getChapters()) {
                if (chapter.getDrill(drillId) != null) {
                    return true;
                }
            }
        } else if (program.getDrill(drillId) != null) {
            return true;
        }
        return false;
    }

    /**
     * Walks the drills in program order and, for the second and each later drill sharing a UID
     * seen before, gives it a fresh ID through migrateDrillScore; the first drill with a given UID
     * keeps it. For example UIDs a, b, a leave the third drill renamed and the first untouched.
     */
    public final void migrateDuplicateDrills(CustomProgram program, CustomProgramScores scores) {
        ArrayList drillIds = new ArrayList();
        boolean migrationAPerformed = false;

        if (program.isWithChapters()) {
            for (CustomProgramChapter chapter : program.getChapters()) {
                for (CustomProgramDrill drill : chapter.getDrills()) {
                    // drillIds is a list, so each lookup is linear; the check happens before add
                    // so the first occurrence never counts as a duplicate.
                    if (drillIds.contains(drill.getUID())) {
                        // Migrate score
                        migrateDrillScore(program, scores, drill);
                        migrationAPerformed = true;
                    }
                    drillIds.add(drill.getUID());
                }
            }
        } else  {
            for (CustomProgramDrill drill : program.getDrills()) {
                if (drillIds.contains(drill.getUID())) {
                    // Migrate score
                    migrateDrillScore(program, scores, drill);
                    migrationAPerformed = true;
                }
                drillIds.add(drill.getUID());
            }
        }

        // The program and its scores are only rewritten when at least one drill was renamed, and
        // setVersion marks the program as changed.
        if (migrationAPerformed) {
            program.setVersion();
            this.updateProgramCaches(program.getUID(), true);
        }
    }

    /**
     * Generates an ID free within the program, then moves any score stored under the old ID to the
     * new one. Because the old ID is shared, the score previously read for the first drill with
     * that ID now belongs to the renamed drill. Scores may be null, in which case only the drill
     * is renamed.
     */
    public static void migrateDrillScore(CustomProgram program, CustomProgramScores scores, CustomProgramDrill drill) {
        String oldDrillId = drill.getUID();
        String newDrillId = generateDrillId(program);

        if (scores != null && scores.getScores().containsKey(oldDrillId)) {
            CustomProgramDrillScore score = scores.getScores().get(oldDrillId);
            scores.getScores().remove(oldDrillId);
            scores.setScore(newDrillId, score);
        }

        // The drill is renamed after the ID is generated, so the new ID is checked against the
        // program while the old ID is still in use.
        drill.setUID(newDrillId);
    }

    /**
     * Rebuilds the ID list, program map and scores map from encrypted preferences; both maps are
     * replaced, so earlier in-memory edits not yet saved are dropped.
     */
    public final void loadPrograms() {
        try {
            // A missing list defaults to "[]", giving an empty list; a JSON null yields null,
            // handled below.
            this.programIds = (List) this.idListStore.fromJson(App.getEncryptedStringPref("customPrograms", "[]", true));
            if (this.programIds == null) {
                this.programIds = new ArrayList();
            }

            if (!this.programIds.contains("0")) {
                this.programIds.add("0");
            }

            this.programs = new Hashtable<>();
            this.scoresByProgram = new Hashtable();

            // Each ID uses keys "customProgram_<id>" and "customProgram_<id>_scores"; missing keys
            // default to "{}", which parses into an empty object rather than null.
            for (Iterator programIdIterator = this.programIds.iterator(); programIdIterator.hasNext(); ) {
                String programId = (String) programIdIterator.next();
                if (programId.equals("0")) {
                    continue;
                }

                CustomProgram program = null;
                CustomProgramScores scores = null;

                // Program
                String programJson = App.getEncryptedStringPref("customProgram_" + programId, "{}", true);
                program = (CustomProgram) this.programStore.fromJson(programJson);
                if (program != null) {
                    this.programs.put(programId, program);
                }

                // Scores
                String scoresJson = App.getEncryptedStringPref("customProgram_" + programId + "_scores", "{}", true);
                scores = (CustomProgramScores) this.scoresStore.fromJson(scoresJson);
                if (scores != null) {
                    this.scoresByProgram.put(programId, scores);
                }

                // Duplicate-drill migration runs only after the scores are in the map, because
                // updateProgramCaches reads them from there when it saves a migrated program.
                if (program != null) {
                    this.migrateDuplicateDrills(program, scores);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Saves only the ID list; programs and scores are saved separately by updateProgramCaches. The
     * copy gives the adapter its own list to serialise.
     */
    public final void savePrograms() {
        String programIdsJson = this.idListStore.toJson(new ArrayList(this.programIds));

        App.setEncryptedStringPref("customPrograms", programIdsJson, true);
    }

    /**
     * Dereferences sync.user directly, so it must only be called with a signed-in user; the
     * callback receives this manager, the program ID and the transport target.
     */
    public final void fetchProgram(String programId, CETActivity activity, TransportTarget transport) {
        // Fetches the program's user list for "remove user". The dialog is shown before the
        // request is sent. The result is handled by ProgramFetchCallback; this requires a
        // signed-in user.
        activity.showProgressDialog(true, R.string.getting_user_list, false, null);
        SyncManager sync = App.instance.getSyncState();
        sync.api.getCustomProgramUsers(programId, sync.user.getUID(), sync.user.getSecret()).enqueue(new ProgramFetchCallback(this, programId, transport));
    }

    /**
     * The flags are passed through to BackgroundTask, which runs on the app's background thread,
     * so the caller returns before anything is written.
     */
    public final void runInBackground(String programId, boolean saveProgramList, boolean saveScores) {
        App.postToBackgroundThread(new BackgroundTask(this, programId, saveProgramList, saveScores));
    }

    /**
     * Writes one program to "customProgram_<id>" and, when saveScores is set, its scores to
     * "customProgram_<id>_scores"; an ID absent from the map writes nothing. The scores are read
     * from the map directly, so a program with no scores entry is serialised from null.
     */
    public final void updateProgramCaches(String programId, boolean saveScores) {
        CustomProgram program = this.programs.get(programId);
        if (program != null) {
            String programJson = this.programStore.toJson(program);
            App.setEncryptedStringPref("customProgram_" + programId, programJson, true);

            if (saveScores) {
                String scoresJson = this.scoresStore.toJson(
                        (CustomProgramScores) this.scoresByProgram.get(programId)
                );
                App.setEncryptedStringPref("customProgram_" + programId + "_scores", scoresJson, true);
            }

            // The drill titles and descriptions are cached while an activity is available.
            App app = App.instance;
            AppInfo appInfo = app.appInfo;
            int version = appInfo.language;
            // The note-name setting from AppInfo is what cacheDrillText receives as its platformId
            // argument.
            int platformID = appInfo.noteNames;
            CETActivity activity = app.currentActivity;
            if (activity != null) {
                if (program.isWithChapters()) {
                    Iterator chaptersIterator = program.getChapters().iterator();

                    while (chaptersIterator.hasNext()) {
                        CustomProgramChapter chapter = (CustomProgramChapter) chaptersIterator.next();
                        Iterator drillsIterator = chapter.getDrills().iterator();
                        while (drillsIterator.hasNext()) {
                            CustomProgramDrill drill = (CustomProgramDrill) drillsIterator.next();
                            cacheDrillText(program.getUID(), drill, platformID, activity);
                        }
                    }
                } else {
                    Iterator drillsIterator = program.getDrills().iterator();

                    while (drillsIterator.hasNext()) {
                        CustomProgramDrill drill = (CustomProgramDrill) drillsIterator.next();
                        cacheDrillText(program.getUID(), drill, platformID, activity);
                    }
                }
            }
        }
    }

    /**
     * The program's drill text is cleared before it leaves the map, because clearProgramText needs
     * its drill list to build each key. The ID list is saved after removal, then the program and
     * score preferences are removed.
     */
    public final void deleteProgram(String programId) {
        int programIndex = this.getProgramIds().indexOf(programId);
        if (programIndex >= 0) {
            this.getProgramIds().remove(programIndex);
        }

        CustomProgram program = this.getPrograms().get(programId);
        if (program != null) {
            clearProgramText(program);
        }
        this.getPrograms().remove(programId);
        this.getScoresMap().remove(programId);

        this.savePrograms();
        App.removeEncryptedPref("customProgram_" + programId);
        App.removeEncryptedPref("customProgram_" + programId + "_scores");
    }

    /**
     * Checks the selection from the outside in: program, then chapter, then drill, then custom
     * drill data. The first missing or deleted target sets the selection to null and stops, so
     * later checks run only when the earlier ones passed.
     */
    public final void clearInvalidSelection() {
        if (this.selection != null) {
            CustomProgram program = null;
            CustomProgramChapter chapter = null;

            if (this.selection.programUID != null) {
                program = this.getPrograms().get(this.selection.programUID);
                if (program == null || program.isMarkedForDeletion()) {
                    this.selection = null;
                    return;
                }
            }

            // A chapter in the selection only counts for a program that has chapters; otherwise
            // the whole selection is dropped.
            if (this.selection.chapterUID != null) {
                if (!program.isWithChapters()) {
                    this.selection = null;
                    return;
                }

                chapter = program.getChapter(this.selection.chapterUID);
                if (chapter == null) {
                    this.selection = null;
                    return;
                }
            }

            // The drill is looked up in the selected chapter when there is one, otherwise in the
            // program's own drill list.
            if (this.selection.drillUID != null && (chapter != null ?
                    chapter.getDrill(this.selection.drillUID)
                    : program.getDrill(this.selection.drillUID)) == null) {
                this.selection = null;
                return;
            }

            // Custom drill data that is null or empty also invalidates the selection.
            if (this.selection.customDrillUID != null) {
                String customDrill = DrillParser.getCustomDrillData(this.selection.customDrillUID);
                if (customDrill == null || customDrill.isEmpty()) {
                    this.selection = null;
                    return;
                }
            }
        }
    }

    /**
     * Checks the same path as validateSelection but passes scoring version 0, which skips the
     * scoring-version check.
     */
    public final boolean canSelect(String userId, String programId, String chapterId, String drillId) {
        return this.validateSelection(userId, programId, chapterId, drillId, 0L);
    }

    /**
     * Each failed check shows a message and navigates to the nearest level that still exists
     * before returning false: custom training for a missing program, the program for a missing
     * chapter, the chapter or program for a missing or changed drill. A missing user navigates
     * inside isUserAvailable.
     */
    public final boolean validateSelection(String userId, String programId, String chapterId, String drillId, long drillScoringVersion) {
        // Make sure a user is available
        if (!isUserAvailable(userId)) {
            return false;
        }

        CustomProgram program = this.getPrograms().get(programId);
        if (program == null || program.isMarkedForDeletion()) {
            MessageLogger.show(R.string.custom_program_unavailable);
            NavigationManager.getInstance().resetAndGoToCustomTraining(userId, false);
            return false;
        }

        CustomProgramChapter chapter = null;
        // Null and empty chapter IDs both mean no chapter was requested.
        if (chapterId != null && !chapterId.isEmpty()) {
            if (!program.isWithChapters()) {
                MessageLogger.show(R.string.custom_program_chapter_unavailable);
                NavigationManager.getInstance().navigateToCustomProgram(program, null, userId);
                return false;
            }

            chapter = program.getChapter(chapterId);
            if (chapter == null) {
                MessageLogger.show(R.string.custom_program_chapter_unavailable);
                NavigationManager.getInstance().navigateToCustomProgram(program, null, userId);
                return false;
            }
        }

        if (drillId != null && !drillId.isEmpty()) {
            CustomProgramDrill drill = chapter != null ?
                        chapter.getDrill(drillId)
                        : program.getDrill(drillId);
            if (drill == null) {
                MessageLogger.show(R.string.custom_program_drill_unavailable);
                // The chapter is passed on only for chaptered programs, so the caller returns to
                // the chapter view when it exists and to the program view otherwise.
                NavigationManager.getInstance().navigateToCustomProgram(program, program.isWithChapters() ? chapter : null, userId);
                return false;
            }

            // Make sure the requested scoring version of the drill matches the current version
            if (drillScoringVersion > 0 && drill.getScoringVersion() != drillScoringVersion) {
                MessageLogger.show(R.string.custom_program_drill_updated);
                NavigationManager.getInstance().navigateToCustomProgram(program, program.isWithChapters() ? chapter : null, userId);
                return false;
            }
        }

        return true;
    }

    /**
     * Does nothing for an unknown program. Clears the drill scores in place, stamps the reset with
     * the current time, sets the sync ID to -1 and saves program and scores in the background
     * without rewriting the ID list.
     */
    public final void resetScores(String programId) {
        CustomProgram program = this.getPrograms().get(programId);
        if (program == null) {
            return;
        }

        CustomProgramScores scores = this.getOrCreateScores(programId);
        scores.getScores().clear();

        program.setScoresResetId(System.currentTimeMillis());
        program.setScoresSyncId(-1L);

        this.runInBackground(program.getUID(), false, true);
    }

    /**
     * Removes scores whose drill no longer exists in the program or whose drill has a newer
     * scoring version than the score; for example a drill at version 3 drops a score recorded at
     * version 2. Returns true if anything was removed, so the caller knows whether to save.
     */
    public final boolean pruneOutdatedScores(String programId) {
        CustomProgram program = this.programs.get(programId);
        CustomProgramScores scores = (CustomProgramScores) this.scoresByProgram.get(programId);
        if (scores == null) {
            return false;
        }

        boolean changed = false;

        // Maps every drill UID to its current scoring version so each score entry is checked with
        // one lookup.
        Hashtable drillVersions = new Hashtable();

        if (program.isWithChapters()) {
            Iterator it = program.getChapters().iterator();
            while(it.hasNext()) {
                CustomProgramChapter chapter = (CustomProgramChapter) it.next();
                Iterator it2 = chapter.getDrills().iterator();
                while(it2.hasNext()) {
                    CustomProgramDrill drill = (CustomProgramDrill) it2.next();
                    drillVersions.put(drill.getUID(), drill.getScoringVersion());
                }
            }
        } else {
            Iterator it = program.getDrills().iterator();
            while(it.hasNext()) {
                CustomProgramDrill drill = (CustomProgramDrill) it.next();
                drillVersions.put(drill.getUID(), drill.getScoringVersion());
            }
        }

        // Removal goes through the iterator, which is the only way to drop entries from the map
        // while walking it without a ConcurrentModificationException.
        Iterator it = scores.getScores().entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            Long drillVersion = (Long) drillVersions.get(pair.getKey());
            if (drillVersion == null || drillVersion > ((CustomProgramDrillScore) pair.getValue()).getScoringVersion()) {
                it.remove();
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Returns IDs in stored order. "0" is always included; other IDs are dropped when their
     * program is marked for deletion, and for a student with school home customisation enabled,
     * also when isHiddenInHome returns true. IDs whose program failed to load are still listed.
     */
    public final ArrayList getVisibleProgramIds(APIUser user) {
        ArrayList visibleProgramIds = new ArrayList();

        Iterator programIdIterator = this.getProgramIds().iterator();
        String[] customization = null;
        if (user != null && user.isAStudent() && App.instance.appInfo.displaySchoolHomeCustomization) {
            customization = user.getHomeCustomizationArray();
        }
        while (programIdIterator.hasNext()) {
            String programId = (String) programIdIterator.next();
            if (!"0".equals(programId)) {
                CustomProgram program = this.getPrograms().get(programId);
                if (program == null || !program.isMarkedForDeletion()) {
                    if (customization == null) {
                        visibleProgramIds.add(programId);
                    } else if (!isHiddenInHome(programId, user, customization)) {
                        visibleProgramIds.add(programId);
                    }
                }
            } else {
                visibleProgramIds.add(programId);
            }
        }
        return visibleProgramIds;
    }

    /**
     * Color codes 1 to 5 map to red, orange, blue, green and arcade blue theme attributes; any
     * other code is recorded as an exception and falls back to red so drawing still proceeds.
     */
    public static int getBackgroundColor(Activity activity, CustomProgram program) {
        switch (program.getColor()) {
            case 1:
            return AppUtils.resolveThemeData(R.attr.BGS_Red, activity);
            case 2:
            return AppUtils.resolveThemeData(R.attr.BGS_Orange, activity);
            case 3:
            return AppUtils.resolveThemeData(R.attr.BGS_Blue, activity);
            case 4:
            return AppUtils.resolveThemeData(R.attr.BGS_Green, activity);
            case 5:
            return AppUtils.resolveThemeData(R.attr.BGS_ArcadeBlue, activity);
            default:
            MiscUtils.recordException(new RuntimeException("Invalid custom program color: " + program.getColor()));
            return AppUtils.resolveThemeData(R.attr.BGS_Red, activity);
        }
    }

    /**
     * Same color codes and fallback as getBackgroundColor, using the secondary theme attributes.
     */
    public static int getSecondaryColor(Activity activity, CustomProgram program) {
        switch (program.getColor()) {
            case 1:
            return AppUtils.resolveThemeData(R.attr.BGS_Secondary_Red, activity);
            case 2:
            return AppUtils.resolveThemeData(R.attr.BGS_Secondary_Orange, activity);
            case 3:
            return AppUtils.resolveThemeData(R.attr.BGS_Secondary_Blue, activity);
            case 4:
            return AppUtils.resolveThemeData(R.attr.BGS_Secondary_Green, activity);
            case 5:
            return AppUtils.resolveThemeData(R.attr.BGS_Secondary_ArcadeBlue, activity);
            default:
            MiscUtils.recordException(new RuntimeException("Invalid custom program color: " + program.getColor()));
            return AppUtils.resolveThemeData(R.attr.BGS_Secondary_Red, activity);
        }
    }

    /**
     * Uses the active drawable attribute set when isActive is true and the selector set otherwise;
     * both use the same color codes and the same red fallback as getBackgroundColor.
     */
    public static int getButtonBackground(Activity activity, CustomProgram program, boolean isActive) {
        if (isActive) {
            switch (program.getColor()) {
                case 1:
                return AppUtils.resolveThemeResourceId(R.attr.App_CustomDrillsFormItemButtonBackgroundActiveDrawable_Red, activity);
                case 2:
                return AppUtils.resolveThemeResourceId(R.attr.App_CustomDrillsFormItemButtonBackgroundActiveDrawable_Orange, activity);
                case 3:
                return AppUtils.resolveThemeResourceId(R.attr.App_CustomDrillsFormItemButtonBackgroundActiveDrawable_Blue, activity);
                case 4:
                return AppUtils.resolveThemeResourceId(R.attr.App_CustomDrillsFormItemButtonBackgroundActiveDrawable_Green, activity);
                case 5:
                return AppUtils.resolveThemeResourceId(R.attr.App_CustomDrillsFormItemButtonBackgroundActiveDrawable_Arcade, activity);
                default:
                MiscUtils.recordException(new RuntimeException("Invalid custom program color: " + program.getColor()));
                return AppUtils.resolveThemeResourceId(R.attr.App_CustomDrillsFormItemButtonBackgroundActiveDrawable_Red, activity);
            }
        } else {
            switch (program.getColor()) {
                case 1:
                return AppUtils.resolveThemeResourceId(R.attr.App_CustomDrillsFormItemButtonBackgroundSelectorDrawable_Red, activity);
                case 2:
                return AppUtils.resolveThemeResourceId(R.attr.App_CustomDrillsFormItemButtonBackgroundSelectorDrawable_Orange, activity);
                case 3:
                return AppUtils.resolveThemeResourceId(R.attr.App_CustomDrillsFormItemButtonBackgroundSelectorDrawable_Blue, activity);
                case 4:
                return AppUtils.resolveThemeResourceId(R.attr.App_CustomDrillsFormItemButtonBackgroundSelectorDrawable_Green, activity);
                case 5:
                return AppUtils.resolveThemeResourceId(R.attr.App_CustomDrillsFormItemButtonBackgroundSelectorDrawable_Arcade, activity);
                default:
                MiscUtils.recordException(new RuntimeException("Invalid custom program color: " + program.getColor()));
                return AppUtils.resolveThemeResourceId(R.attr.App_CustomDrillsFormItemButtonBackgroundSelectorDrawable_Red, activity);
            }
        }
    }

    /**
     * Without a sync state or signed-in user this navigates back to custom training as a side
     * effect, so callers only need to return on false.
     */
    public static boolean isUserAvailable(String userId) {
        SyncManager sync = App.instance.getSyncState();
        if (sync == null || sync.user == null) {
            NavigationManager.getInstance().resetAndGoToCustomTraining(userId, false);
            return false;
        }
        return true;
    }

    /**
     * Returns the drill after drillId: the next one in its chapter, or the first drill of the next
     * chapter when it was the last. The value from getDrillNumber or getChapterNumber is used as
     * the list index of the following item, so a drill numbered 3 gives the fourth drill. Null
     * means there is nothing after it, or the next chapter has no drills.
     */
    public static CustomProgramDrill findNextDrill(CustomProgram program, CustomProgramChapter chapter, String drillId) {
        if (program.isWithChapters()) {
            int currentDrillIndex = chapter.getDrillNumber(drillId);
            if (currentDrillIndex < chapter.getDrills().size()) {
                // Go to the next drill of the current chapter
                return chapter.getDrills().get(currentDrillIndex);
            } else {
                int currentChapterIndex = program.getChapterNumber(chapter.getUID());
                if (currentChapterIndex < program.getChapters().size()) {
                    CustomProgramChapter nextChapter = program.getChapters().get(currentChapterIndex);
                    if (!nextChapter.getDrills().isEmpty()) {
                        // Go to the first drill of the next chapter
                        return nextChapter.getDrills().get(0);
                    }
                }
            }
        } else {
            int currentDrillIndex = program.getDrillNumber(drillId);
            if (currentDrillIndex < program.getDrills().size()) {
                // Go to the next drill of the program
                return program.getDrills().get(currentDrillIndex);
            }
        }
        return null;
    }

    /**
     * Returns an empty string when no drill has been stored.
     */
    public static String getLastDrillId() {
        return App.getEncryptedStringPref("lastCustomProgramDrill", "", false);
    }

    /**
     * Known image names are returned unchanged; any other value, including a custom image name, is
     * recorded as an exception and mapped to "level1".
     */
    public static String imageKey(CustomProgram program) {
        switch (program.getImage()) {
            case "completeeartrainer":
                return "completeeartrainer";
            case "achievements":
                return "achievements";
            case "arcade":
                return "arcade";
            case "easy":
                return "easy";
            case "level1":
                return "level1";
            case "level2":
                return "level2";
            case "level3":
                return "level3";
            case "level4":
                return "level4";
            case "customdrills":
                return "customdrills";
        }
        MiscUtils.recordException(new RuntimeException("Invalid custom program image: " + program.getImage()));
        return "level1";
    }

    /**
     * Returns true when the customisation array holds "cp:" followed by the program ID; for ID 42
     * the entry "cp:42" matches. A null array is read from the user, so user must then be
     * non-null.
     */
    public static boolean isHiddenInHome(String programId, APIUser user, String[] customization) {
        if (customization == null) {
            customization = user.getHomeCustomizationArray();
        }
        String visibleProgramPrefix = "cp:";
        String visibleProgram = visibleProgramPrefix + programId;
        for (String s : customization) {
            if (visibleProgram.equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Custom images get the program's background colour first, so the view is coloured even when
     * the file is missing and nothing is loaded. Built-in names map to drawable resources, with
     * unknown names logged and shown as the level 1 image.
     */
    public static void loadProgramImage(CustomProgram program, ImageView imageView, CETActivity activity) {
        if (program.isCustomImage()) {
            imageView.setBackgroundColor(getBackgroundColor(activity, program));
            String path = SyncManager.getCustomImagePath(program.getImage());
            if (new File(path).exists()) {
                ImageLoader.load("file://" + SyncManager.getCustomImagePath(program.getImage()), imageView);
            }
        } else {
            String imageName;
            switch (program.getImage()) {
                case "completeeartrainer":
                imageName = "classic_mode";
                break;
                case "arcade":
                imageName = "arcade_mode";
                break;
                case "easy":
                imageName = "easy_mode";
                break;
                case "level1":
                imageName = "level1";
                break;
                case "level2":
                imageName = "level2";
                break;
                case "level3":
                imageName = "level3";
                break;
                case "level4":
                imageName = "level4";
                break;
                case "achievements":
                imageName = "achievements";
                break;
                case "customdrills":
                imageName = "custom_drills";
                break;
                default:
                MiscUtils.recordException(new RuntimeException("Invalid custom program image: " + program.getImage()));
                imageName = "level1";
            }
            imageView.setImageResource(MultiTypeHolder.getResourceIdByName(imageName, "drawable"));
        }
    }

    /**
     * Caches a drill's title and description text per program and drill ID so lists can read them
     * later without an activity. Title mode defaults to 1, so the type name is used unless mode 2
     * is set and a name exists. Description mode defaults to 0, which produces HTML coloured with
     * the theme's field-value colour; mode 1 uses the generated description and mode 2 the user's
     * text.
     */
    public static void cacheDrillText(String programId, CustomProgramDrill drill, int platformId, Activity activity) {
        CustomDrill customDrill = drill.getCustomDrill();

        // Title
        int mode = StringFormatter.getIntProperty(1, customDrill, "name");
        String title;
        if(mode == 2 && customDrill.getName() != null) {
            title = customDrill.getName();
        } else {
            title = customDrill.getTypeName();
        }
        App.setEncryptedStringPref("customProgram_" + programId + "_" + drill.getUID() + "_title", title, false);

        // Description
        int mode2 = StringFormatter.getIntProperty(0, customDrill, "description");
        String desc;
        if (mode2 == 1) {
            desc = customDrill.describe(platformId, activity);
        } else if (mode2 == 2) {
            desc = customDrill.getDescription();
        } else {
            desc = customDrill.getDescriptionHtml(platformId, activity, "<font color=\"" + AppUtils.toHexColor(AppUtils.resolveThemeData(R.attr.App_CardCustomDrillFieldValue, activity)) + "\">");
        }

        App.setEncryptedStringPref("customProgram_" + programId + "_" + drill.getUID() + "_desc", desc, false);
    }

    /**
     * Removes both cached strings for one drill; keys use the same
     * "customProgram_<program>_<drill>" prefix as cacheDrillText.
     */
    public static void clearDrillText(String programId, String drillId) {
        App.removeEncryptedPref("customProgram_" + programId + "_" + drillId + "_title");
        App.removeEncryptedPref("customProgram_" + programId + "_" + drillId + "_desc");
    }

    /**
     * Clears cached text for every drill, walking chapters when the program has them.
     */
    public static void clearProgramText(CustomProgram program) {
        if (program.isWithChapters()) {
            for (CustomProgramChapter chapter : program.getChapters()) {
                for (CustomProgramDrill drill : chapter.getDrills()) {
                    clearDrillText(program.getUID(), drill.getUID());
                }
            }
        } else {
            for (CustomProgramDrill drill : program.getDrills()) {
                clearDrillText(program.getUID(), drill.getUID());
            }
        }
    }

    /**
     * Returns null when no title has been cached for this drill.
     */
    public static String getDrillTitle(String programId, String drillId) {
        return App.getEncryptedStringPref("customProgram_" + programId + "_" + drillId + "_title", null, false);
    }

    /**
     * Returns null when no description has been cached for this drill.
     */
    public static String getDrillDesc(String programId, String drillId) {
        return App.getEncryptedStringPref("customProgram_" + programId + "_" + drillId + "_desc", null, false);
    }

    /**
     * Asks the launcher to pin a shortcut that opens the program through a VIEW intent with a
     * "shortcut_custom_program_<id>" URI. Does nothing when pinning is not supported. A custom
     * image is decoded, cut into a circle and used as the icon; if the file is missing or decoding
     * fails, the built-in icon for the program's image is used instead.
     */
    public static void addLauncherShortcut(CustomProgram program, SyncManager sync, Context context) {
        if (ArrayUtils.isRequestPinShortcutSupported(context)) {
            IconCompat icon = null;

            if (program.isCustomImage()) {
                String path = SyncManager.getCustomImagePath(program.getImage());
                if (new File(path).exists()) {
                    path = SyncManager.getCustomImagePath(program.getImage());

                    try {
                        Bitmap bitmap = AppUtils.toCircle(BitmapFactory.decodeFile(path));
                        // Makes a null bitmap throw inside the try block, so it takes the same
                        // fallback as a decoding error.
                        Objects.requireNonNull(bitmap);
                        icon = IconCompat.createWithBitmap(bitmap);
                    } catch (Exception e) {
                        // Falls back to the built-in shortcut icon below
                    }
                }
            }

            if (icon == null) {
                icon = IconCompat.createWithResource(context, getShortcutIconRes(program));
            }

            String shortcutId = "custom_program_" + program.getUID();
            String label = program.getDisplayName(sync.user.getUID());
            String long_label = program.getDisplayName(sync.user.getUID());

            Intent[] intents = {new Intent("android.intent.action.VIEW",
                    Uri.parse("shortcut_custom_program_" + program.getUID()),
                    context, CETActivity.class)};

            // The label comes from the display name for the signed-in user; an empty name throws
            // before any request is made.
            if (TextUtils.isEmpty(label)) {
                throw new IllegalArgumentException("Shortcut must have a non-empty label");
            }
            if (intents.length == 0) {
                throw new IllegalArgumentException("Shortcut must have an intent");
            }

            int sdkInt = Build.VERSION.SDK_INT;
            Resources resources = null;
            // From API 26 the platform ShortcutManager builds and pins the shortcut directly;
            // long-lived status is set through the builder on API 29 and above and through an
            // extras bundle below that.
            if (sdkInt >= 26) {
                // Pin the shortcut through the platform shortcut manager
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, shortcutId)
                        .setShortLabel(label)
                        .setIntents(intents);
                builder.setIcon(icon.toIcon(context));
                if (!TextUtils.isEmpty(long_label)) {
                    builder.setLongLabel(long_label);
                }
                if (!TextUtils.isEmpty(null)) {
                    builder.setDisabledMessage(null);
                }
                builder.setRank(0);
                if (sdkInt >= 29) {
                    builder.setLongLived(false);
                } else {
                    PersistableBundle extras = new PersistableBundle();
                    extras.putBoolean("extraLongLived", false);
                    builder.setExtras(extras);
                }
                if (sdkInt >= 33) {
                    builder.setExcludedFromSurfaces(0);
                }
                shortcutManager.requestPinShortcut(builder.build(), null);
            } else {
                // Older launchers: ShortcutManagerCompat installs the shortcut through the
                // launcher broadcast
                ShortcutManagerCompat.requestPinShortcut(context, new ShortcutInfoCompat.Builder(context, shortcutId)
                        .setShortLabel(label).setLongLabel(long_label).setIntents(intents).setIcon(icon).build(), null);
            }
        }
    }

    /**
     * Replaces the app's whole dynamic shortcut set with a single shortcut for this program, using
     * the built-in icon even for programs with custom images; requires API 25 and pinning support.
     */
    public static void updateDynamicShortcut(CustomProgram program, SyncManager sync, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && ArrayUtils.isRequestPinShortcutSupported(context)) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            ShortcutInfo shortcut = new ShortcutInfo.Builder(context, "custom_program_" + program.getUID())
                    .setIcon(Icon.createWithResource(context, getShortcutIconRes(program)))
                    .setShortLabel(program.getDisplayName(sync.user.getUID()))
                    .setLongLabel(program.getDisplayName(sync.user.getUID()))
                    .setIntent(new Intent("android.intent.action.VIEW",
                            Uri.parse("shortcut_custom_program_" + program.getUID()),
                            context, CETActivity.class))
                    .build();
            ArrayList shortcuts = new ArrayList();
            shortcuts.add(shortcut);
            shortcutManager.setDynamicShortcuts(shortcuts);
        }
    }

    /**
     * Unknown image names share the level 1 shortcut icon with "level1" itself, and no exception
     * is recorded here.
     */
    public static int getShortcutIconRes(CustomProgram program) {
        String name;
        switch (program.getImage()) {
            case "completeeartrainer":
            name = "ic_shortcut_classic";
            break;
            case "arcade":
            name = "ic_shortcut_arcade";
            break;
            case "easy":
            name = "ic_shortcut_continue";
            break;
            case "level1":
            default:
            name = "ic_shortcut_level1";
            break;
            case "level2":
            name = "ic_shortcut_level2";
            break;
            case "level3":
            name = "ic_shortcut_level3";
            break;
            case "level4":
            name = "ic_shortcut_level4";
            break;
            case "achievements":
            name = "ic_shortcut_achievements";
            break;
            case "customdrills":
            name = "ic_shortcut_custom_training";
            break;
        }
        return MultiTypeHolder.getResourceIdByName(name, "drawable");
    }

    /**
     * Brings a drill's settings in line with the program: removes "score", sets a default question
     * count when scoring is on and zero when it is off, and fills or removes the star thresholds.
     * With 10 questions the defaults are 2, 4 and 7 wrong answers for 4, 3 and 2 stars. The result
     * is serialised back into the drill, so edits to the custom drill object alone are not kept.
     */
    public static void normalizeDrillSettings(CustomProgram program, CustomProgramDrill drill) {
        CustomDrill customDrill = drill.getCustomDrill();
        customDrill.removeProperty("score");

        if (program.isScoringEnabled()) {
            if (customDrill.getInteger("questions", 0) <= 0) {
                customDrill.putInteger("questions", CustomDrill.getUnitsPerType(customDrill.type));
            }
        } else {
            if (customDrill.getInteger("questions", 0) > 0) {
                customDrill.putInteger("questions", 0);
            }
        }

        if (program.areStarsEnabled()) {
            int questions = customDrill.getInteger("questions", -1);

            if (customDrill.getInteger("maxWrongAnswers_4stars", -1) < 0) {
                customDrill.putInteger("maxWrongAnswers_4stars", Math.min(questions - 1, 2));
            }

            if (customDrill.getInteger("maxWrongAnswers_3stars", -1) < 0) {
                customDrill.putInteger("maxWrongAnswers_3stars", Math.min(questions - 2, 4));
            }

            if (customDrill.getInteger("maxWrongAnswers_2stars", -1) < 0) {
                customDrill.putInteger("maxWrongAnswers_2stars", Math.min(questions - 3, 8));
            }

            // A forced time limit of 1 is only added when stars are enabled and the program
            // requires stars, and only if no value is set.
            if (program.getRequiredStars() > 0) {
                if (customDrill.getInteger("forcedTimeLimit", -1) < 0) {
                    customDrill.putInteger("forcedTimeLimit", 1);
                }
            }
        } else {
            customDrill.removeProperty("maxWrongAnswers_4stars");
            customDrill.removeProperty("maxWrongAnswers_3stars");
            customDrill.removeProperty("maxWrongAnswers_2stars");
            customDrill.removeProperty("forcedTimeLimit");
        }

        drill.setCustomDrillString(customDrill.serialize());
    }

    /**
     * Without a loaded manager, decides from the stored ID list. For a student with school home
     * customisation it parses the list and looks for an ID other than "0" that isHiddenInHome
     * returns false for. Otherwise, or when parsing fails, it checks whether the raw text holds
     * any letter or digit 1 to 9, so a list holding only "0" gives false.
     */
    public static boolean hasAnyCustomPrograms() {
        APIUser user = App.instance.getSyncState().user;
        CustomProgramManager programManager = App.instance.getUserData(false);
        if (programManager == null) {
            if (user != null && user.isAStudent() && App.instance.appInfo.displaySchoolHomeCustomization) {
                JsonAdapter idListStore = new Moshi.Builder().build().adapter(Types.newParameterizedType(List.class, String.class));
                try {
                    List ids = (List) idListStore.fromJson(App.getEncryptedStringPref("customPrograms", "[]", true));

                    if (ids == null || ids.isEmpty()) {
                        return false;
                    }

                    String[] customization = user.getHomeCustomizationArray();

                    for (Object o : ids) {
                        String id = (String) o;
                        if ("0".equals(id)) {
                            continue;
                        }

                        if (isHiddenInHome(id, user, customization)) {
                            continue;
                        }

                        return true;
                    }

                    return false;
                } catch (IOException e) {
                    // Falls back to checking the stored list text below
                }
            }

            return App.getEncryptedStringPref("customPrograms", "[]", true).matches(".*[a-zA-Z1-9].*");
        } else {
            // getVisibleProgramIds always includes "0" when it is present, so two or more entries
            // mean at least one other program is visible.
            return programManager.getVisibleProgramIds(user).size() >= 2;
        }
    }

    /**
     * Sums the drill scores of the whole program, through chapters when present; drills without
     * scores add 0.
     */
    public final int getProgramScore(CustomProgram program) {
        int score = 0;
        if (program.isWithChapters()) {
            for(CustomProgramChapter chapter : program.getChapters()) {
                score += this.getChapterScore(chapter, program.getUID());
            }
        } else {
            for(CustomProgramDrill drill : program.getDrills()) {
                score += this.getDrillScore(program.getUID(), drill.getUID());
            }
        }
        return score;
    }

    public final int getChapterScore(CustomProgramChapter chapter, String programId) {
        int score = 0;
        for(CustomProgramDrill drill : chapter.getDrills()) {
            score += this.getDrillScore(programId, drill.getUID());
        }
        return score;
    }

    /**
     * Returns 0 when the program has no scores entry or the drill has no score.
     */
    public final int getDrillScore(String programId, String drillId) {
        CustomProgramScores scores = (CustomProgramScores) this.getScoresMap().get(programId);
        if (scores == null) {
            return 0;
        }

        CustomProgramDrillScore score = scores.getScore(drillId);
        if (score == null) {
            return 0;
        }

        return score.getScore();
    }

    /**
     * With progressive unlocking, progression and stars all enabled, walks chapters in order: the
     * target is unlocked if every chapter before it is at 100 percent. Any earlier chapter below
     * 100, including an empty one at 0, locks it; otherwise every chapter counts as unlocked.
     */
    public final boolean isChapterUnlocked(CustomProgram program, CustomProgramChapter chapter) {
        // With progressive unlocking, every chapter before this one must be completed
        if (program.isProgressivelyUnlocked() && program.isProgressionEnabled() && program.areStarsEnabled()) {
            for (CustomProgramChapter chapter1 : program.getChapters()) {
                if (chapter1.getUID().equals(chapter.getUID())) {
                    return true;
                }

                int percentage = getChapterCompletionPercent(program, chapter1);
                if (percentage < 100) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A drill counts as complete when its stars reach the program's required stars.
     */
    public final int getChapterCompletionPercent(CustomProgram program, CustomProgramChapter chapter) {
        // Returns -1 if stars or progression are disabled.
        // Returns 0 if:
        // - chapter contains no drills
        // - scores are null

        if (program.areStarsEnabled() && program.isProgressionEnabled()) {
            if (chapter.getDrills().isEmpty()) {
                return 0;
            }
        }
        else {
            return -1;
        }

        CustomProgramScores scores = (CustomProgramScores) this.scoresByProgram.get(program.getUID());
        if (scores == null) {
            return 0;
        }

        int count = 0;
        for (CustomProgramDrill drill : chapter.getDrills()) {
            CustomProgramDrillScore score = scores.getScore(drill.getUID());
            if (score != null) {
                if (score.getStars() >= program.getRequiredStars()) {
                    count++;
                }
            }
        }

        // Integer division rounds down: 2 of 3 completed drills give 66.
        return count * 100 / chapter.getDrills().size();
    }

    /**
     * Same as getChapterCompletionPercent, except a drill counts only with 5 or more stars; 1 of 4
     * such drills gives 25.
     */
    public final int getChapterStarPercent(CustomProgram program, CustomProgramChapter chapter) {
        // Returns -1 if stars or progression are disabled.
        // Returns 0 if:
        // - chapter contains no drills
        // - scores are null

        if (program.areStarsEnabled() && program.isProgressionEnabled()) {
            if (chapter.getDrills().isEmpty()) {
                return 0;
            }
        }
        else {
            return -1;
        }

        CustomProgramScores scores = (CustomProgramScores) this.scoresByProgram.get(program.getUID());
        if (scores == null) {
            return 0;
        }

        int count = 0;
        for (CustomProgramDrill drill : chapter.getDrills()) {
            CustomProgramDrillScore score = scores.getScore(drill.getUID());
            if (score != null) {
                if (score.getStars() >= 5) {
                    count++;
                }
            }
        }

        return count * 100 / chapter.getDrills().size();
    }
}
