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
public final class AchievementManager implements AnalyticsReceiver, AnalyticsLogger, InstanceProvider, ClipSource, GraphUserCallback, NetworkResponseCallback {

    /**
     * Selects the branch taken by get() and toString(); the no-argument constructor leaves it 0.
     */
    public int kind = 0;

    public static volatile AchievementManager instance;

    /**
     * Kept apart from instance and guarded by instanceLock, so the two lazy singletons never block
     * each other.
     */
    public static volatile AchievementManager contextInstance;

    public Object payload;

    public Object extra;
    public Object holder;

    public static final Object instanceLock = new Object();

    public static AchievementManager fallbackInstance;
    public static AchievementManager backupInstance;
    public static final FileAcceptFilter taskRunner = new FileAcceptFilter(1);
    public static final MultiComparator worker = new MultiComparator(2);
    public static final HostRef scheduler = new HostRef(6);

    /**
     * Preference key for the achievement's stored update time, in seconds since the epoch.
     */
    public static String lastUpdatedKey(String achievementId) {
        return StringHelper.concat("achievement_", achievementId, "_lastUpdated");
    }

    /**
     * Returns 0 when no time was ever stored for this id.
     */
    public static long getLastUpdated(String achievementId) {
        return App.getEncryptedLongPref(lastUpdatedKey(achievementId), 0L);
    }

    public static String statusKey(String achievementId) {
        return StringHelper.concat("achievement_", achievementId, "_status");
    }

    public static int getTitleResId(String achievementId) {
        return MultiTypeHolder.getResourceIdByName(achievementId + "_title", "string");
    }

    /**
     * The constructor reads resources through App.instance, so the first call must come after
     * App.instance is set.
     */
    public static AchievementManager getInstance() {
        // double-check locking (only if variable is volatile)
        if (AchievementManager.instance == null) {
            synchronized (AchievementManager.class) {
                if (AchievementManager.instance == null) {
                    AchievementManager.instance = new AchievementManager();
                }
            }
        }
        return AchievementManager.instance;
    }

    /**
     * Only the context of the first call is used; later calls get the same instance whatever
     * context they pass.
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
     * Creates an empty marker file whose name carries the session id. A null argument does
     * nothing, and an I/O failure is only logged.
     */
    public static void persistSessionId(EventWriter writer, String str, String str2) {
        if (str == null || str2 == null) {
            return;
        }
        try {
            writer.getFile(str, "aqs." + str2).createNewFile();
        } catch (IOException e) {
            Log.w("FirebaseCrashlytics", "Failed to persist App Quality Sessions session id.", e);
        }
    }

    /**
     * Raises the stored progress for the achievement named by the resource string. Returns true
     * only when the stored value grew.
     */
    public static boolean awardProgress(int achievementResId, boolean notify, int progress) {
        String string = App.instance.getResources().getString(achievementResId);
        long autocorrectionTimeReward = System.currentTimeMillis() / 1000L;

        // Zero progress never changes anything, not even the stored time.
        if (progress == 0) {
            return false;
        }

        // The stored status is read only when the id has a configured step count above zero;
        // otherwise progress is compared against 0.
        int stepsForAchievement = !getInstance().isUnlocked(string) ? 0 : App.getEncryptedIntPref(
                statusKey(string), 0).intValue();

        AchievementManager instance2 = getInstance();

        int index = ArrayUtils.indexOf((String[]) instance2.payload, string);
        // An id missing from the configured list counts as having 0 steps, so it never gains
        // progress.
        int totalSteps = (index == -1) ? 0 : ((int[]) instance2.holder)[index];
        // Progress beyond the total is cut off; for example, 130 reported against 100 steps stores
        // 100.
        int clampedProgress = Math.min(progress, totalSteps);

        if (clampedProgress > stepsForAchievement) {
            String tag = AppConfig.tag;
            App.setEncryptedIntPref(statusKey(string), clampedProgress);
            App.setEncryptedLongPref(lastUpdatedKey(string), autocorrectionTimeReward);

            // A notification is queued only on reaching the total. Once the stored value equals
            // the total, no later call can exceed it, so this fires at most once.
            if (clampedProgress == totalSteps && notify) {
                QueuedCallback queue = QueuedCallback.getInstance();
                ((ArrayList) queue.items).add(string);

                App.postToMainThread(new TaskRunnable2(5, queue));
            }
            return true;
        }

        // a completed achievement keeps the earliest recorded time
        if (clampedProgress == totalSteps
                && autocorrectionTimeReward < getLastUpdated(string)) {
            String tag = AppConfig.tag;
            App.setEncryptedLongPref(lastUpdatedKey(string), autocorrectionTimeReward);
        }
        return false;
    }

