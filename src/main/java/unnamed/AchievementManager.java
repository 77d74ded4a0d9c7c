/*
 * Keeps achievement progress in preferences keyed by achievement id. The no-arg singleton loads
 * ids, internal ids and step totals from resource arrays, awardProgress and unlock write a status
 * and a last-updated time in seconds, and unlockAchievements recomputes progress from drill
 * results and answer counters. The same class also serves as a three-field node whose payload,
 * extra and holder mean different things per constructor, with kind recording the role. The
 * ClipSource methods, onEvent, build, discoverInitializers and initializeComponent each cast those
 * fields to the types their own constructor stores, so they only work on a node built that way.
 * getContextInstance supplies the node that the startup-initializer methods need.
 */
package unnamed;

import android.content.ClipDescription;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Trace;
import android.text.TextUtils;
import android.util.Log;

import androidx.startup.StartupException;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.facebook.FacebookException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

// Local achievement progress; instances made by the other constructors act in the role selected by kind.
public final class AchievementManager implements ClipSource {

    /**
     * Role of a node made by the other constructors; the no-argument constructor leaves it 0.
     */
    public int kind = 0;

    /**
     * Created lazily by getInstance; it holds the ids in payload, the internal ids in extra and
     * the step totals in holder as parallel arrays, which awardProgress and isUnlocked index
     * together.
     */
    public static volatile AchievementManager instance;

    /**
     * Created once by getContextInstance; the Context constructor gives it the layout that
     * discoverInitializers and initializeComponent cast to.
     */
    public static volatile AchievementManager contextInstance;

    /**
     * Meaning depends on the constructor: the achievement ids, the initializer result cache, a
     * Runnable, an EventWriter or a caller-supplied object; each method casts it to the type its
     * layout expects.
     */
    public Object payload;

    public Object extra;
    /**
     * Third slot; it holds the step totals, the application Context, a latch for onEvent, a
     * Priority for build or a link Uri, depending on how the node was built.
     */
    public Object holder;

    /**
     * Guards only the creation of contextInstance; getInstance locks the class object instead, so
     * the two singletons never wait on each other.
     */
    public static final Object instanceLock = new Object();

    public static AchievementManager fallbackInstance;
    public static AchievementManager backupInstance;
    public static final MultiComparator worker = new MultiComparator(2);

    /**
     * Preference key for the epoch second of an achievement's last status change, built from a
     * prefix, the id and a suffix.
     */
    public static String lastUpdatedKey(String achievementId) {
        return StringUtils.concat("achievement_", achievementId, "_lastUpdated");
    }

    /**
     * Returns 0 when nothing is stored, so the earlier-time checks in awardProgress and unlock
     * never write for an id that has no stored time.
     */
    public static long getLastUpdated(String achievementId) {
        return App.getEncryptedLongPref(lastUpdatedKey(achievementId), 0L);
    }

    /**
     * Preference key for stored progress; awardProgress stores step counts and unlock stores 1
     * under this same key, so the two methods share one value per id.
     */
    public static String statusKey(String achievementId) {
        return StringUtils.concat("achievement_", achievementId, "_status");
    }

    /**
     * Looks up a string resource whose name is the id followed by _title.
     */
    public static int getTitleResId(String achievementId) {
        return MultiTypeHolder.getResourceIdByName(achievementId + "_title", "string");
    }

    public static AchievementManager getInstance() {
        // double-check locking (only if variable is volatile)
        if (AchievementManager.instance == null) {
            synchronized (AchievementManager.class) {
                if (AchievementManager.instance == null) {
                    // The no-arg constructor reads resources through App.instance, so the
                    // application object must exist before the first call.
                    AchievementManager.instance = new AchievementManager();
                }
            }
        }
        return AchievementManager.instance;
    }

    /**
     * Only the first Context passed in is used; later calls get the same node whatever context
     * they supply.
     */
    public static AchievementManager getContextInstance(Context context) {
        if (AchievementManager.contextInstance == null) {
            synchronized (instanceLock) {
                if (AchievementManager.contextInstance == null) {
                    AchievementManager.contextInstance = new AchievementManager(context);
                }
            }
        }
        return AchievementManager.contextInstance;
    }

