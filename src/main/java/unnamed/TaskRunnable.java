package unnamed;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.api.CustomProgramScoresTask;
import com.zalberio.completetrainerapps.api.LeaderboardsEnabledTask;
import com.zalberio.completetrainerapps.api.UserDrillScoresTask;
import com.zalberio.completetrainerapps.fragments.BaseFragment;
import com.zalberio.completetrainerapps.fragments.DrillsFragment;
import com.zalberio.completetrainerapps.fragments.EasyDrillsFragment;
import com.zalberio.completetrainerapps.fragments.FlexibleSpaceFragment;
import com.zalberio.completetrainerapps.fragments.customdrills.ChordChooserFragment;
import com.zalberio.completetrainerapps.fragments.customdrills.IntervalChooserFragment;
import com.zalberio.completetrainerapps.fragments.customtraining.CustomProgramChaptersFragment;
import com.zalberio.completetrainerapps.fragments.customtraining.CustomProgramDrillsFragment;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Runs one of several small tasks. Each instance stores a task type,
// a target object and an argument.
public final class TaskRunnable implements Runnable {
    public final int type; // task type discriminator
    public final Object target; // target object
    public final Object arg; // argument

    /**
     * run() casts target and arg to the types its case expects, so a mismatch throws
     * ClassCastException when run() executes, not here.
     */
    public TaskRunnable(int taskType, Object target, Object arg) {
        this.type = taskType;
        this.target = target;
        this.arg = arg;
    }

    /**
     * This constructor always selects case 15, which persists the exception as a non-fatal event.
     */
    public TaskRunnable(CrashHandlerHolder holder, Exception ex) {
        this.type = 15;
        Map logData = Collections.EMPTY_MAP;
        this.target = holder;
        this.arg = ex;
    }

    // Hands the result to the waiting callback; a result may only be provided once.
    private final void provideResult() {
        ResultHolder holder = (ResultHolder) target;
        TaskResult taskResult = (TaskResult) arg;
        // The callback is read and cleared under the holder lock, and the value is stored in the
        // same block. Any later call finds the value set, logs an error and does nothing.
        if (holder.value == ResultHolder.EMPTY) {
            ResultCallback callback;
            synchronized (holder) {
                callback = holder.callback;
                holder.callback = null;
                holder.value = taskResult;
            }
            // The callback is invoked after the lock is released, so it never runs while holding
            // the holder's monitor.
            callback.onResult(taskResult);
            return;
        }
        Log2.error("provide() can be called only once.");
    }

    // Keeps the result pending until the values are available, then adds its value.
    private final void addResult() {
        ResultList result = (ResultList) target;
        TaskResult th = (TaskResult) arg;
        synchronized (result) {
            // While values is null, the task result is queued in pending unread; th.get() is only
            // called once values exists.
            if (result.values == null) {
                result.pending.add(th);
            } else {
                result.values.add(th.get());
            }
        }
    }