    /**
     * Sets a one-step achievement to 1 and returns true only on the first call; later calls can
     * only move the stored time earlier.
     */
    public static boolean unlock(int achievementResId, boolean notify) {
        String string = App.instance.getResources().getString(achievementResId);
        long autocorrectionTimeReward = System.currentTimeMillis() / 1000L;

        String strStatusKey = statusKey(string);

        if (App.getEncryptedIntPref(strStatusKey, 0).intValue() < 1) {
            String tag = AppConfig.tag;
            App.setEncryptedIntPref(strStatusKey, 1);
            App.setEncryptedLongPref(lastUpdatedKey(string), autocorrectionTimeReward);

            if (notify) {
                QueuedCallback queue = QueuedCallback.getInstance();
                ((ArrayList) queue.items).add(string);

                App.postToMainThread(new TaskRunnable2(5, queue));
            }
            return true;
        }

        // an unlocked achievement keeps the earliest recorded time
        if (autocorrectionTimeReward < getLastUpdated(string)) {
            String tag = AppConfig.tag;
            App.setEncryptedLongPref(lastUpdatedKey(string), autocorrectionTimeReward);
        }
        return false;
    }

    /**
     * Rebuilds achievement state from stored drill results with notify off, so nothing is queued.
     * Progress only rises, so repeated calls store nothing new unless a result improved.
     */
    public static void unlockAchievements() {
        int fiveStarPercent;
        int completionPercent;
        String packageName = AppConfig.tag;

        int easyCompletion = EasyDrill.getTotalCompletionPercent();
        // Any positive completion also unlocks the first-step achievement.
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

        // Declared outside the loop so its value afterwards shows whether the loop broke early. A
        // value of 13 means every chapter was checked without finding a perfect one.
        int i;
        for (i = 1; i <= 12; i++) {
            completionPercent = EasyDrill.getChapterCompletionPercent(i);
            if (completionPercent >= 100) {
                unlock(R.string.achievement_every_chapter_has_an_ending, false);
            }

            fiveStarPercent = EasyDrill.getChapter5StarPercent(i);
            if (fiveStarPercent >= 100) {
                unlock(R.string.achievement_perfection_is_of_this_world, false);
                // Stops at the first perfect chapter, so this loop does not check completion of
                // the chapters after it.
                break;
            }
        }

        // the DrillNumber chapters are only checked when the loop above found no perfect chapter
        if (i > 12) {
            for (int level = 1; level <= 4; level++) {
                for (int chapter = 1; chapter <= DrillNumber.getLevelCount(level); chapter++) {
                    if (DrillNumber.getCompletionPercent(level, chapter) >= 100) {
                        unlock(R.string.achievement_every_chapter_has_an_ending, false);
                    }
                    if (DrillNumber.getFiveStarPercent(level, chapter) >= 100) {
                        unlock(R.string.achievement_perfection_is_of_this_world, false);
                        // Leaves only the chapter loop; the remaining levels are still scanned.
                        break;
                    }
                }
            }
        }

        // Used as a set whose keys are the weights and types of every drill scored above zero.
        // Both kinds share one map, so an equal integer counts once.
        HashMap<Integer, Boolean> map = new HashMap<>();

        boolean bIsUnlocked = false;

        for (int chapter = 1; chapter <= 12; chapter++) {
            for (int position = 1; position <= EasyDrill.getChapterSize(chapter); position++) {

                int drillId = EasyDrill.toDrillId(chapter, position);
                if (EasyDrill.getDrillScore(drillId).intValue() > 0) {
                    Integer drillWeight = EasyDrill.getDrillWeight(drillId);
                    map.put(drillWeight, true);
                }

                // The flag is shared by both loops. Once one drill has a time bonus of 2000 or
                // more, no further bonus reads are made.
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
            // Unlocked when any drill of either kind reached a time bonus of 2000.
            unlock(R.string.achievement_lucky_luke, false);
        }

        // Each scored key is registered before the count is read below.
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            ChainSolver.registerDrillType((Integer) it.next());
        }

        int drillTypeCount = ChainSolver.getDrillTypeCount();

        // Called even with a count of 0, in which case awardProgress returns at once.
        awardProgress(R.string.achievement_polygamous, false, drillTypeCount);

        int correctAnswers = App.getEncryptedIntPref("questions_answered_correctly", 0);

        if (correctAnswers > 0) {
            // Each tier is capped by its own count, and awardProgress then clamps it again to the
            // configured steps. With 73 correct answers the tiers receive 10, 50, 73, 73 and 73.
            awardProgress(R.string.achievement_practice, false, Math.min(correctAnswers, 10));
            awardProgress(R.string.achievement_additional_practice, false, Math.min(correctAnswers, 50));
            awardProgress(R.string.achievement_further_practice, false, Math.min(correctAnswers, 100));
            awardProgress(R.string.achievement_and_even_further_practice, false, Math.min(correctAnswers, 500));
            awardProgress(R.string.achievement_makes_perfect, false, Math.min(correctAnswers, 1000));
        }

        int correctInARow = App.getEncryptedIntPref("questions_answered_correctly_in_a_row", 0);
        // Thresholds are inclusive: a streak of exactly 10 unlocks the first achievement, and
        // exactly 50 the second.
        if (correctInARow >= 10) {
            unlock(R.string.achievement_this_is_not_luck, false);
        }
        if (correctInARow >= 50) {
            unlock(R.string.achievement_two_headed_coin, false);
        }

        String packageName2 = AppConfig.tag;
    }