    /**
     * Returns true only when the stored count rises. Example: total 100, stored 40, progress 150
     * clamps to 100, which is above 40, so 100 and the current second are stored and, with notify,
     * a toast is queued. A second call with 150 clamps to 100 again, is not greater, and returns
     * false.
     */
    public static boolean awardProgress(int achievementResId, boolean notify, int progress) {
        String string = App.instance.getResources().getString(achievementResId);
        // Seconds since the epoch; it is taken before the zero check, so it is the time of the
        // call.
        long autocorrectionTimeReward = System.currentTimeMillis() / 1000L;

        // Zero progress returns before any preference is read or written.
        if (progress == 0) {
            return false;
        }

        // The stored count is read only when isUnlocked finds the id with a positive step total;
        // otherwise the comparison starts from 0.
        int stepsForAchievement = !getInstance().isUnlocked(string) ? 0 : App.getEncryptedIntPref(
                statusKey(string), 0).intValue();

        AchievementManager instance2 = getInstance();

        int index = ArrayUtils.indexOf((String[]) instance2.payload, string);
        // An unknown id gets a total of 0, so positive progress clamps to 0, never exceeds the
        // stored value, and the call returns false.
        int totalSteps = (index == -1) ? 0 : ((int[]) instance2.holder)[index];
        int clampedProgress = Math.min(progress, totalSteps);

        if (clampedProgress > stepsForAchievement) {
            App.setEncryptedIntPref(statusKey(string), clampedProgress);
            App.setEncryptedLongPref(lastUpdatedKey(string), autocorrectionTimeReward);

            // A toast is queued only when this call brings the count exactly to the total and
            // notify is set: the id goes on the pending list and a task is posted to the main
            // thread.
            if (clampedProgress == totalSteps && notify) {
                ToastManager queue = ToastManager.getInstance();
                ((ArrayList) queue.pendingToasts).add(string);

                App.postToMainThread(new TaskRunnable2(5, queue));
            }
            return true;
        }

        // a completed achievement keeps the earliest recorded time
        if (clampedProgress == totalSteps
                && autocorrectionTimeReward < getLastUpdated(string)) {
            App.setEncryptedLongPref(lastUpdatedKey(string), autocorrectionTimeReward);
        }
        return false;
    }

    /**
     * Returns true only on the first call for an id whose stored status is below 1. Status 0
     * becomes 1 with the current second; a status of 1, or a higher count from awardProgress, is
     * left unchanged.
     */
    public static boolean unlock(int achievementResId, boolean notify) {
        String string = App.instance.getResources().getString(achievementResId);
        long autocorrectionTimeReward = System.currentTimeMillis() / 1000L;

        String strStatusKey = statusKey(string);

        if (App.getEncryptedIntPref(strStatusKey, 0).intValue() < 1) {
            App.setEncryptedIntPref(strStatusKey, 1);
            App.setEncryptedLongPref(lastUpdatedKey(string), autocorrectionTimeReward);

            if (notify) {
                ToastManager queue = ToastManager.getInstance();
                ((ArrayList) queue.pendingToasts).add(string);

                App.postToMainThread(new TaskRunnable2(5, queue));
            }
            return true;
        }

        // an unlocked achievement keeps the earliest recorded time
        if (autocorrectionTimeReward < getLastUpdated(string)) {
            App.setEncryptedLongPref(lastUpdatedKey(string), autocorrectionTimeReward);
        }
        return false;
    }

