package unnamed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.os.Trace;
import android.view.Choreographer;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.CustomProgramScoresTask;
import com.zalberio.completetrainerapps.api.DataSyncTask;
import com.zalberio.completetrainerapps.api.UserDrillScoresTask;
import com.zalberio.completetrainerapps.fragments.ArcadeFragment;
import com.zalberio.completetrainerapps.fragments.ChaptersFragment;
import com.zalberio.completetrainerapps.fragments.EasyChaptersFragment;
import com.zalberio.completetrainerapps.fragments.LeaderboardFragment;
import com.zalberio.completetrainerapps.fragments.LeaderboardsFragment;
import com.zalberio.completetrainerapps.fragments.customdrills.ChordChooserFragment;
import com.zalberio.completetrainerapps.fragments.customdrills.CustomDrillFragment;
import com.zalberio.completetrainerapps.fragments.customdrills.IntervalChooserFragment;
import com.zalberio.completetrainerapps.fragments.customtraining.CustomProgramLeaderboardFragment;
import com.zalberio.completetrainerapps.fragments.customtraining.JoinCustomProgramFragment;
import com.zalberio.materialedittext.MaterialEditText;
import com.google.android.material.carousel.CarouselLayoutManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;

import kotlin.UninitializedPropertyAccessException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Runs one of several posted tasks, chosen by taskId, on the given target.
public final class TaskRunnable2 implements Runnable {
    /**
     * Selects the case in run(); target must have the type that case expects.
     */
    public final int taskId;
    public final Object target;

    public TaskRunnable2(int id, Object delegate) {
        this.taskId = id;
        this.target = delegate;
    }

    /**
     * Builds the emoji typeface and metadata, then reports exactly one of onLoaded or onFailed to
     * the holder's callback and calls cleanUp. Nothing is fetched if the callback is already null.
     */
    private final void loadEmojiFont() {
        AppCompatEmojiTask holder = (AppCompatEmojiTask) this.target;
        synchronized (holder.lock) {
            if (holder.callback == null) {
                return;
            }
        }
        try {
            FontResult fontResult = holder.fetchFont();
            int resultCode = fontResult.resultCode;
            // Result code 2 only acquires and releases holder.lock, so it cannot go on while
            // another thread holds that lock. As a non-zero code, it still ends in failure below.
            if (resultCode == 2) {
                Object obj = holder.lock;
                synchronized (obj) {
                    // only waits for the lock
                }
            }
            // Any code other than 0 becomes a RuntimeException, which the catch below turns into
            // onFailed.
            if (resultCode != 0) {
                throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
            }
            ConnectionHolder repo;
            try {
                // Each beginSection is closed in a finally, so the trace sections stay balanced
                // even when building throws.
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                EventLogger fontHelper = holder.fontHelper;
                Context context = holder.context;
                fontHelper.getClass();
                FontResult[] fonts = {fontResult};
                Typeface typeface = TypefaceFactory.impl.createFromFontInfo(context, fonts, 0);
                MappedByteBuffer buffer = CommonUtils.mapFile(holder.context, fontResult.uri);
                // Both the mapped file and the typeface are required; if either is null, a failure
                // is reported.
                if (buffer == null || typeface == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create");
                    repo = new ConnectionHolder(typeface, MetadataReader.read(buffer));
                } finally {
                    Trace.endSection();
                }
            } finally {
                Trace.endSection();
            }
            // The callback is re-read under the lock because it may have been cleared since the
            // first check.
            synchronized (holder.lock) {
                CallbackHolder s = holder.callback;
                if (s != null) {
                    s.onLoaded(repo);
                }
            }
            holder.cleanUp();
        } catch (Throwable throwable) {
            synchronized (holder.lock) {
                CallbackHolder s = holder.callback;
                if (s != null) {
                    s.onFailed(throwable);
                }
            }
            holder.cleanUp();
        }
    }

    private final void runIntervalChooserTask() {
        ((IntervalChooserFragment) this.target).updateIntervalChooser();
    }

    private final void setJoinCodeAndRefresh() {
        JoinCustomProgramFragment fragment = (JoinCustomProgramFragment) this.target;
        MaterialEditText code = (MaterialEditText) fragment.rootView.findViewById(R.id.code);
        String uid = fragment.shareUid;
        code.setText(uid);
        fragment.joinCustomProgram();
    }

    private final void enableLeaderboardButton() {
        ((LeaderboardFragment) this.target).reloadButton.setEnabled(true);
    }