    @Override
    public final ClipDescription getDescription() {
        return (ClipDescription) this.extra;
    }

    @Override
    public final Object getItem() {
        return null;
    }

    /**
     * Kind 15 builds a WorkScheduler; every other kind builds an EventStoreImpl. The three fields
     * must hold the matching provider types, or a cast fails.
     */
    @Override
    public final Object get() {
        switch (kind) {
            case 15:
                Context context = (Context) ((ValueProvider) payload).get();
                ActionDispatcher actionDispatcher = (ActionDispatcher) ((ValueProvider) extra).get();
                SchedulingConfig schedulingConfig = (SchedulingConfig) ((SessionManager) holder).get();
                return new WorkScheduler(context, actionDispatcher, schedulingConfig, 10);
            default:
                ClockSource clock = new ClockSource(11);
                SessionManager sessionManager = new SessionManager(10);
                StoreConfig storeConfig = (StoreConfig) ((ConfigProvider) payload).get();
                SchemaHelper schemaHelper = (SchemaHelper) ((SchemaProvider) extra).get();
                NameProvider nameProvider = (NameProvider) ((NameProvider) holder).get();
                return new EventStoreImpl(clock, sessionManager, storeConfig, schemaHelper, nameProvider);
        }
    }

    /**
     * Ignores source and headers. Forwards status, error and body with the stored name and list,
     * as set by the ServiceHost constructor.
     */
    @Override
    public final void forwardLog(
            String source, int status, Throwable error, byte[] body, Map headers) {
        ((ServiceHost) this.holder).handleResponse(
                true, status, error, body, (String) this.payload, (ArrayList) this.extra);
    }

    @Override
    public final Uri getContentUri() {
        return (Uri) this.payload;
    }

    /**
     * Completes the pending request with an error event of code 3. Its message is "Caught
     * exception", or "Caught exception: timeout" when the exception's message is "timeout".
     */
    @Override
    public final void logFacebookError(FacebookException facebookException) {
        LoginHandlerBase handler = (TokenLoginHandler) this.extra;
        LoginController controller = handler.getController();
        Request request = handler.getController().pendingRequest;
        String message = facebookException != null ? facebookException.getMessage() : null;
        ArrayList<String> parts = new ArrayList<>();
        parts.add("Caught exception");
        if (message != null) {
            parts.add(message);
        }
        String errorMessage = TextUtils.join(": ", parts);
        controller.complete(new Event(request, 3, null, null, errorMessage, null));
    }

    @Override
    public final Uri getLinkUri() {
        return (Uri) this.holder;
    }

    /**
     * Counts down only for "_ae", and only while logEventAndAwait has a latch set; other events
     * and late ones are ignored.
     */
    @Override
    public final void onEvent(String str, Bundle bundle) {
        CountDownLatch countDownLatch = (CountDownLatch) this.holder;
        if (countDownLatch == null || !"_ae".equals(str)) {
            return;
        }
        countDownLatch.countDown();
    }