    /**
     * Recomputes achievements without notifying, since every call here passes false. Each award
     * only raises stored values, so repeated calls keep what was already reached.
     */
    public static void unlockAchievements() {
        int fiveStarPercent;
        int completionPercent;

        // Any positive easy-drill completion also unlocks the beginning achievement, and any
        // positive five-star percent unlocks two more.
        int easyCompletion = EasyDrill.getTotalCompletionPercent();
        if (easyCompletion > 0) {
            awardProgress(R.string.achievement_easy_rider, false, easyCompletion);
            unlock(R.string.achievement_every_journey_has_a_beginning, false);
        }

        int easyFiveStar = EasyDrill.getTotal5StarPercent();
        if (easyFiveStar > 0) {
            awardProgress(R.string.achievement_it_was_easy_indeed, false, easyFiveStar);
            unlock(R.string.achievement_to_err_is_human_im_not, false);
            unlock(R.string.achievement_this_is_not_luck, false);
        }

        int intTotal = DrillNumber.getTotalCompletionPercent();
        if (intTotal > 0) {
            awardProgress(R.string.achievement_complete_ear_trainer_master, false, intTotal);
            unlock(R.string.achievement_every_journey_has_a_beginning, false);
        }

        int intTotal5 = DrillNumber.getTotalFiveStarPercent();
        if (intTotal5 > 0) {
            awardProgress(R.string.achievement_chuck_norris, false, intTotal5);
            unlock(R.string.achievement_to_err_is_human_im_not, false);
            unlock(R.string.achievement_this_is_not_luck, false);
        }

        // For levels 1 to 4, positive completion and five-star percentages each feed one
        // achievement.
        int level1Completion = DrillNumber.getChapterCompletionPercent(1);
        if (level1Completion > 0) {
            awardProgress(R.string.achievement_level_1_master, false, level1Completion);
        }
        int level1FiveStar = DrillNumber.getChapterFiveStarPercent(1);
        if (level1FiveStar > 0) {
            awardProgress(R.string.achievement_too_easy, false, level1FiveStar);
        }
        int level2Completion = DrillNumber.getChapterCompletionPercent(2);
        if (level2Completion > 0) {
            awardProgress(R.string.achievement_level_2_master, false, level2Completion);
        }
        int level2FiveStar = DrillNumber.getChapterFiveStarPercent(2);
        if (level2FiveStar > 0) {
            awardProgress(R.string.achievement_got_something_harder, false, level2FiveStar);
        }
        int level3Completion = DrillNumber.getChapterCompletionPercent(3);
        if (level3Completion > 0) {
            awardProgress(R.string.achievement_level_3_master, false, level3Completion);
        }

        int level3FiveStar = DrillNumber.getChapterFiveStarPercent(3);

        if (level3FiveStar > 0) {
            awardProgress(R.string.achievement_nope_that_was_still_easy, false, level3FiveStar);
        }

        int level4Completion = DrillNumber.getChapterCompletionPercent(4);
        if (level4Completion > 0) {
            awardProgress(R.string.achievement_level_4_master, false, level4Completion);
        }

        int level4FiveStar = DrillNumber.getChapterFiveStarPercent(4);
        if (level4FiveStar > 0) {
            awardProgress(R.string.achievement_where_is_the_challenge, false, level4FiveStar);
        }

        int i;
        // Any easy chapter at 100% completion unlocks every_chapter_has_an_ending. The first
        // chapter at 100% five-star unlocks perfection and stops the loop with i at most 12;
        // without that break, i ends at 13.
        for (i = 1; i <= 12; i++) {
            completionPercent = EasyDrill.getChapterCompletionPercent(i);
            if (completionPercent >= 100) {
                unlock(R.string.achievement_every_chapter_has_an_ending, false);
            }

            fiveStarPercent = EasyDrill.getChapter5StarPercent(i);
            if (fiveStarPercent >= 100) {
                unlock(R.string.achievement_perfection_is_of_this_world, false);
                break;
            }
        }

        // the DrillNumber chapters are only checked when the loop above found no perfect chapter
        if (i > 12) {
            // The break below leaves only the chapter loop, so later levels are still scanned.
            for (int level = 1; level <= 4; level++) {
                for (int chapter = 1; chapter <= DrillNumber.getLevelCount(level); chapter++) {
                    if (DrillNumber.getCompletionPercent(level, chapter) >= 100) {
                        unlock(R.string.achievement_every_chapter_has_an_ending, false);
                    }
                    if (DrillNumber.getFiveStarPercent(level, chapter) >= 100) {
                        unlock(R.string.achievement_perfection_is_of_this_world, false);
                        break;
                    }
                }
            }
        }

        // Records each drill type that has a positive score in any easy or numbered drill; only
        // the key set is used later.
        HashMap<Integer, Boolean> map = new HashMap<>();

        // Set at the first drill, easy or numbered, whose stored timeBonus is at least 2000. After
        // that the per-drill preference reads are skipped, but the drill-type scan goes on.
        boolean bIsUnlocked = false;

        for (int chapter = 1; chapter <= 12; chapter++) {
            for (int position = 1; position <= EasyDrill.getChapterSize(chapter); position++) {

                // Easy-drill preference keys put easy_ before the drill id; numbered drills below
                // use the bare id.
                int drillId = EasyDrill.toDrillId(chapter, position);
                if (EasyDrill.getDrillScore(drillId).intValue() > 0) {
                    Integer drillType = EasyDrill.getDrillType(drillId);
                    map.put(drillType, true);
                }

                if (!bIsUnlocked) {

                    new HashMap<>();

                    App.getEncryptedIntPref("easy_" + drillId + "_stars", 0);
                    App.getEncryptedIntPref("easy_" + drillId + "_score", 0);
                    int timeBonus = App.getEncryptedIntPref("easy_" + drillId + "_timeBonus", 0);
                    App.getEncryptedIntPref("easy_" + drillId + "_numberOfQuestions", 0);
                    App.getEncryptedIntPref("easy_" + drillId + "_numberOfCorrectQuestions", 0);
                    App.getEncryptedIntPref("easy_" + drillId + "_averageResponseTime", 0);
                    App.getEncryptedIntPref("easy_" + drillId + "_minimumResponseTime", 0);
                    App.getEncryptedIntPref("easy_" + drillId + "_maximumResponseTime", 0);

                    if (timeBonus >= 2000) {
                        bIsUnlocked = true;
                    }
                }
            }
        }

        for (int level = 1; level <= 4; level++) {
            for (int chapter = 1; chapter <= DrillNumber.getLevelCount(level); chapter++) {
                for (int exercise = 1; exercise <= DrillNumber.getExerciseCount(level, chapter); exercise++) {
                    // Covers every exercise of every chapter in levels 1 to 4, with the counts
                    // taken from DrillNumber.
                    int drillId2 = DrillNumber.makeDrillId(level, chapter, exercise);
                    if (DrillNumber.getScore(drillId2).intValue() > 0) {
                        Integer drillType2 = DrillNumber.getDrillType(drillId2);
                        map.put(drillType2, true);
                    }

                    if (!bIsUnlocked) {
                        new HashMap<>();

                        App.getEncryptedIntPref(drillId2 + "_stars", 0);
                        App.getEncryptedIntPref(drillId2 + "_score", 0);
                        int timeBonus = App.getEncryptedIntPref(drillId2 + "_timeBonus", 0);
                        App.getEncryptedIntPref(drillId2 + "_numberOfQuestions", 0);
                        App.getEncryptedIntPref(drillId2 + "_numberOfCorrectQuestions", 0);
                        App.getEncryptedIntPref(drillId2 + "_averageResponseTime", 0);
                        App.getEncryptedIntPref(drillId2 + "_minimumResponseTime", 0);
                        App.getEncryptedIntPref(drillId2 + "_maximumResponseTime", 0);

                        if (timeBonus >= 2000) {
                            bIsUnlocked = true;
                        }
                    }
                }
            }
        }
        if (bIsUnlocked) {
            unlock(R.string.achievement_lucky_luke, false);
        }

        // Each type found is registered with ChainSolver, and its count then becomes progress for
        // polygamous, clamped inside awardProgress to that achievement's total.
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            ChainSolver.registerDrillType((Integer) it.next());
        }