    /**
     * Dispatches on taskId. Ids 0 to 28 pick a case, and any other id treats the target as a
     * LeaderboardsFragment. The target must be of the type its case casts to.
     */
    @Override
    public final void run() {
        int taskId = this.taskId;
        Object target = this.target;
        try {
            switch (taskId) {
                case 0:
                    ((CustomProgramScoresTask) target).callback.notifyError();
                    return;
                case 1:
                    ((UserDrillScoresTask) target).callback.notifyError();
                    return;
                case 2: {
                    DataSyncTask dataSyncTask = (DataSyncTask) target;
                    CETActivity currentActivity = App.instance.currentActivity;
                    SyncManager syncManager = dataSyncTask.helper;
                    boolean wasPending = syncManager.pendingSync;
                    // pendingSync must be read before it is reset below. The dialog is hidden only
                    // if a sync was pending and no further sync is queued.
                    if (wasPending && currentActivity != null && !syncManager.syncQueued) {
                        currentActivity.hideProgressDialog();
                    }
                    syncManager.pendingSync = false;
                    syncManager.syncWithDialog = true;
                    syncManager.syncQueued = false;
                    ArrayList callbacks = syncManager.pendingCallbacks;
                    if (callbacks != null) {
                        // The count is taken once, so callbacks added during the loop are not run
                        // here. They are still removed by the clear below.
                        int callbackCount = callbacks.size();
                        int index = 0;
                        while (index < callbackCount) {
                            SyncResultCallback callback = (SyncResultCallback) callbacks.get(index);
                            index++;
                            try {
                                callback.onSuccess();
                            } catch (Exception e) {
                                // a failing callback must not stop the others
                            }
                        }
                    }
                    // The field is re-read, so whichever list is current at this point is the one
                    // cleared.
                    ArrayList remainingCallbacks = syncManager.pendingCallbacks;
                    if (remainingCallbacks != null) {
                        remainingCallbacks.clear();
                    }
                    CustomProgramManager userData = App.instance.getUserData(false);
                    if (userData != null) {
                        userData.clearInvalidSelection();
                    }
                    // Both notifications can fire for a single sync when drills and programs both
                    // changed.
                    if (dataSyncTask.customDrillsChanged) {
                        String packageName = AppConfig.packageName;
                        if (currentActivity != null) {
                            currentActivity.notifyFragments(6);
                        }
                    }
                    if (dataSyncTask.customProgramsChanged) {
                        String packageName = AppConfig.packageName;
                        if (currentActivity != null) {
                            currentActivity.notifyFragments(7);
                            return;
                        }
                        return;
                    }
                    return;
                }
                case 3:
                    ((FinishListener) target).onSuccess();
                    return;
                case 4:
                    ((ServiceContainer) target).process();
                    return;
                case 5: {
                    AchievementToastTask achievementToastTask = (AchievementToastTask) target;
                    ArrayList queue = (ArrayList) achievementToastTask.queue;
                    if (queue.isEmpty()) {
                        return;
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    long nextShowTime = achievementToastTask.lastShown + 4000;
                    // Toasts are spaced at least 4000 ms apart. With lastShown at 10000 and now at
                    // 12500, this reposts itself after 1500 ms.
                    if (currentTimeMillis < nextShowTime) {
                        App.instance.getMainHandler().postDelayed(new TaskRunnable2(5, achievementToastTask), nextShowTime - currentTimeMillis);
                        return;
                    }
                    CETActivity currentActivity = App.instance.currentActivity;
                    // With no live activity, the achievement stays queued and nothing is
                    // rescheduled here.
                    if (currentActivity != null && !currentActivity.isFinishing()) {
                        // An achievement is removed from the queue only at the moment it is shown,
                        // and lastShown is updated with it.
                        String achievementId = (String) queue.remove(0);
                        achievementToastTask.lastShown = currentTimeMillis;
                        ViewGroup container = (ViewGroup) currentActivity.findViewById(R.id.achievement_unlock_toast_container);
                        ViewGroup toastView = (ViewGroup) currentActivity.getLayoutInflater().inflate(R.layout.achievement_unlock_toast, container, false);
                        int maxWidth = currentActivity.getResources().getDimensionPixelSize(R.dimen.achievement_unlock_toast_maxWidth);
                        // The toast is fixed to maxWidth only when the screen is wider than
                        // maxWidth plus both margins. With a maxWidth of 400 and margins of 16,
                        // that needs a width above 432.
                        int requiredWidth = currentActivity.getResources().getDimensionPixelSize(R.dimen.achievement_unlock_toast_marginHorizontal) * 2 + maxWidth;
                        if (currentActivity.setupHelper.getWidth() > requiredWidth) {
                            ViewGroup.LayoutParams layoutParams = toastView.getLayoutParams();
                            layoutParams.width = maxWidth;
                            toastView.setLayoutParams(layoutParams);
                        }
                        AchievementManager instance = AchievementManager.getInstance();
                        int indexOf = ArrayUtils.indexOf((String[]) instance.payload, achievementId);
                        String internalId = indexOf == -1 ? "" : ((String[]) instance.extra)[indexOf];
                        int titleResId = AchievementManager.getTitleResId(internalId);
                        TextView textView = (TextView) toastView.findViewById(R.id.achievement_title);
                        // A failing title lookup is logged with both ids and recorded. The toast
                        // is still shown.
                        try {
                            textView.setText(titleResId);
                        } catch (Exception e) {
                            CallbackHolder.logBreadcrumb("Achievement id: " + achievementId);
                            CallbackHolder.logBreadcrumb("Achievement internal id: " + internalId);
                            CallbackHolder.recordException(e);
                        }
                        ImageLoader.load(internalId + ".png", (ImageView) toastView.findViewById(R.id.achievement_image));
                        container.addView(toastView);
                        // The toast starts transparent and 32 dp up, then fades and slides into
                        // place over 500 ms before ToastEndAction runs.
                        toastView.setAlpha(0.0f);
                        toastView.setTranslationY(currentActivity.setupHelper.dpToPx(-32.0f));
                        toastView.animate().alpha(1.0f).translationY(0.0f).setDuration(500)
                                .withEndAction(new ToastEndAction(achievementToastTask, toastView, 0)).start();
                        return;
                    }
                    return;
                }
                // Advances every registered spring animation by one frame, retires the finished
                // ones, and reschedules itself while any remain.
                case 6: {
                    FrameAnimationScheduler animationHandler = (FrameAnimationScheduler) ((FrameAnimationScheduler) target).holder.handler;
                    long uptimeMillis = SystemClock.uptimeMillis();
                    ArrayList entries = animationHandler.entries;
                    long now = SystemClock.uptimeMillis();
                    // The size is re-read on every pass. Finished entries are nulled rather than
                    // removed, so indices stay valid during this loop; the list is compacted
                    // afterwards in the dirty block.
                    for (int i = 0; i < entries.size(); i++) {
                        AnimatorEntry entry = (AnimatorEntry) entries.get(i);
                        if (entry != null) {
                            ObjectMap animationIgnoreTimeMap = animationHandler.callbacks;
                            Long ignoreUntil = (Long) animationIgnoreTimeMap.get(entry);
                            // An entry whose ignore-until time is at or after now is skipped this
                            // frame. Once that time has passed, its mark is removed and the entry
                            // runs normally.
                            if (ignoreUntil != null) {
                                if (ignoreUntil >= now) {
                                    continue;
                                }
                                animationIgnoreTimeMap.remove(entry);
                            }
                            long lastUpdateTime = entry.lastUpdateTime;
                            // A lastUpdateTime of 0 means the entry's first frame. The time is
                            // recorded and the current value is reported without stepping the
                            // spring.
                            if (lastUpdateTime == 0L) {
                                entry.lastUpdateTime = uptimeMillis;
                                entry.notifyUpdate(entry.value);
                            } else {
                                entry.lastUpdateTime = uptimeMillis;
                                float durationScale = AnimatorEntry.getHandler().durationScale;
                                // Elapsed time is divided by the animator duration scale: 16 ms at
                                // scale 2 steps 8 ms, and at scale 0.5 it steps 32 ms. A scale of
                                // 0 gives Integer.MAX_VALUE ms, so that step covers a very long
                                // span.
                                long deltaTime = durationScale == 0.0f ? 2147483647L : (long) ((uptimeMillis - lastUpdateTime) / durationScale);
                                boolean pendingStart = entry.pendingStart;
                                float pendingTarget = entry.pendingTarget;
                                boolean finished;
                                // A pending start jumps straight to the final position, applying
                                // any pending target first. It reports zero velocity and counts as
                                // finished.
                                if (pendingStart) {
                                    // Float.MAX_VALUE marks "no pending target". Any other value
                                    // is applied once and then reset to the marker.
                                    if (pendingTarget != Float.MAX_VALUE) {
                                        entry.spring.finalPosition = pendingTarget;
                                        entry.pendingTarget = Float.MAX_VALUE;
                                    }
                                    entry.value = (float) entry.spring.finalPosition;
                                    entry.velocity = 0.0f;
                                    entry.pendingStart = false;
                                    finished = true;
                                } else {
                                    SpringModel springForce = entry.spring;
                                    float value = entry.value;
                                    float velocity = entry.velocity;
                                    // When a new target arrives mid-flight, the step is split in
                                    // two. Half the delta moves toward the old final position,
                                    // then the target is switched and the other half is stepped
                                    // from there. For example, 16 ms becomes two 8 ms steps.
                                    if (pendingTarget != Float.MAX_VALUE) {
                                        long halfDelta = deltaTime / 2L;
                                        SpringState stepForcePosition = springForce.step(value, velocity, halfDelta);
                                        SpringModel targetSpring = entry.spring;
                                        targetSpring.finalPosition = entry.pendingTarget;
                                        entry.pendingTarget = Float.MAX_VALUE;
                                        SpringState stepTargetPosition = targetSpring.step(stepForcePosition.value, stepForcePosition.velocity, halfDelta);
                                        entry.value = stepTargetPosition.value;
                                        entry.velocity = stepTargetPosition.velocity;
                                    } else {
                                        SpringState stepNoTargetPosition = springForce.step(value, velocity, deltaTime);
                                        entry.value = stepNoTargetPosition.value;
                                        entry.velocity = stepNoTargetPosition.velocity;
                                    }
                                    entry.value = Math.max(entry.value, -3.4028235E38f);
                                    entry.value = Math.min(entry.value, Float.MAX_VALUE);
                                    float currentValue = entry.value;
                                    float currentVelocity = entry.velocity;
                                    SpringModel spring = entry.spring;
                                    spring.getClass();
                                    // The entry settles only when both comparisons fall below the
                                    // spring's thresholds. It is then snapped exactly onto the
                                    // final position with zero velocity.
                                    if (!(Math.abs(currentVelocity) < spring.valueThreshold)
                                            || !(Math.abs(currentValue - (float) spring.finalPosition) < spring.velocityThreshold)) {
                                        finished = false;
                                    } else {
                                        entry.value = (float) entry.spring.finalPosition;
                                        entry.velocity = 0.0f;
                                        finished = true;
                                    }
                                }
                                entry.value = Math.min(entry.value, Float.MAX_VALUE);
                                entry.value = Math.max(entry.value, -3.4028235E38f);
                                entry.notifyUpdate(entry.value);
                                // A finished entry leaves the scheduler by nulling its slot and
                                // setting dirty. Its lastUpdateTime goes back to 0, so a restart
                                // is treated as a first frame.
                                if (finished) {
                                    ArrayList endListeners = entry.endListeners;
                                    entry.started = false;
                                    FrameAnimationScheduler scheduler = AnimatorEntry.getHandler();
                                    scheduler.callbacks.remove(entry);
                                    ArrayList schedulerEntries = scheduler.entries;
                                    int entryIndex = schedulerEntries.indexOf(entry);
                                    if (entryIndex >= 0) {
                                        schedulerEntries.set(entryIndex, null);
                                        scheduler.dirty = true;
                                    }
                                    entry.lastUpdateTime = 0L;
                                    for (int listenerIndex = 0; listenerIndex < endListeners.size(); listenerIndex++) {
                                        if (endListeners.get(listenerIndex) != null) {
                                            endListeners.get(listenerIndex).getClass();
                                            StateChecks.validate();
                                            return;
                                        }
                                    }
                                    // Null listeners are removed walking backwards, so a removal
                                    // never shifts an index still to be visited.
                                    for (int listenerIndex = endListeners.size() - 1; listenerIndex >= 0; listenerIndex--) {
                                        if (endListeners.get(listenerIndex) == null) {
                                            endListeners.remove(listenerIndex);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (animationHandler.dirty) {
                        for (int lastIndex = entries.size() - 1; lastIndex >= 0; lastIndex--) {
                            if (entries.get(lastIndex) == null) {
                                entries.remove(lastIndex);
                            }
                        }
                        // On API 33 and later, once no entries remain, the duration-scale listener
                        // is unregistered and dropped.
                        if (entries.size() == 0 && Build.VERSION.SDK_INT >= 33) {
                            ImageLoader listenerHolder = animationHandler.scaleListenerHolder;
                            ValueAnimator.unregisterDurationScaleChangeListener((DurationScaleListener) listenerHolder.listener);
                            listenerHolder.listener = null;
                        }
                        animationHandler.dirty = false;
                    }
                    // The next frame callback is posted only while entries remain. With none left,
                    // the frame loop stops until something schedules it again.
                    if (entries.size() > 0) {
                        MultiTypeHolder multiTypeHolder = animationHandler.choreographerHolder;
                        TaskRunnable2 frameCallback = animationHandler.frameCallback;
                        ((Choreographer) multiTypeHolder.primary).postFrameCallback(new FrameCallbackAdapter(frameCallback));
                        return;
                    }
                    return;
                }
                case 7: {
                    ActivityTask activityTask = (ActivityTask) target;
                    CETActivity ctx = (CETActivity) activityTask.activity;
                    String packageId = (String) activityTask.argument;
                    int defaultIndex = CETActivity.DEFAULT_INDEX;
                    // A finishing activity is left alone; the dialog is hidden only on a live one.
                    if (!ctx.isFinishing()) {
                        ctx.hideProgressDialog();
                        ctx.startCustomProgram(packageId);
                        return;
                    }
                    return;
                }
                // Turns one pending app event into entries for the /capi/ events endpoint. It
                // buffers them in RecentItems and POSTs up to the first 10 buffered entries.
                case 8: {
                    PendingEvent pendingEvent = (PendingEvent) target;
                    AppLogger emptyList = AppLogger.INSTANCE;
                    LogCategory behavior = LogCategory.APP_EVENTS;
                    LogCategory developerErrors = LogCategory.DEVELOPER_ERRORS;
                    String graphPath = pendingEvent.graphPath;
                    List pathComponents;
                    if (graphPath != null) {
                        // The graph path must split on "/" into exactly two parts. Otherwise the
                        // event is logged as a developer error and dropped.
                        pathComponents = StringHelpers.split(graphPath, new String[]{"/"}, 0, 6);
                    } else {
                        pathComponents = null;
                    }
                    if (pathComponents == null || pathComponents.size() != 2) {
                        EventLogger.log(developerErrors, "CAPITransformerWebRequests", "\n GraphPathComponents Error when logging: \n%s", pendingEvent);
                        return;
                    }
                    String url;
                    // The URL is host + "/capi/" + apiVersion + "/events". Uninitialized
                    // credentials drop the event before anything is buffered.
                    try {
                        Credentials credentials = RecentItems.credentials;
                        if (credentials == null) {
                            LateinitChecks.throwUninitialized("credentials");
                            throw null;
                        }
                        String host = credentials.host;
                        if (credentials == null) {
                            LateinitChecks.throwUninitialized("credentials");
                            throw null;
                        }
                        url = host + "/capi/" + credentials.apiVersion + "/events";
                    } catch (UninitializedPropertyAccessException e) {
                        EventLogger.log(developerErrors, "CAPITransformerWebRequests", "\n Credentials not initialized Error when logging: \n%s", e);
                        return;
                    }
                    JSONObject parameters = pendingEvent.parameters;
                    List processedEvents;
                    if (parameters != null) {
                        HashMap parameterMap = AppLogger2.jsonToMap(parameters);
                        LinkedHashMap eventList = new LinkedHashMap<>(parameterMap);
                        String customEventsJson = pendingEvent.customEvents;
                        customEventsJson.getClass();
                        // custom_events is added after the parameters, so it replaces any
                        // parameter of that name. getClass() throws NullPointerException if the
                        // string is null.
                        eventList.put("custom_events", customEventsJson);
                        StringBuilder sb = new StringBuilder();
                        for (String next : (Set<String>) eventList.keySet()) {
                            sb.append(next);
                            sb.append(" : ");
                            sb.append(eventList.get(next));
                            sb.append(System.getProperty("line.separator"));
                        }
                        synchronized (SyncLocks.lock) {
                            // only waits for the lock
                        }
                        Map userData = new LinkedHashMap<>();
                        Map appData = new LinkedHashMap<>();
                        ArrayList customEvents = new ArrayList<>();
                        Map restrictiveParams = new LinkedHashMap<>();
                        // The "event" key must be present and must be a String. A missing value
                        // throws NullPointerException here.
                        Object eventObject = eventList.get("event");
                        eventObject.getClass();
                        String eventName = (String) eventObject;
                        int eventType;
                        // Only install and custom app events produce output. Any other event name
                        // gets type 3 and yields nothing.
                        if (eventName.equals("MOBILE_APP_INSTALL")) {
                            eventType = 1;
                        } else if (eventName.equals("CUSTOM_APP_EVENTS")) {
                            eventType = 2;
                        } else {
                            eventType = 3;
                        }
                        if (eventType != 3) {
                            for (Map.Entry eventEntry : (Set<Map.Entry>) eventList.entrySet()) {
                                String key = (String) eventEntry.getKey();
                                Object value = eventEntry.getValue();
                                key.getClass();
                                EventParam param = null;
                                for (EventParam candidate : EventParam.values()) {
                                    if (candidate.key.equals(key)) {
                                        param = candidate;
                                        break;
                                    }
                                }
                                // Known parameters are routed by their mapping's section. Section
                                // 1 goes to app_data and section 0 to user_data, where USER_DATA
                                // is parsed as a JSON object and merged in. Any other section is
                                // dropped.
                                if (param != null) {
                                    value.getClass();
                                    Map mappings = ParameterMappings.paramMappings;
                                    ParamMapping mapping = (ParamMapping) mappings.get(param);
                                    if (mapping != null) {
                                        int keyOrderValue = mapping.keyOrderValue;
                                        if (keyOrderValue != 0) {
                                            int section = StringUtils.mapType(keyOrderValue);
                                            if (section != 0) {
                                                if (section == 1) {
                                                    ParamMapping appMapping = (ParamMapping) mappings.get(param);
                                                    if (appMapping != null) {
                                                        int eventOrderValue = appMapping.eventOrderValue;
                                                        if (eventOrderValue != 0) {
                                                            appData.put(StringUtils.keyName(eventOrderValue), value);
                                                        }
                                                    }
                                                }
                                            } else if (param == EventParam.USER_DATA) {
                                                try {
                                                    userData.putAll(AppLogger2.jsonToMap(new JSONObject((String) value)));
                                                } catch (JSONException jsonException) {
                                                    EventLogger.log(behavior, "AppEventsConversionsAPITransformer",
                                                            "\n transformEvents JSONException: \n%s\n%s", value, jsonException);
                                                }
                                            } else {
                                                ParamMapping userMapping = (ParamMapping) mappings.get(param);
                                                if (userMapping != null) {
                                                    int eventOrderValue = userMapping.eventOrderValue;
                                                    if (eventOrderValue != 0) {
                                                        userData.put(StringUtils.keyName(eventOrderValue), value);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    boolean isCustomEvents = key.equals("custom_events");
                                    boolean isString = value instanceof String;
                                    // Among unknown keys, only the three data_processing_options
                                    // keys are kept, as top-level fields. The exception is a
                                    // string custom_events on a custom app event, which is parsed
                                    // instead.
                                    if (eventType != 2 || !isCustomEvents || !isString) {
                                        int[] allOptions = StringUtils.allOptions(3);
                                        int option = 0;
                                        for (int candidate : allOptions) {
                                            String optionKey;
                                            if (candidate == 1) {
                                                optionKey = "data_processing_options";
                                            } else if (candidate == 2) {
                                                optionKey = "data_processing_options_country";
                                            } else if (candidate == 3) {
                                                optionKey = "data_processing_options_state";
                                            } else {
                                                throw null;
                                            }
                                            if (optionKey.equals(key)) {
                                                option = candidate;
                                                break;
                                            }
                                        }
                                        if (option != 0) {
                                            restrictiveParams.put(key, value);
                                        }
                                    } else {
                                        String jsonString = (String) value;
                                        ArrayList customEventMappings = new ArrayList<>();
                                        ArrayList customDataList = null;
                                        boolean parsed = true;
                                        try {
                                            // custom_events must be a JSON array of JSON-object
                                            // strings. Any parse error drops all custom events of
                                            // this event, not just the bad item.
                                            ArrayList jsonStringList = AppLogger2.jsonArrayToList(new JSONArray(jsonString));
                                            int jsonSize = jsonStringList.size();
                                            int jsonIndex = 0;
                                            while (jsonIndex < jsonSize) {
                                                Object item = jsonStringList.get(jsonIndex);
                                                jsonIndex++;
                                                String eventMappingJSON = (String) item;
                                                customEventMappings.add(AppLogger2.jsonToMap(new JSONObject(eventMappingJSON)));
                                            }
                                        } catch (JSONException jsonException) {
                                            EventLogger.log(behavior, "AppEventsConversionsAPITransformer",
                                                    "\n transformEvents JSONException: \n%s\n%s", jsonString, jsonException);
                                            parsed = false;
                                        }
                                        if (parsed && !customEventMappings.isEmpty()) {
                                            customDataList = new ArrayList<>();
                                            int mappingCount = customEventMappings.size();
                                            int mappingIndex = 0;
                                            while (mappingIndex < mappingCount) {
                                                Map event = (Map) customEventMappings.get(mappingIndex);
                                                mappingIndex++;
                                                Map customData = new LinkedHashMap<>();
                                                Map eventData = new LinkedHashMap<>();
                                                for (String fieldKey : (Set<String>) event.keySet()) {
                                                    fieldKey.getClass();
                                                    EventField field = null;
                                                    for (EventField candidateField : EventField.values()) {
                                                        if (candidateField.key.equals(fieldKey)) {
                                                            field = candidateField;
                                                            break;
                                                        }
                                                    }
                                                    // A field with no known name or no rule is ignored.
                                                    // Source 3 goes into custom_data, and source 0 fills
                                                    // only the event name and event time.
                                                    FieldRule rule = (FieldRule) ParameterMappings.fieldMappings.get(field);
                                                    if (field != null && rule != null) {
                                                        int order = rule.order;
                                                        int source = rule.source;
                                                        if (source != 0) {
                                                            if (source == 3) {
                                                                String name = StringUtils.keyNameOf(order);
                                                                Object rawValue = event.get(fieldKey);
                                                                rawValue.getClass();
                                                                Object converted = ParameterMappings.convert(fieldKey, rawValue);
                                                                converted.getClass();
                                                                customData.put(name, converted);
                                                            }
                                                        } else {
                                                            try {
                                                                String name = StringUtils.keyNameOf(order);
                                                                // The casts to String and Integer can throw
                                                                // ClassCastException. That is logged, and only this
                                                                // field is skipped.
                                                                if (field == EventField.EVENT_NAME && (String) event.get(fieldKey) != null) {
                                                                    Object rawValue = event.get(fieldKey);
                                                                    rawValue.getClass();
                                                                    String mappedName = (String) rawValue;
                                                                    Map eventNameMappings = ParameterMappings.eventNameMappings;
                                                                    if (eventNameMappings.containsKey(mappedName)) {
                                                                        MappedEventName mapped = (MappedEventName) eventNameMappings.get(mappedName);
                                                                        if (mapped != null) {
                                                                            mappedName = mapped.value;
                                                                        } else {
                                                                            mappedName = "";
                                                                        }
                                                                    }
                                                                    eventData.put(name, mappedName);
                                                                    continue;
                                                                }
                                                                if (field == EventField.EVENT_TIME && (Integer) event.get(fieldKey) != null) {
                                                                    Object rawValue = event.get(fieldKey);
                                                                    rawValue.getClass();
                                                                    Object converted = ParameterMappings.convert(fieldKey, rawValue);
                                                                    converted.getClass();
                                                                    eventData.put(name, converted);
                                                                }
                                                            } catch (ClassCastException classCastException) {
                                                                EventLogger.log(behavior, "AppEventsConversionsAPITransformer",
                                                                        "\n transformEvents ClassCastException: \n %s ",
                                                                        ErrorUtils.stackTraceOf(classCastException));
                                                            }
                                                        }
                                                    }
                                                }
                                                // custom_data is attached only when non-empty. Every
                                                // mapping yields one event, even if none of its
                                                // fields matched.
                                                if (!customData.isEmpty()) {
                                                    eventData.put("custom_data", customData);
                                                }
                                                customDataList.add(eventData);
                                            }
                                        }
                                        if (customDataList != null) {
                                            customEvents.addAll(customDataList);
                                        }
                                    }
                                }
                            }
                        }
                        // Every output entry shares a base of action_source "app", user_data,
                        // app_data and the restrictive parameters.
                        if (eventType != 3) {
                            Object installTimestamp = eventList.get("install_timestamp");
                            Map logEvent = new LinkedHashMap<>();
                            logEvent.put("action_source", "app");
                            logEvent.put("user_data", userData);
                            logEvent.put("app_data", appData);
                            logEvent.putAll(restrictiveParams);
                            int typeIndex = StringUtils.mapType(eventType);
                            if (typeIndex != 0) {
                                if (typeIndex == 1 && !customEvents.isEmpty()) {
                                    ArrayList logEvents = new ArrayList<>();
                                    processedEvents = logEvents;
                                    int customCount = customEvents.size();
                                    int customIndex = 0;
                                    while (customIndex < customCount) {
                                        Map custom = (Map) customEvents.get(customIndex);
                                        customIndex++;
                                        Map mergedEvent = new LinkedHashMap<>();
                                        // Custom fields are put after the base, so a custom key
                                        // overrides a base key of the same name.
                                        mergedEvent.putAll(logEvent);
                                        mergedEvent.putAll(custom);
                                        logEvents.add(mergedEvent);
                                    }
                                } else {
                                    processedEvents = null;
                                }
                            } else if (installTimestamp != null) {
                                Map installEvent = new LinkedHashMap<>();
                                installEvent.putAll(logEvent);
                                installEvent.put("event_name", "MobileAppInstall");
                                installEvent.put("event_time", installTimestamp);
                                processedEvents = CommonUtils.listOf(installEvent);
                            } else {
                                processedEvents = null;
                            }
                        } else {
                            processedEvents = null;
                        }
                    } else {
                        processedEvents = null;
                    }
                    if (processedEvents == null) {
                        return;
                    }
                    // The shared buffer is capped at 1000 events, dropping the oldest from the
                    // front. For example, 1003 buffered events give eventDiff 3, and indices 3
                    // through 1002 are kept.
                    RecentItems.getItems().addAll(processedEvents);
                    int eventDiff = Math.max(0, RecentItems.getItems().size() - 1000);
                    if (eventDiff > 0) {
                        List validEvents = RecentItems.getItems();
                        if (eventDiff < 0) {
                            Errors.illegalArgument(StringFormat.wrap(eventDiff, "Requested element count ", " is less than zero."));
                            return;
                        }
                        List truncatedEvents;
                        if (eventDiff == 0) {
                            truncatedEvents = ListUtils.toList(validEvents);
                        } else {
                            int remaining = validEvents.size() - eventDiff;
                            if (remaining <= 0) {
                                truncatedEvents = emptyList;
                            } else if (remaining == 1) {
                                truncatedEvents = CommonUtils.listOf(ListUtils.last(validEvents));
                            } else {
                                ArrayList keptEvents = new ArrayList<>(remaining);
                                if (validEvents instanceof RandomAccess) {
                                    int size = validEvents.size();
                                    for (; eventDiff < size; eventDiff++) {
                                        keptEvents.add(validEvents.get(eventDiff));
                                    }
                                } else {
                                    Iterator iterator = validEvents.listIterator(eventDiff);
                                    while (iterator.hasNext()) {
                                        keptEvents.add(iterator.next());
                                    }
                                }
                                truncatedEvents = keptEvents;
                            }
                        }
                        CoroutineUtils.freeze(truncatedEvents);
                        RecentItems.items = truncatedEvents;
                    }
                    // At most 10 events go out per request. With 4 buffered, the range is 0..3,
                    // all four are sent and the buffer ends up empty.
                    int batchSize = Math.min(RecentItems.getItems().size(), 10);
                    List allItems = RecentItems.getItems();
                    IndexRange range = new IndexRange(0, batchSize - 1, 1);
                    List eventsForJson;
                    if (range.isEmpty()) {
                        eventsForJson = emptyList;
                    } else {
                        // The batch is copied before the sublist is cleared below, so removing
                        // events from the buffer does not change the payload.
                        eventsForJson = ListUtils.toList(allItems.subList(0, range.last + 1));
                    }
                    // Sent events leave the buffer before the request is made. The batch itself
                    // travels on in responseCallback.
                    RecentItems.getItems().subList(0, batchSize).clear();
                    JSONArray data = new JSONArray(eventsForJson);
                    Map body = new LinkedHashMap<>();
                    body.put("data", data);
                    Credentials accessCredentials = RecentItems.credentials;
                    if (accessCredentials == null) {
                        LateinitChecks.throwUninitialized("credentials");
                        throw null;
                    }
                    body.put("accessKey", accessCredentials.accessKey);
                    JSONObject httpPost = new JSONObject(body);
                    // the access key must not end up in the log
                    Map loggedBody = new LinkedHashMap<>(body);
                    loggedBody.put("accessKey", "***");
                    String prettyJson = new JSONObject(loggedBody).toString(2);
                    prettyJson.getClass();
                    EventLogger.log(behavior, "CAPITransformerWebRequests",
                            "\nTransformed_CAPI_JSON:\nURL: %s\nFROM=========\n%s\n>>>>>>TO>>>>>>\n%s\n=============\n",
                            url, pendingEvent, prettyJson);
                    String payload = httpPost.toString();
                    Map header = Collections.singletonMap("Content-Type", "application/json");
                    header.getClass();
                    ResponseCallback responseCallback = new ResponseCallback(0, eventsForJson);
                    try {
                        URLConnection urlConnection = new URL(url).openConnection();
                        urlConnection.getClass();
                        HttpURLConnection connection = (HttpURLConnection) urlConnection;
                        connection.setRequestMethod("POST");
                        Iterable headerKeys = header.keySet();
                        if (headerKeys != null) {
                            for (String headerKey : (Iterable<String>) headerKeys) {
                                connection.setRequestProperty(headerKey, (String) header.get(headerKey));
                            }
                        }
                        boolean doOutput;
                        // Output is enabled only for POST or PUT. The method set just above is
                        // POST, so output is on.
                        if (!connection.getRequestMethod().equals("POST")
                                && !connection.getRequestMethod().equals("PUT")) {
                            doOutput = false;
                        } else {
                            doOutput = true;
                        }
                        connection.setDoOutput(doOutput);
                        connection.setConnectTimeout(60000);
                        OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                        writer.write(payload);
                        writer.flush();
                        writer.close();
                        outputStream.close();
                        StringBuilder response = new StringBuilder();
                        // The body is read only for codes in validResponseCodes. For any other
                        // code the callback still gets the code, with an empty body.
                        if (RecentItems.validResponseCodes.contains(connection.getResponseCode())) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                            try {
                                while (true) {
                                    String line = reader.readLine();
                                    if (line == null) {
                                        break;
                                    }
                                    response.append(line);
                                }
                            } catch (Throwable readError) {
                                // On a read error the reader is closed with the error attached,
                                // then the error is rethrown. An IOException is caught below.
                                CloseUtils.closeFinally(reader, readError);
                                throw readError;
                            }
                            reader.close();
                        }
                        String responseBody = response.toString();
                        EventLogger.log(behavior, "CAPITransformerWebRequests", "\nResponse Received: \n%s\n%s",
                                responseBody, connection.getResponseCode());
                        responseCallback.onResponse(responseBody, connection.getResponseCode());
                        return;
                    } catch (UnknownHostException e) {
                        EventLogger.log(behavior, "CAPITransformerWebRequests", "Connection failed, retrying: \n%s", e.toString());
                        responseCallback.onResponse(null, 503);
                        return;
                    } catch (IOException e) {
                        EventLogger.log(developerErrors, "CAPITransformerWebRequests", "Send to server failed: \n%s", e.toString());
                        return;
                    }
                }
                case 9:
                    ((ArcadeFragment) target).activity.initHelper("overlay_helper_arcade_score");
                    return;
                case 10:
                    ((CarouselLayoutManager) target).p0();
                    return;
                case 11: {
                    ChaptersFragment chaptersFragment = (ChaptersFragment) target;
                    if (chaptersFragment.shouldShowScoreOverlay()) {
                        chaptersFragment.activity.initHelper("overlay_helper_section_score");
                        return;
                    }
                    return;
                }
                case 12:
                    ((ChordChooserFragment) target).updateChordChooser();
                    return;
                case 13:
                    ((AnimationHost) target).setAnimating(true);
                    return;
                case 14: {
                    ServiceContainer serviceContainer = (ServiceContainer) target;
                    // initServices is skipped once CrashGuard.reported contains ServiceContainer.
                    // A failure goes to CrashGuard.record instead of propagating.
                    if (!CrashGuard.reported.contains(ServiceContainer.class)) {
                        try {
                            serviceContainer.initServices();
                            return;
                        } catch (Throwable t) {
                            CrashGuard.record(t, ServiceContainer.class);
                            return;
                        }
                    }
                    return;
                }
                case 15: {
                    PendingRunnable pendingRunnable = (PendingRunnable) target;
                    Runnable runnable = pendingRunnable.runnable;
                    // The stored runnable runs at most once and is cleared afterwards. If it
                    // throws, the field stays set.
                    if (runnable != null) {
                        runnable.run();
                        pendingRunnable.runnable = null;
                        return;
                    }
                    return;
                }
                case 16:
                    ListenerHolder.dispatch((ListenerHolder) target);
                    return;
                case 17:
                    ((CustomDrillFragment) target).onDrillSaved();
                    return;
                case 18:
                    ((TransportTarget) target).fragment.refresh();
                    return;
                case 19: {
                    CustomProgramLeaderboardFragment customProgramLeaderboardFragment = (CustomProgramLeaderboardFragment) target;
                    // The loading flag is cleared before populating.
                    customProgramLeaderboardFragment.isLoadingScores = false;
                    customProgramLeaderboardFragment.populateLeaderboard();
                    return;
                }
                case 20:
                    ((ScrollRestorer) target).restoreScrollPosition();
                    return;
                case 21: {
                    PopupStateTask popupStateTask = (PopupStateTask) target;
                    boolean isShowing = popupStateTask.view.isPopupShowing();
                    popupStateTask.applyPopupState(isShowing);
                    // The popup state is applied first, then stored as the last state seen.
                    popupStateTask.lastPopupShowing = isShowing;
                    return;
                }
                case 22: {
                    EasyChaptersFragment easyChaptersFragment = (EasyChaptersFragment) target;
                    if (easyChaptersFragment.shouldShowScoreOverlay()) {
                        easyChaptersFragment.activity.initHelper("overlay_helper_section_score");
                        return;
                    }
                    return;
                }
                case 23:
                    ContentUpdater.updateContent((ContentUpdater) target);
                    return;
                case 24: {
                    ScheduledUpdate scheduledUpdate = (ScheduledUpdate) target;
                    scheduledUpdate.store.update(Snapshots.snapshot(scheduledUpdate.source));
                    return;
                }
                case 25:
                    loadEmojiFont();
                    return;
                case 26:
                    runIntervalChooserTask();
                    return;
                case 27:
                    setJoinCodeAndRefresh();
                    return;
                case 28:
                    enableLeaderboardButton();
                    return;
                default:
                    ((LeaderboardsFragment) target).populateScores();
                    return;
            }
        } catch (Throwable throwable) {
            // Every Throwable escaping a case is rethrown unchanged, so checked exceptions pass
            // through run() unwrapped.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // After erasure this cast is unchecked and never fails. The return type only lets callers
        // write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