    /**
     * A null user yields a null USER_ID. A user without a string "id" ends the request with the
     * same error event as logFacebookError.
     */
    @Override
    public final void onUserLoaded(JSONObject user) {
        Bundle bundle = (Bundle) this.payload;
        TokenLoginHandler handler = (TokenLoginHandler) this.extra;
        try {
            bundle.putString("com.facebook.platform.extra.USER_ID", user != null ? user.getString("id") : null);
            handler.onComplete((Request) this.holder, bundle);
        } catch (JSONException e) {
            LoginController controller = handler.getController();
            Request request = handler.getController().pendingRequest;
            String message = e.getMessage();
            ArrayList<String> parts = new ArrayList<>();
            parts.add("Caught exception");
            if (message != null) {
                parts.add(message);
            }
            String errorMessage = TextUtils.join(": ", parts);
            controller.complete(new Event(request, 3, null, null, errorMessage, null));
        }
    }

    @Override
    public final void release() {
    }

    /**
     * Collects the names of missing required fields, each with a leading space. With both missing,
     * the report reads "Missing required properties: backendName priority". The byte array may be
     * null.
     */
    public final TransportContextValue build() {
        String str =
                payload == null ? " backendName" : "";
        if (((DeliveryPriority) holder) == null) {
            str = str.concat(" priority");
        }
        if (str.isEmpty()) {
            return new TransportContextValue(
                    (String) this.payload, (byte[]) this.extra, (DeliveryPriority) this.holder);
        }
        Logger2.fail("Missing required properties:".concat(str));
        return null;
    }