        int drillTypeCount = ChainSolver.getDrillTypeCount();

        awardProgress(R.string.achievement_polygamous, false, drillTypeCount);

        // Capped counts feed five tiers. For example, 73 correct answers give 10, 50, 73, 73 and
        // 73, each clamped again to the tier's step total.
        int correctAnswers = App.getEncryptedIntPref("questions_answered_correctly", 0);

        if (correctAnswers > 0) {
            awardProgress(R.string.achievement_practice, false, Math.min(correctAnswers, 10));
            awardProgress(R.string.achievement_additional_practice, false, Math.min(correctAnswers, 50));
            awardProgress(R.string.achievement_further_practice, false, Math.min(correctAnswers, 100));
            awardProgress(R.string.achievement_and_even_further_practice, false, Math.min(correctAnswers, 500));
            awardProgress(R.string.achievement_makes_perfect, false, Math.min(correctAnswers, 1000));
        }

        // A streak of 10 unlocks this_is_not_luck; a streak of 50 or more also unlocks
        // two_headed_coin.
        int correctInARow = App.getEncryptedIntPref("questions_answered_correctly_in_a_row", 0);
        if (correctInARow >= 10) {
            unlock(R.string.achievement_this_is_not_luck, false);
        }
        if (correctInARow >= 50) {
            unlock(R.string.achievement_two_headed_coin, false);
        }

    }

    /**
     * Casts extra to ClipDescription, so a node whose extra holds another type throws
     * ClassCastException.
     */
    @Override
    public final ClipDescription getDescription() {
        return (ClipDescription) this.extra;
    }

    /**
     * Always returns null; the node holds no item.
     */
    @Override
    public final Object getItem() {
        return null;
    }

    /**
     * The content Uri comes from payload and the link Uri from holder, both cast the same way.
     */
    @Override
    public final Uri getContentUri() {
        return (Uri) this.payload;
    }

    @Override
    public final Uri getLinkUri() {
        return (Uri) this.holder;
    }

    /**
     * Counts down the latch in holder only for the event name "_ae"; other names, or a node
     * without a latch, do nothing.
     */
    public final void onEvent(String str, Bundle bundle) {
        CountDownLatch countDownLatch = (CountDownLatch) this.holder;
        if (countDownLatch == null || !"_ae".equals(str)) {
            return;
        }
        countDownLatch.countDown();
    }

    /**
     * The node holds nothing that needs releasing.
     */
    @Override
    public final void release() {
    }

    /**
     * Expects payload to be the backend name, extra the bytes and holder the Priority. Missing
     * names are gathered with leading spaces, so with both missing the text "Missing required
     * properties: backendName priority" goes to ErrorLogger.fail and null is returned.
     */
    public final TransportContext build() {
        String str =
                payload == null ? " backendName" : "";
        if (((Priority) holder) == null) {
            str = str.concat(" priority");
        }
        // extra is not checked, so the byte array may be null.
        if (str.isEmpty()) {
            return new TransportContext(
                    (String) this.payload, (byte[]) this.extra, (Priority) this.holder);
        }
        ErrorLogger.fail("Missing required properties:".concat(str));
        return null;
    }

    /**
     * Each bundle key whose value equals the androidx_startup string is loaded by name and, if it
     * implements Initializer, added to the set in extra. Each collected class is then created
     * through initializeComponent with one shared in-progress set.
     */
    public final void discoverInitializers(Bundle bundle) {
        HashSet<Class<?>> initializing = (HashSet<Class<?>>) extra;
        // The marker string is read before the null check, so holder must be a Context even when
        // the bundle is null.
        String startup = ((Context) holder).getString(R.string.androidx_startup);
        if (bundle == null) {
            return;
        }
        try {
            HashSet<Class<?>> dependencies = new HashSet<>();
            for (String key : bundle.keySet()) {
                String value = bundle.getString(key, null);
                if (startup.equals(value)) {
                    // A listed class that cannot be loaded stops discovery with StartupException;
                    // classes that load but are not Initializers are ignored.
                    Class<?> clazz = Class.forName(key);
                    if (androidx.startup.Initializer.class.isAssignableFrom(clazz)) {
                        initializing.add(clazz);
                    }
                }
            }

            for (Class<?> component : initializing) {
                initializeComponent(component, dependencies);
            }
        } catch (ClassNotFoundException exception) {
            throw new StartupException(exception);
        }
    }

    /**
     * Creates one initializer result, dependencies first, and caches it by class in payload. set
     * holds the classes on the current path: if A needs B and B needs A, then A is added, B is
     * added, A is met again and a cycle error is thrown.
     */
    public final Object initializeComponent(Class cls, HashSet set) {
        Object obj;
        HashMap app_setup_flows = (HashMap) this.payload;
        boolean tV2Enabled = androidx.tracing.Trace.isEnabled();
        try {
            if (tV2Enabled) {
                String simpleName = cls.getSimpleName();
                Trace.beginSection(simpleName);
            }
            if (set.contains(cls)) {
                String str = "Cannot initialize " + cls.getName() + ". Cycle detected.";
                throw new IllegalStateException(str);
            }
            // A cached result is returned as is, so each class's create runs at most once per
            // node.
            if (app_setup_flows.containsKey(cls)) {
                return app_setup_flows.get(cls);
            }
            // The class is marked before its dependencies are visited; this is what lets a path
            // back to it be detected.
            set.add(cls);

            try {
                Class<?>[] parameterTypes = {};
                // Needs a declared no-argument constructor. A missing constructor, or any failure
                // in a dependency or in create, including a nested cycle error, is wrapped in
                // StartupException.
                Constructor declaredConstructor = cls.getDeclaredConstructor(parameterTypes);
                Object[] objArr = {};
                androidx.startup.Initializer initializer = (androidx.startup.Initializer) declaredConstructor.newInstance(objArr);
                List dependencies = initializer.dependencies();
                if (!dependencies.isEmpty()) {
                    Iterator it = dependencies.iterator();
                    while (it.hasNext()) {
                        Class dependency = (Class) it.next();
                        if (!app_setup_flows.containsKey(dependency)) {
                            initializeComponent(dependency, set);
                        }
                    }
                }
                // create receives the application Context from holder; only after it returns is
                // the class taken off the path and cached.
                obj = initializer.create((Context) this.holder);
                set.remove(cls);
                app_setup_flows.put(cls, obj);
            } catch (Throwable th) {
                throw new StartupException(th);
            }
            return obj;
        } finally {
            // Runs on every exit, including the early return and thrown exceptions.
            Trace.endSection();
        }
    }

    /**
     * Stores a non-null backend name for build; null is reported through ErrorLogger.reportNull
     * and leaves payload unchanged.
     */
    public final void setBackendName(String str) {
        if (str != null) {
            this.payload = str;
        } else {
            ErrorLogger.reportNull("Null backendName");
        }
    }

    /**
     * Entry j of the ids, internal ids and steps arrays describes the same achievement.
     */
    public AchievementManager() {
        Resources res = App.instance.getApplicationContext().getResources();

        // names are read from the xml file
        String[] payloadArr = res.getStringArray(R.array.achievement_ids);

        // internal names are also read from the xml file
        String[] extraArr = res.getStringArray(R.array.achievement_internal_ids);

        // steps are read from the xml file as strings and then parsed into ints
        String[] steps_strings = res.getStringArray(R.array.achievement_steps);
        // Sized by the ids. achievement_steps needs at least that many entries, or
        // ArrayIndexOutOfBoundsException is thrown, and each entry must parse as an int, or
        // NumberFormatException is thrown.
        int[] steps = new int[payloadArr.length];

        for (int j = 0; j < payloadArr.length; j++) {
            steps[j] = Integer.parseInt(steps_strings[j]);
        }
        payload = payloadArr;
        extra = extraArr;
        holder = steps;
    }

    /**
     * Checks the step totals in holder, not stored progress: true when the id is listed with a
     * positive total, false for an unlisted id.
     */
    public boolean isUnlocked(String available) {
        int n = ArrayUtils.indexOf((String[]) payload, available);
        if (n == -1) {
            return false;
        }
        return ((int[]) holder)[n] > 0;
    }

    /**
     * Keeps the three maps in payload, extra and holder, in the order given.
     */
    public AchievementManager(HashMap notSupportedInPrerelease, HashMap newlyInitializedComponentsCache, HashMap discoveredDependenciesCache, String str, String str2, String str3) {
        kind = 3;
        payload = notSupportedInPrerelease;
        extra = newlyInitializedComponentsCache;
        holder = discoveredDependenciesCache;
    }

    /**
     * Builds the layout for discoverInitializers and initializeComponent: the application Context
     * in holder, the discovered-class set in extra and the result cache in payload.
     */
    public AchievementManager(Context context) {
        kind = 1;
        holder = context.getApplicationContext();
        extra = new HashSet<>();
        payload = new HashMap<>();
    }

    /**
     * The Runnable goes in payload, with an empty thread-safe list in extra and an empty map in
     * holder.
     */
    public AchievementManager(Runnable runnable) {
        kind = 13;
        extra = new CopyOnWriteArrayList<>();
        holder = new HashMap<>();
        payload = runnable;
    }

    /**
     * General constructor; kind records the role of the three fields.
     */
    public AchievementManager(Object obj, Object obj2, Object obj3, int i) {
        kind = i;
        payload = obj;
        extra = obj2;
        holder = obj3;
    }

    /**
     * Sets only payload; extra and holder stay null.
     */
    public AchievementManager(Object obj) {
        kind = 11;
        payload = obj;
    }

    /**
     * Leaves all three fields null.
     */
    public AchievementManager(int i) {
        kind = i;
    }

    /**
     * The EventWriter goes in payload; extra and holder are set to null.
     */
    public AchievementManager(EventWriter eventWriter) {
        kind = 2;
        extra = null;
        holder = null;
        payload = eventWriter;
    }
}