    @Override
    public final void run() {
        // Java matches case labels before default regardless of order, so the cases placed after
        // default are still reached by their own type.
        switch (type) {
            // UserDrillScoresTask: callback.onLoaded((Map) arg)
            case 1: {
                UserDrillScoresTask t = (UserDrillScoresTask) target;
                t.callback.onLoaded((Map) arg);
                return;
            }
            // LeaderboardsEnabledTask: notify the callback
            case 2: {
                LeaderboardsEnabledTask t = (LeaderboardsEnabledTask) target;
                String error = (String) arg;
                FinishListener callback = t.callback;
                new RuntimeException(error);
                callback.onFinish();
                return;
            }
            // CustomProgramScoresTask: callback.onLoaded((List) arg)
            case 0: {
                CustomProgramScoresTask t = (CustomProgramScoresTask) target;
                t.callback.onLoaded((List) arg);
                return;
            }
            // ImportTask: build the JSON array and hand it to an ImportThread
            case 26: {
                ImportTask t = (ImportTask) target;
                FinishListener callback = (FinishListener) arg;
                // Every path below closes this span with end(token) before returning. On a JSON
                // failure, abort(callback) runs instead of starting the thread.
                long token = BackgroundExecutor.getInstance().begin();
                String tag = LogTags.tag;
                ((ArrayList) t.items).clear();
                JSONArray json;
                try {
                    json = t.toJson();
                } catch (JSONException ex) {
                    BackgroundExecutor.getInstance().end(token);
                    String errorTag = LogTags.tag;
                    CrashReporter.report(ex);
                    t.abort(callback);
                    return;
                }
                BackgroundExecutor.getInstance().end(token);
                // The import thread starts only after the JSON array was built and the span was
                // closed.
                ImportThread thread = new ImportThread(t, json, callback);
                thread.start();
                return;
            }
            case 5: {
                ScopedKey componentKeepAlive = (ScopedKey) target;
                Listener filter = (Listener) arg;
                // Once BackgroundScheduler is recorded as crashing, this work is skipped entirely.
                // Any throwable is routed to CrashGuard.handle instead of propagating. Cases 27,
                // 10, 4 and 28 follow the same pattern.
                if (!CrashGuard.crashingClasses.contains(BackgroundScheduler.class)) {
                    try {
                        SessionHelper.store(componentKeepAlive, filter);
                    } catch (Throwable e) {
                        CrashGuard.handle(e, BackgroundScheduler.class);
                    }
                }
                return;
            }
            case 27: {
                LoginTracker loginTracker = (LoginTracker) target;
                Bundle parameters = (Bundle) arg;
                if (!CrashGuard.crashingClasses.contains(LoginTracker.class)) {
                    try {
                        loginTracker.logger.logImplicitEvent("fb_mobile_login_heartbeat", parameters);
                    } catch (Throwable e) {
                        CrashGuard.handle(e, LoginTracker.class);
                    }
                }
                return;
            }
            case 10: {
                String event = (String) target;
                Bundle parameters = (Bundle) arg;
                if (!CrashGuard.crashingClasses.contains(FacebookEventLogger.class)) {
                    try {
                        Context context = AppContext.get();
                        new AnalyticsLogger(context, null).logEvent(event, parameters);
                    } catch (Throwable e) {
                        CrashGuard.handle(e, FacebookEventLogger.class);
                    }
                }
                return;
            }
            // BackgroundScheduler: store the entry, then flush now or schedule a flush
            case 4: {
                ScopedKey flag = (ScopedKey) target;
                ListenerEntry oldValue = (ListenerEntry) arg;
                if (!CrashGuard.crashingClasses.contains(BackgroundScheduler.class)) {
                    try {
                        Monitor componentKeepAlive = BackgroundScheduler.monitor;
                        // Lookup and add happen under the monitor lock. An entry whose key has no
                        // listener is dropped.
                        synchronized (componentKeepAlive) {
                            Listener filter = componentKeepAlive.get(flag);
                            if (filter != null) {
                                filter.add(oldValue);
                            }
                        }
                        String mode = AnalyticsLogger.mode;
                        // When the mode is not 2 and more than 100 entries are held, the flush
                        // happens immediately. Otherwise one flush is scheduled 15 seconds out,
                        // and no further one is scheduled while scheduledFlush is non-null.
                        if (NetworkState.getMode() != 2 && BackgroundScheduler.monitor.size() > 100) {
                            BackgroundScheduler.flush(5);
                        } else if (BackgroundScheduler.scheduledFlush == null) {
                            BackgroundScheduler.scheduledFlush =
                                BackgroundScheduler.executor.schedule(
                                    BackgroundScheduler.flushTask, 15L,
                                    TimeUnit.SECONDS);
                        }
                    } catch (Throwable e) {
                        CrashGuard.handle(e, BackgroundScheduler.class);
                    }
                }
                return;
            }
            case 28: {
                View listener = (View) target;
                FocusHandler blockLogData = (FocusHandler) arg;
                if (!CrashGuard.crashingClasses.contains(FocusHandler.class)) {
                    try {
                        // Only EditText views are attached; any other view is ignored.
                        if (listener instanceof EditText) {
                            blockLogData.attach(listener);
                        }
                    } catch (Throwable e) {
                        CrashGuard.handle(e, FocusHandler.class);
                    }
                }
                return;
            }
            // TaskReleaser: try { wrapped.run() } finally { releaser.release() }
            case 3: {
                TaskReleaser releaser = (TaskReleaser) target;
                Runnable wrapped = (Runnable) arg;
                // release() runs even when wrapped throws, and the exception still propagates
                // afterwards.
                try {
                    wrapped.run();
                } finally {
                    releaser.release();
                }
                return;
            }
            // SlotValidator: validate the three slots and store the result
            case 9: {
                JSONObject slots = (JSONObject) target;
                AtomicInteger result = (AtomicInteger) arg;
                long start = BackgroundExecutor.getInstance().begin();
                boolean anyValid = false;
                try {
                    for (int i = 0; i < 3; ++i) {
                        // validate() is evaluated before "|| anyValid", so all three slots are
                        // validated even after one succeeds. A missing slot is passed as null.
                        anyValid = SlotValidator.validate(i,
                            slots.has("Slot" + i)
                                ? slots.getJSONObject("Slot" + i)
                                : null)
                            || anyValid;
                    }
                    // The result is 1 when any slot is valid or parsing failed, and 3 when all
                    // three slots are invalid.
                    result.set(anyValid ? 1 : 3);
                } catch (JSONException e) {
                    CrashReporter.report(e);
                    result.set(1);
                }
                BackgroundExecutor.getInstance().end(start);
                return;
            }
            // RecentItems: put the items back in front of the queue for a limited number of retries
            case 6: {
                Integer code = (Integer) target;
                List items = (List) arg;
                // Only codes listed in retryCodes and absent from skippedCodes are retried.
                if (!ArrayHelper.contains(RecentItems.skippedCodes, code)
                    && ArrayHelper.contains(RecentItems.retryCodes, code)) {
                    // Once retryCount has reached 5, the queue is emptied instead of refilled and
                    // the count restarts at 0.
                    if (RecentItems.retryCount >= 5) {
                        RecentItems.getQueue().clear();
                        RecentItems.retryCount = 0;
                    } else {
                        // Inserting at index 0 puts the failed items ahead of newer ones, in their
                        // original order.
                        RecentItems.getQueue().addAll(0, items);
                        ++RecentItems.retryCount;
                    }
                }
                return;
            }
            // Record which SDK kits are on the classpath and log it when the set changes
            case 7: {
                Context context = (Context) target;
                AnalyticsLogger logger = (AnalyticsLogger) arg;
                Bundle bundle = new Bundle();
                String[] classNames = {
                    "com.facebook.core.Core",
                    "com.facebook.login.Login",
                    "com.facebook.share.Share",
                    "com.facebook.places.Places",
                    "com.facebook.messenger.Messenger",
                    "com.facebook.applinks.AppLinks",
                    "com.facebook.marketing.Marketing",
                    "com.facebook.gamingservices.GamingServices",
                    "com.facebook.all.All",
                    "com.android.billingclient.api.BillingClient",
                    "com.android.vending.billing.IInAppBillingService",
                };
                // keys[i] belongs to classNames[i]. Both arrays must keep the same order and 11
                // entries, matching the loop bound.
                String[] keys = {
                    "core_lib_included",
                    "login_lib_included",
                    "share_lib_included",
                    "places_lib_included",
                    "messenger_lib_included",
                    "applinks_lib_included",
                    "marketing_lib_included",
                    "gamingservices_lib_included",
                    "all_lib_included",
                    "billing_client_lib_included",
                    "billing_service_lib_included",
                };
                int bitmask = 0;
                int i = 0;
                while (i < 11) {
                    String className = classNames[i];
                    String key = keys[i];
                    try {
                        Class.forName(className);
                        bundle.putInt(key, 1);
                        // Bit i marks class i as present. For example, only Core and Login gives
                        // 0b11 = 3, with the matching keys set to 1 in the bundle.
                        bitmask |= 1 << i;
                    } catch (ClassNotFoundException e) {
                        // class not included
                    }
                    ++i;
                }
                SharedPreferences preferences = context.getSharedPreferences(
                    "com.facebook.sdk.appEventPreferences", 0);
                // The event is logged only when the set of kits differs from the stored one. With
                // no kits present, the mask 0 equals the default and nothing is logged.
                if (preferences.getInt("kitsBitmask", 0) != bitmask) {
                    preferences.edit()
                        .putInt("kitsBitmask", bitmask)
                        .apply();
                    logger.logSdkEvent("fb_sdk_initialize", bundle);
                }
                return;
            }
            // ScrollHelper: scroll so that the given card becomes visible
            case 22: {
                View view = (View) arg;
                ScrollHelper scrollHelper = (ScrollHelper) target;
                BaseFragment fragment = (BaseFragment) scrollHelper.fragment;
                CETActivity cETActivity = (CETActivity) scrollHelper.activity;
                Rect rect = new Rect();
                ScrollView scrollView = (ScrollView) scrollHelper.scrollView;
                scrollView.getDrawingRect(rect);
                int viewTop = ViewUtils.getTopWithin(scrollView, view);
                int viewBottom = view.getHeight() + viewTop;
                // When the card's bottom lies below the visible area, scroll by the overflow plus
                // both list paddings. For example, scrollY 200, viewBottom 1500 and rect.bottom
                // 1400 give minAutoY 300 before the paddings are added.
                if (viewBottom > rect.bottom) {
                    int minAutoY = scrollView.getScrollY() + viewBottom - rect.bottom;
                    int withPaddingTop = cETActivity.getResources().getDimensionPixelSize(
                        R.dimen.listOfCards_paddingTop) + minAutoY;
                    int y = cETActivity.getResources().getDimensionPixelSize(
                        R.dimen.listOfCards_paddingBottom) + withPaddingTop;
                    String tag = LogTags.tag;
                    scrollView.smoothScrollTo(0, y);
                } else if (fragment instanceof FlexibleSpaceFragment) {
                    FlexibleSpaceFragment flexibleSpaceFragment = (FlexibleSpaceFragment) fragment;
                    // offset shifts positions by the flexible header: its height minus the current
                    // scroll, minus the collapsed height (with or without tabs) or the toolbar
                    // plus top inset.
                    int offset = flexibleSpaceFragment.flexibleSpaceHeight - fragment.getScrollPosition()
                        - (flexibleSpaceFragment.collapsed
                            ? flexibleSpaceFragment.tabs != null
                                ? flexibleSpaceFragment.collapsedHeightWithTabs
                                : flexibleSpaceFragment.collapsedHeight
                            : flexibleSpaceFragment.toolbarHeight + flexibleSpaceFragment.insets.top);
                    View cardLayout = (LinearLayout) scrollHelper.cardLayout;
                    // Positions are measured from cardLayout's parent when cardLayout is set,
                    // otherwise from listLayout. A negative top means the card is hidden under the
                    // header.
                    int top = ViewUtils.getTopWithin(cardLayout == null
                        ? (LinearLayout) scrollHelper.listLayout
                        : (View) cardLayout.getParent(), view) + offset;
                    if (top < 0) {
                        int suggestedY = scrollView.getScrollY() + top
                            - cETActivity.getResources().getDimensionPixelSize(
                                R.dimen.listOfCards_paddingTop);
                        int y = cETActivity.getResources().getDimensionPixelSize(
                            R.dimen.listOfCards_paddingBottom) + suggestedY;
                        String tag = LogTags.tag;
                        scrollView.smoothScrollTo(0, y);
                    }
                } else if (viewTop < rect.top) {
                    scrollView.getScrollY();
                    int y = viewTop - cETActivity.getResources().getDimensionPixelSize(
                        R.dimen.listOfCards_paddingTop);
                    String tag = LogTags.tag;
                    scrollView.smoothScrollTo(0, y);
                }
                return;
            }
            case 24: {
                IntervalChooserFragment keepAliveOnComponent = (IntervalChooserFragment) target;
                ArrayList inputData = (ArrayList) arg;
                // toArray throws ArrayStoreException if any element is not a String. The same
                // holds for cases 20, 21, 8, 16 and 17.
                keepAliveOnComponent.activity.initHelper(
                    (String[]) inputData.toArray(new String[0]));
                return;
            }
            case 20: {
                DrillsFragment drillsFragment = (DrillsFragment) target;
                ArrayList inputData = (ArrayList) arg;
                drillsFragment.activity.initHelper(
                    (String[]) inputData.toArray(new String[0]));
                return;
            }
            case 21: {
                EasyDrillsFragment easyDrillsFragment = (EasyDrillsFragment) target;
                ArrayList inputData = (ArrayList) arg;
                easyDrillsFragment.activity.initHelper(
                    (String[]) inputData.toArray(new String[0]));
                return;
            }
            case 8: {
                ChordChooserFragment th = (ChordChooserFragment) target;
                ArrayList usesEasyFonts = (ArrayList) arg;
                th.activity.initHelper(
                    (String[]) usesEasyFonts.toArray(new String[0]));
                return;
            }
            case 16: {
                CustomProgramChaptersFragment customProgramChaptersFragment = (CustomProgramChaptersFragment) target;
                ArrayList usesEasyFonts = (ArrayList) arg;
                customProgramChaptersFragment.activity.initHelper(
                    (String[]) usesEasyFonts.toArray(new String[0]));
                return;
            }
            case 17: {
                CustomProgramDrillsFragment customProgramDrillsFragment = (CustomProgramDrillsFragment) target;
                ArrayList usesEasyFonts = (ArrayList) arg;
                customProgramDrillsFragment.activity.initHelper(
                    (String[]) usesEasyFonts.toArray(new String[0]));
                return;
            }
            case 13:
                addResult();
                return;
            // JobInfoSchedulerService: finish the job without rescheduling
            case 25: {
                JobService jobInfoSchedulerService = (JobInfoSchedulerService) target;
                JobParameters jobParameters = (JobParameters) arg;
                int initValue = JobInfoSchedulerService.l;
                jobInfoSchedulerService.jobFinished(
                    jobParameters, false);
                return;
            }
            // WorkerTask: schedule the event at the highest priority, then count down
            default: {
                WorkerTask workerTask = (WorkerTask) target;
                CountDownLatch latch = (CountDownLatch) arg;
                // Scheduling failures are swallowed so countDown is always reached and the waiting
                // thread is released.
                try {
                    ComponentHolder holder = workerTask.holder;
                    EventPriority priority = EventPriority.HIGHEST;
                    EventRecord2 record = ((EventRecord2) holder.value).withPriority(priority);
                    Diagnostics.getInstance().scheduler.schedule(record, 1);
                } catch (Exception ex2) {
                    // ignored
                }
                latch.countDown();
                return;
            }
            // ThreadConfig: set priority and policy, then run the task
            case 18: {
                ThreadConfig keepAliveOnComponent = (ThreadConfig) target;
                Runnable runnable = (Runnable) arg;
                // The priority and policy apply to the current thread and stay in effect after the
                // runnable returns.
                android.os.Process.setThreadPriority(keepAliveOnComponent.priority);
                StrictMode.ThreadPolicy threadPolicy = keepAliveOnComponent.threadPolicy;
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                runnable.run();
                return;
            }
            // Run the callable and complete the future with its result or exception
            case 19: {
                Callable callable = (Callable) target;
                TaskFuture taskFuture = (TaskFuture) ((Analytics) arg).target;
                try {
                    // Only Exception subclasses reach setException; an Error propagates out of
                    // run().
                    taskFuture.set(callable.call());
                } catch (Exception e) {
                    taskFuture.setException(e);
                }
                return;
            }
            // TransactionCoordinator: deliver the results, then update the current token
            case 23: {
                ArrayList arrayList = (ArrayList) target;
                TransactionCoordinator tcs = (TransactionCoordinator) arg;
                // Completed transaction results are delivered first, in list order, before any
                // token callback runs.
                for (int pairs = 0, count = arrayList.size(); pairs < count; pairs++) {
                    Pair pair = (Pair) arrayList.get(pairs);
                    TransactionHandler2 transactionHandler2 = (TransactionHandler2) pair.first;
                    Object result = pair.second;
                    transactionHandler2.onCompleted((TransactionResult) result);
                }
                ArrayList callbacks = tcs.callbacks;
                for (int pairs = 0, count = callbacks.size(); pairs < count; pairs++) {
                    TokenRefreshCallback callback = (TokenRefreshCallback) callbacks.get(pairs);
                    RefreshResult refreshResult = callback.result;
                    AuthToken token = callback.token;
                    AtomicBoolean permissionsFetched = callback.permissionsFetched;
                    Set permissions = callback.permissions;
                    Set declinedPermissions = callback.declinedPermissions;
                    Set expiredPermissions = callback.expiredPermissions;
                    AtomicBoolean inProgress = (AtomicBoolean) callback.owner.inProgress;
                    String tokenString = (String) refreshResult.token;
                    int expiresAt = refreshResult.expiresAt;
                    Long dataAccessExpiration = (Long) refreshResult.dataAccessExpiration;
                    String domain = (String) refreshResult.domain;
                    try {
                        LazyTokenManager tokenManager = ComponentHolder.tokenManager;
                        if ((AuthToken) tokenManager.get().current != null) {
                            AuthToken current = (AuthToken) tokenManager.get().current;
                            if ((current != null ? current.userId : null) == token.userId) {
                                // Skipped when nothing was refreshed: no permissions fetched, no
                                // new token and no expiry.
                                if (!permissionsFetched.get() && tokenString == null && expiresAt == 0) {
                                    continue;
                                }
                                Date date = token.expires;
                                // expiresAt is absolute seconds and expiresIn is relative seconds.
                                // Multiplying by 1000L is done in long, so it cannot overflow int.
                                // For example, expiresIn 3600 gives now plus 3,600,000 ms.
                                if (refreshResult.expiresAt != 0) {
                                    date = new Date(refreshResult.expiresAt * 1000L);
                                } else if (refreshResult.expiresIn != 0) {
                                    long time = new Date().getTime();
                                    date = new Date(refreshResult.expiresIn * 1000L + time);
                                }
                                // Each field missing from the refresh keeps the old token's value.
                                AuthToken refreshed = new AuthToken(
                                    tokenString == null ? token.token : tokenString,
                                    token.applicationId,
                                    token.userId,
                                    !permissionsFetched.get() ? token.permissions : permissions,
                                    !permissionsFetched.get() ? token.declinedPermissions : declinedPermissions,
                                    !permissionsFetched.get() ? token.expiredPermissions : expiredPermissions,
                                    token.source,
                                    date,
                                    new Date(),
                                    dataAccessExpiration != null
                                        ? new Date(dataAccessExpiration.longValue() * 1000L)
                                        : token.dataAccessExpiration,
                                    domain == null ? token.domain : domain);
                                tokenManager.get().setCurrent(refreshed, true);
                            }
                        }
                    } finally {
                        // inProgress is cleared even on the continue path or when setCurrent
                        // throws.
                        inProgress.set(false);
                    }
                }
                return;
            }
            case 11: {
                ObservableFlow observableFlow = (ObservableFlow) target;
                androidx.activity.a action = (androidx.activity.a) arg;
                // The action runs later on the flow's executor, not on this thread.
                observableFlow.executor.execute(new ActivityAction(action, observableFlow));
                return;
            }
            case 12:
                provideResult();
                return;
            case 14: {
                CrashController crashController = (CrashController) target;
                String crashBehaviorValues = (String) arg;
                // Sets the given crash behavior flag to false.
                crashController.setFlag(crashBehaviorValues,
                    Boolean.valueOf(false));
                return;
            }
            case 15: {
                CrashHandlerHolder crashHandlerHolder = (CrashHandlerHolder) target;
                Throwable th = (Throwable) arg;
                Map crashBehaviorValues = Collections.EMPTY_MAP;
                CrashController crashController = crashHandlerHolder.controller;
                Thread thread = Thread.currentThread();
                long currentTimeMillis = System.currentTimeMillis();
                CrashSession session = crashController.session;
                // An exception that arrives while the session is already crashing is dropped.
                if (session != null && session.crashing.get()) {
                    return;
                }
                // Converts to whole seconds, e.g. 1,234,567 ms becomes 1234.
                long l = currentTimeMillis / 1000L;
                String object = crashController.getCurrentSessionId();
                // Without an open session, the event is dropped after a warning.
                if (object == null) {
                    Log.w("FirebaseCrashlytics", "Tried to write a non-fatal exception while no session was open.", null);
                    return;
                }
                NonFatalEvent fatalEvent = new NonFatalEvent(object, l, crashBehaviorValues);
                EventWriter writer = crashController.writer;
                String string = new StringBuilder("Persisting non-fatal event for session ").append(object).toString();
                // The verbose line is written only when that log level is enabled for the tag.
                boolean bl2 = Log.isLoggable("FirebaseCrashlytics", 2);
                String string2 = "FirebaseCrashlytics";
                if (bl2) {
                    Log.v(string2, string, null);
                }
                writer.persist(th, thread, "error", fatalEvent, false);
                return;
            }
        }
    }
}