    /**
     * Each bundle key whose value equals the androidx_startup string is taken as a class name.
     * Only ComponentInitializer subclasses are collected and then initialized. A null bundle does
     * nothing, and an unknown class name becomes a StartupException.
     */
    public final void discoverInitializers(Bundle bundle) {
        HashSet<Class<?>> initializing = (HashSet<Class<?>>) extra;
        String startup = ((Context) holder).getString(R.string.androidx_startup);
        if (bundle == null) {
            return;
        }
        try {
            HashSet<Class<?>> dependencies = new HashSet<>();
            for (String key : bundle.keySet()) {
                String value = bundle.getString(key, null);
                if (startup.equals(value)) {
                    Class<?> clazz = Class.forName(key);
                    if (ComponentInitializer.class.isAssignableFrom(clazz)) {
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
     * Synchronizing on extra lets only one call at a time own the latch in holder. The latch is
     * set before logEvent, so a callback during that call is counted. The wait is capped at 500
     * ms, and the latch is cleared afterwards.
     */
    @Override
    public final void logEventAndAwait(Bundle bundle) {
        synchronized (extra) {
            ParamBuilder logger = ParamBuilder.defaultLogger;
            logger.debug("Logging event _ae to Firebase Analytics with params " + bundle);
            this.holder = new CountDownLatch(1);
            ((RetryState) this.payload).logEvent(bundle);
            logger.debug("Awaiting app exception callback from Analytics...");
            try {
                if (((CountDownLatch) this.holder).await(500L, TimeUnit.MILLISECONDS)) {
                    logger.debug("App exception callback received from Analytics listener.");
                } else {
                    logger.warn("Timeout exceeded while awaiting app exception callback from Analytics listener.", null);
                }
            } catch (InterruptedException unused) {
                Log.e("FirebaseCrashlytics", "Interrupted while awaiting app exception callback from Analytics listener.", null);
            }
            this.holder = null;
        }
    }

    /**
     * payload caches created components by class. set holds the classes being created on the
     * current path, so meeting one again means a dependency cycle.
     */
    public final Object initializeComponent(Class cls, HashSet set) {
        Object obj;
        HashMap app_setup_flows = (HashMap) this.payload;
        boolean tV2Enabled = ReflectionInvoker.isEnabled();
        try {
            if (tV2Enabled) {
                String simpleName = cls.getSimpleName();
                Trace.beginSection(simpleName);
            }
            if (set.contains(cls)) {
                String str = "Cannot initialize " + cls.getName() + ". Cycle detected.";
                throw new IllegalStateException(str);
            }
            // A cached component is returned as is, so each class is created at most once per
            // cache.
            if (app_setup_flows.containsKey(cls)) {
                return app_setup_flows.get(cls);
            }
            set.add(cls);

            try {
                Class<?>[] parameterTypes = {};
                Constructor declaredConstructor = cls.getDeclaredConstructor(parameterTypes);
                Object[] objArr = {};
                ComponentInitializer initializer = (ComponentInitializer) declaredConstructor.newInstance(objArr);
                List dependencies = initializer.dependencies();
                // Dependencies are created first, depth first, so create() below runs only after
                // all of them are cached.
                if (!dependencies.isEmpty()) {
                    Iterator it = dependencies.iterator();
                    while (it.hasNext()) {
                        Class dependency = (Class) it.next();
                        if (!app_setup_flows.containsKey(dependency)) {
                            initializeComponent(dependency, set);
                        }
                    }
                }
                obj = initializer.create((Context) this.holder);
                // Removed from the path only after success, so sibling dependencies see the same
                // path.
                set.remove(cls);
                app_setup_flows.put(cls, obj);
            } catch (Throwable th) {
                throw new StartupException(th);
            }
            return obj;
        } finally {
            Trace.endSection();
        }
    }

    /**
     * Returns the entry stored under the key when it is of the requested class. Otherwise it
     * creates one with the key in its extras and replaces the old entry.
     */
    public final ResourceHolder obtainViewModel(Class cls, String str) {
        Codec factory = (Codec) this.extra;
        ResourceRegistry registry = (ResourceRegistry) this.payload;
        // getClass() here and below throws NullPointerException on a null value.
        registry.getClass();
        LinkedHashMap linkedHashMap = registry.entries;
        ResourceHolder model = (ResourceHolder) linkedHashMap.get(str);
        if (cls.isInstance(model)) {
            model.getClass();
            return model;
        }
        MutableExtras extras = new MutableExtras((ModelExtras) this.holder);
        LinkedHashMap linkedHashMap2 = (LinkedHashMap) extras.values;
        ExtrasKeys key = ExtrasKeys.MODEL_KEY;
        linkedHashMap2.put(key, str);
        try {
            model = factory.createWithExtras(cls, extras);
        } catch (AbstractMethodError e) {
            model = factory.create(cls);
        }
        model.getClass();
        ResourceHolder previous = (ResourceHolder) linkedHashMap.put(str, model);
        // The replaced entry is cleared, so it must not be used after this call.
        if (previous != null) {
            previous.clear();
        }
        return model;
    }

    /**
     * Logs at most one event per 1,800,000 ms (30 minutes) since the stamp in holder; -1 means
     * nothing logged yet. For example, a stamp of 1,000,000 and a current time of 2,500,000 differ
     * by 1,500,000, so nothing is logged.
     */
    public final synchronized void reportTiming(
            int opType, int outcome, long durationMs, long blockingDurationMs) {
        ((MeasurementHost) payload).clock.getClass();
        // elapsedRealtime counts from boot and is unaffected by wall-clock changes.
        long realtime = SystemClock.elapsedRealtime();
        if (((AtomicLong) holder).get() != -1 && realtime - ((AtomicLong) holder).get() <= 1800000) {
            return;
        }
        TelemetryEvent epochTiming = new TelemetryEvent(36301, opType, 0, durationMs, blockingDurationMs, null, null, 0, outcome);
        List timingEvents = Arrays.asList(epochTiming);
        TelemetryClient transportLogger = (TelemetryClient) this.extra;
        PendingResult transportFactoryProvider = transportLogger.log(new TelemetryData(0, timingEvents));
        QueuedCallback loggingCallback = new QueuedCallback(this, realtime);
        transportFactoryProvider.getClass();
        transportFactoryProvider.addListener(ExecutorHolder.DIRECT, loggingCallback);
    }

    /**
     * A null name is reported and leaves the previous value in place.
     */
    public final void setBackendName(String str) {
        if (str != null) {
            this.payload = str;
        } else {
            ErrorLogger.reportNull("Null backendName");
        }
    }

    /**
     * Kind 14 prints the name, then every value after the head node, as in "name{1, [2, 3]}".
     */
    @Override
    public final String toString() {
        switch (kind) {
            case 14:
                StringBuilder sb = new StringBuilder(32);
                sb.append((String) this.payload);
                sb.append('{');
                ImageLoader node = (ImageLoader) ((ImageLoader) this.extra).next;
                String str = "";
                while (node != null) {
                    Object obj = node.value;
                    sb.append(str);
                    if (obj != null && obj.getClass().isArray()) {
                        // Arrays print by content: int[]{2, 3} wrapped gives "[[2, 3]]", trimmed
                        // to "[2, 3]".
                        String strDeepToString = Arrays.deepToString(new Object[]{obj});
                        sb.append(strDeepToString, 1, strDeepToString.length() - 1);
                    } else {
                        sb.append(obj);
                    }
                    node = (ImageLoader) node.next;
                    str = ", ";
                }
                sb.append('}');
                return sb.toString();
            default:
                return super.toString();
        }
    }

    /**
     * The three arrays are read by the same index. achievement_steps must hold integers and be at
     * least as long as achievement_ids, or parseInt or the indexing throws.
     */
    public AchievementManager() {
        Resources res = App.instance.getApplicationContext().getResources();

        // names are read from the xml file
        String[] payloadArr = res.getStringArray(R.array.achievement_ids);

        // internal names are also read from the xml file
        String[] extraArr = res.getStringArray(R.array.achievement_internal_ids);

        // steps are read from the xml file as strings and then parsed into ints
        String[] steps_strings = res.getStringArray(R.array.achievement_steps);
        int[] steps = new int[payloadArr.length];

        for (int j = 0; j < payloadArr.length; j++) {
            steps[j] = Integer.parseInt(steps_strings[j]);
        }
        payload = payloadArr;
        extra = extraArr;
        holder = steps;
    }

    /**
     * True only when the id is listed and its configured step count is above zero; unknown ids
     * give false.
     */
    public boolean isUnlocked(String available) {
        int n = ArrayUtils.indexOf((String[]) payload, available);
        if (n == -1) {
            return false;
        }
        return ((int[]) holder)[n] > 0;
    }

    /**
     * The three strings are not stored.
     */
    public AchievementManager(HashMap notSupportedInPrerelease, HashMap newlyInitializedComponentsCache, HashMap discoveredDependenciesCache, String str, String str2, String str3) {
        kind = 3;
        payload = notSupportedInPrerelease;
        extra = newlyInitializedComponentsCache;
        holder = discoveredDependenciesCache;
    }

    /**
     * The stamp starts at -1, so reportTiming logs its first event.
     */
    public AchievementManager(Context context, MeasurementHost measurementHost) {
        kind = 19;
        holder = new AtomicLong(-1L);
        ClientOptions options = new ClientOptions("measurement:api");
        ApiSettings settings = ApiSettings.DEFAULT;
        ImageLoader api = TelemetryClient.API;
        extra = new TelemetryClient(context, null, api, options, settings);
        payload = measurementHost;
    }

    /**
     * Keeps the application context rather than the one passed in.
     */
    public AchievementManager(Context context) {
        kind = 1;
        holder = context.getApplicationContext();
        extra = new HashSet<>();
        payload = new HashMap<>();
    }

    public AchievementManager(Runnable runnable) {
        kind = 13;
        extra = new CopyOnWriteArrayList<>();
        holder = new HashMap<>();
        payload = runnable;
    }

    /**
     * extra serves only as the lock object in logEventAndAwait.
     */
    public AchievementManager(RetryState retryState) {
        kind = 5;
        extra = new Object();
        this.payload = retryState;
    }

    /**
     * General constructor; kind decides what get() and toString() do with the three fields.
     */
    public AchievementManager(Object obj, Object obj2, Object obj3, int i) {
        kind = i;
        payload = obj;
        extra = obj2;
        holder = obj3;
    }

    public AchievementManager(ServiceHost serviceHost, String str, ArrayList arrayList) {
        kind = 20;
        payload = str;
        extra = arrayList;
        holder = serviceHost;
    }

    public AchievementManager(Object obj) {
        kind = 11;
        payload = obj;
    }

    public AchievementManager(String str) {
        kind = 14;
        // extra and holder start as the same node; toString walks from the node after it.
        holder = extra = new ImageLoader(22);
        payload = str;
    }

    /**
     * All three fields stay null.
     */
    public AchievementManager(int i) {
        kind = i;
    }

    public AchievementManager(EventWriter eventWriter) {
        kind = 2;
        extra = null;
        holder = null;
        payload = eventWriter;
    }

    public AchievementManager(ResourceRegistry resourceRegistry, Codec codec) {
        this(resourceRegistry, codec, EmptyExtras.INSTANCE);
    }

    /**
     * A null registry or null extras are rejected here; codec is not checked.
     */
    public AchievementManager(ResourceRegistry resourceRegistry, Codec codec, ModelExtras modelExtras) {
        kind = 17;
        resourceRegistry.getClass();
        modelExtras.getClass();
        payload = resourceRegistry;
        extra = codec;
        holder = modelExtras;
    }
}
