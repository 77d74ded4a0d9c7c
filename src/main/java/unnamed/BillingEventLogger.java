/*
 * Groups several unrelated callback roles in one class, and the constructor that built an instance
 * decides which role it plays: sending billing log entries, requesting an in-app review, handling
 * trigger-registration errors, removing finished tasks, running filters, or filling in a holder.
 * Each constructor sets type and puts into owner and data the objects that role's methods cast
 * them to. The logging methods build a LogEntry from a context and one payload and pass it to the
 * MultiTarget in data. They catch every Throwable and log it as a warning. handleRegistrationError
 * and persistUriSources share a TriggerUri in owner and a TriggerRegistrar in data.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.google.android.gms.common.api.Status;
import com.google.android.play.core.review.ReviewException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

// Shared implementation of several small callbacks; type decides what owner and data hold.
public final class BillingEventLogger implements TaskCompleteListener, ScopeFunction, TriggerFailureCallback {
    /**
     * Selects the role, but only onComplete switches on it, telling 0 apart from every other
     * value; the other methods rely on owner and data holding the matching types.
     */
    public final int type;
    /**
     * Role-specific object: a LogContext for logging, which the count variants replace, or a
     * TriggerUri, ReviewClient, ConnectionHolder, task to remove, filter TreeMap or
     * SparseIntArray.
     */
    public Object owner;
    /**
     * Companion to owner: the MultiTarget, a TriggerRegistrar, a string key, a ResultHolder2 or
     * ReviewServiceConnection, a main-looper Handler, a second filter TreeMap, or ApiAvailability.
     */
    public Object data;

    /**
     * Logging role (type 5): owner keeps the base LogContext that every entry starts from, and
     * data keeps the MultiTarget that sends the entries.
     */
    public BillingEventLogger(Context context, LogContext logContext) {
        this.type = 5;
        MultiTarget multiTarget = new MultiTarget(7);
        try {
            Diagnostics.initialize(context);
            // If setting up the transport fails, target stays unset and flag is set instead of the
            // error propagating, so the logger can still be constructed.
            multiTarget.target = Diagnostics.getInstance().newFactory(TransportDestination.INSTANCE).getTransport("PLAY_BILLING_LIBRARY", new Encoding("proto"), new SessionManager(13));
        } catch (Throwable th) {
            multiTarget.flag = true;
        }
        this.data = multiTarget;
        this.owner = logContext;
    }

    /**
     * Records only the type and leaves owner and data null.
     */
    public BillingEventLogger(int type2, boolean flag) {
        this.type = type2;
    }

    /**
     * Sets the value under the string key from data to the given element, on the holder returned
     * by copy() of owner, and returns that holder.
     */
    @Override
    public final ConnectionHolder createRequest(JsonElement jsonElement) {
        ConnectionHolder holder = ((ConnectionHolder) this.owner).copy();
        holder.set((String) this.data, jsonElement);
        return holder;
    }

    /**
     * Sorts a failed trigger registration into one of three outcomes: re-queue the URI at once,
     * re-queue it with a doubling delay, or drop it. checkOnWorkerThread runs first, and
     * registering is cleared before any branch runs.
     */
    public final void handleRegistrationError(Throwable th) {
        TriggerUri triggerUri = (TriggerUri) this.owner;
        TriggerRegistrar registrar = (TriggerRegistrar) this.data;
        registrar.checkOnWorkerThread();
        registrar.registering = false;
        ServiceHost serviceHost = (ServiceHost) registrar.host;
        MeasurementConfig config = serviceHost.config;
        UploadManager logger = serviceHost.logger;
        int i = 2;
        // Without the classification flag, or when the message is null, every error falls into the
        // backoff case (2).
        if (config.isFeatureEnabled(null, Flags.TRIGGER_ERROR_CLASSIFICATION)) {
            String message = th.getMessage();
            registrar.backgroundRestricted = false;
            if (message != null) {
                // An IllegalStateException, a message mentioning garbage collection, or a
                // ServiceUnavailableException counts as retriable. If the message also contains
                // Background, the registrar is marked background-restricted.
                if ((th instanceof IllegalStateException) || message.contains("garbage collected") || th.getClass().getSimpleName().equals("ServiceUnavailableException")) {
                    if (message.contains("Background")) {
                        registrar.backgroundRestricted = true;
                    }
                    i = 1;
                } else if ((th instanceof SecurityException) && !message.endsWith("READ_DEVICE_CONFIG")) {
                    i = 3;
                }
            }
        } else {
            i = 2;
        }
        // 1: retry later, 2: retry with growing delay, 3: drop the URI
        int i2 = i - 1;
        // Case 1: the URI goes back on the pending list with the delay reset, and no retry is
        // scheduled from here.
        if (i2 == 0) {
            ServiceHost.ensureLoggerInitialized(logger);
            logger.warningLog.logPair(UploadManager.wrap(serviceHost.getIdentity().getAppId()), UploadManager.wrap(th.toString()), "registerTriggerAsync failed with retriable error. Will try later. App ID, throwable");
            registrar.retryDelaySeconds = 1;
            registrar.getPendingTriggers().add(triggerUri);
        } else if (i2 != 1) {
            ServiceHost.ensureLoggerInitialized(logger);
            logger.errorLog.logPair(UploadManager.wrap(serviceHost.getIdentity().getAppId()), th, "registerTriggerAsync failed. Dropping URI. App ID, Throwable");
            persistUriSources();
            registrar.retryDelaySeconds = 1;
            registrar.registerNext();
        } else {
            registrar.getPendingTriggers().add(triggerUri);
            // Once the delay has grown past the flag's maximum, it resets to 1 and nothing is
            // scheduled, so the URI stays pending for a later pass.
            if (registrar.retryDelaySeconds > (((Integer) Flags.MAX_TRIGGER_RETRY_DELAY.get(null)).intValue())) {
                registrar.retryDelaySeconds = 1;
                ServiceHost.ensureLoggerInitialized(logger);
                logger.warningLog.logPair(UploadManager.wrap(serviceHost.getIdentity().getAppId()), UploadManager.wrap(th.toString()), "registerTriggerAsync failed. May try later. App ID, throwable");
                return;
            }
            ServiceHost.ensureLoggerInitialized(logger);
            logger.warningLog.logTriple("registerTriggerAsync failed. App ID, delay in seconds, throwable", UploadManager.wrap(serviceHost.getIdentity().getAppId()), UploadManager.wrap(String.valueOf(registrar.retryDelaySeconds)), UploadManager.wrap(th.toString()));
            int delay = registrar.retryDelaySeconds;
            // The DelayedTask is created on the first backoff and reused for every later one.
            if (registrar.retryTask == null) {
                registrar.retryTask = new DelayedTask(registrar, serviceHost, 1);
            }
            registrar.retryTask.schedule(((long) delay) * 1000);
            // The delay doubles only after the retry is scheduled, so consecutive failures wait
            // 1000, 2000, 4000 ms and so on until the maximum is passed.
            int current = registrar.retryDelaySeconds;
            registrar.retryDelaySeconds = current + current;
        }
    }

    /**
     * Starts a review request on the ReviewClient in owner and returns a task that completes when
     * the posted request reports back. With no service connection it returns an already-failed
     * task instead of throwing.
     */
    public final TaskCompletionSource2 requestInAppReview() {
        ReviewClient reviewClient = (ReviewClient) this.owner;
        String packageName = reviewClient.packageName;
        Monitor monitor = ReviewClient.logger;
        monitor.info("requestInAppReview (%s)", packageName);
        ReviewServiceConnection connection = reviewClient.service;
        // A null connection is reported as the store app being missing or unofficial, and the log
        // line is written only when the PlayCore tag allows level 6 (ERROR).
        if (connection == null) {
            Object[] objArr = new Object[0];
            if (Log.isLoggable("PlayCore", 6)) {
                Log.e("PlayCore", Monitor.format((String) monitor.tag, "Play Store app is either not installed or not the official version", objArr));
            }
            Locale locale = Locale.getDefault();
            Integer errorCode = -1;
            HashMap messages = ReviewErrors.messages;
            Integer key = -1;
            // The detail text is empty when ReviewErrors has no message for code -1; otherwise it
            // is that message followed by a reference naming the code.
            String detail = !messages.containsKey(key) ? ""
                    : (String) messages.get(key)
                    + " (https://developer.android.com/reference/com/google/android/play/core/review/model/ReviewErrorCode.html#"
                    + (String) ReviewErrors.names.get(key) + ")";
            // The Status carries the same -1 code as the message, and the ReviewException wrapping
            // it becomes the returned task's failure.
            Status status = new Status(-1, String.format(locale, "Review Error(%d): %s", errorCode, detail), null, null);
            ReviewException reviewException = new ReviewException(status);
            TaskCompletionSource2 failedTask = new TaskCompletionSource2();
            failedTask.setException(reviewException);
            return failedTask;
        }
        // The same source is passed twice, so the listener and the request task both complete the
        // one task the caller receives.
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        ReviewResultListener listener = new ReviewResultListener(reviewClient, taskCompletionSource, taskCompletionSource);
        ReviewRequestTask requestTask = new ReviewRequestTask(connection, taskCompletionSource, taskCompletionSource, listener);
        // The request runs on the connection's handler, so this method returns before the review
        // flow starts.
        connection.getHandler().post(requestTask);
        return taskCompletionSource.task;
    }

    /**
     * Adds the owner URI's source and timestamp to the session's timestamp map, then writes the
     * whole map back as a Bundle holding two parallel arrays.
     */
    public final void persistUriSources() {
        ServiceHost serviceHost = (ServiceHost) ((TriggerRegistrar) this.data).host;
        SessionInfo sessionInfo = serviceHost.sessionInfo;
        ServiceHost.ensureSessionInitialized(sessionInfo);
        SparseArray timestamps = sessionInfo.getUriTimestamps();
        TriggerUri triggerUri = (TriggerUri) this.owner;
        // If the source is already present, its timestamp is overwritten, so each source keeps
        // only its latest timestamp.
        timestamps.put(triggerUri.source, triggerUri.timestamp);
        SessionInfo sessionInfo2 = serviceHost.sessionInfo;
        ServiceHost.ensureSessionInitialized(sessionInfo2);
        int[] iArr = new int[timestamps.size()];
        long[] jArr = new long[timestamps.size()];
        // SparseArray iterates in ascending key order, so entries {3: t1, 7: t2} become uriSources
        // [3, 7] and uriTimestamps [t1, t2] at matching indexes. Each value must be a Long for the
        // cast to succeed.
        for (int i = 0; i < timestamps.size(); i++) {
            iArr[i] = timestamps.keyAt(i);
            jArr[i] = ((Long) timestamps.valueAt(i)).longValue();
        }
        Bundle bundle = new Bundle();
        bundle.putIntArray("uriSources", iArr);
        bundle.putLongArray("uriTimestamps", jArr);
        sessionInfo2.uriTimestamps.set(bundle);
    }

    /**
     * Stops tracking a finished task by removing its source from the pending collection held in
     * data.
     */
    @Override
    public final void onComplete(TaskCompletionSource2 task) {
        // Type 0 removes the task from a ResultHolder2's map without locking. Every other type
        // treats data as a ReviewServiceConnection and removes the task while holding its lock.
        switch (this.type) {
            case 0:
                ((Map) ((ResultHolder2) this.data).pendingTasks).remove((TaskCompletionSource) this.owner);
                return;
            default:
                ReviewServiceConnection connection = (ReviewServiceConnection) this.data;
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource) this.owner;
                synchronized (connection.lock) {
                    connection.pendingTasks.remove(taskCompletionSource);
                }
                return;
        }
    }

    /**
     * Builds an entry from the record on the current owner context and sends it. A failure is
     * logged as a warning, never thrown.
     */
    public final void logBillingEvent(BillingRecord record) {
        try {
            LogEntryBuilder seed = LogEntry.newBuilder();
            seed.setContext((LogContext) this.owner);
            seed.copyOnWrite();
            LogEntry.setBillingRecord((LogEntry) seed.instance, record);
            LogEntry entry = (LogEntry) seed.build();
            ((MultiTarget) this.data).logBillingEvent(entry);
        } catch (Throwable th) {
            Logger2.warn("BillingLogger", "Unable to log.", th);
        }
    }

    /**
     * Logs the event with the current owner context; the catch here also covers a failed cast of
     * owner.
     */
    public final void logEvent(BillingEvent event) {
        try {
            logMessage(event, (LogContext) this.owner);
        } catch (Throwable th) {
            Logger2.warn("BillingLogger", "Unable to log.", th);
        }
    }

    /**
     * Runs each filter with the same FilterContext, first the owner map and then the data map,
     * each in ascending key order. Only owner-map filters can have their state change rolled back.
     */
    public final void applyEventFilters(ConnectionHolder actionHolder, CustomTabsSession customTabsSession) {
        FilterContext filterContext = new FilterContext(customTabsSession);
        TreeMap treeMap = (TreeMap) this.owner;
        for (Integer num : (Set<Integer>) treeMap.keySet()) {
            int intValue = num.intValue();
            // A snapshot is taken before each filter, so rejecting one filter rolls back only its
            // own change and keeps what earlier filters did.
            ScopeState savedState = ((ScopeState) customTabsSession.state).clone();
            JsonElement result = ((FilterFunction) treeMap.get(Integer.valueOf(intValue))).apply(actionHolder, Collections.singletonList(filterContext));
            // A result that is not a number counts as -1. Like 2, it restores the snapshot, while
            // a value such as 0 or 1 keeps the change.
            int code = result instanceof JsonNumber ? AppInfoStore.toInt(((JsonNumber) result).value) : -1;
            // Restore the previous state when the filter does not accept the change
            if (code == 2 || code == -1) {
                customTabsSession.state = savedState;
            }
        }
        // Filters in the data map get the same context, and no snapshot or restore is done around
        // them.
        TreeMap treeMap2 = (TreeMap) this.data;
        for (Integer num2 : (Set<Integer>) treeMap2.keySet()) {
            JsonElement result2 = ((FilterFunction) treeMap2.get(Integer.valueOf(num2.intValue()))).apply(actionHolder, Collections.singletonList(filterContext));
            if (result2 instanceof JsonNumber) {
                AppInfoStore.toInt(((JsonNumber) result2).value);
            }
        }
    }

    /**
     * Logs the event with the given count applied to the context. A timestamp of 0 keeps the
     * context's existing timestamp.
     */
    public final void logEventWithCount(BillingEvent event, int count, long timestamp) {
        try {
            MessageBuilder builder = (LogContextBuilder) ((LogContext) this.owner).toBuilder();
            builder.copyOnWrite();
            LogContext.setCount((LogContext) builder.instance, count);
            LogContext logContext = (LogContext) builder.build();
            // The context with the new count replaces owner, so every later entry carries this
            // count; the timestamp below affects only this entry.
            this.owner = logContext;
            if (timestamp != 0) {
                MessageBuilder builder2 = (LogContextBuilder) logContext.toBuilder();
                builder2.copyOnWrite();
                LogContext.setTimestamp((LogContext) builder2.instance, timestamp);
                logContext = (LogContext) builder2.build();
            }
            logMessage(event, logContext);
        } catch (Throwable th) {
            Logger2.warn("BillingLogger", "Unable to log.", th);
        }
    }

    /**
     * Sends an entry carrying the event-type record under the current owner context; failures are
     * only logged as warnings.
     */
    public final void logEventType(EventTypeRecord record) {
        try {
            MultiTarget multiTarget = (MultiTarget) this.data;
            LogEntryBuilder seed = LogEntry.newBuilder();
            seed.setContext((LogContext) this.owner);
            seed.copyOnWrite();
            LogEntry.setEventType((LogEntry) seed.instance, record);
            multiTarget.logBillingEvent((LogEntry) seed.build());
        } catch (Throwable th) {
            Logger2.warn("BillingLogger", "Unable to log.", th);
        }
    }

    /**
     * A null record is skipped without logging anything.
     */
    public final void logProductDetails(ProductDetailsRecord record) {
        if (record != null) {
            try {
                LogEntryBuilder seed = LogEntry.newBuilder();
                seed.setContext((LogContext) this.owner);
                seed.copyOnWrite();
                LogEntry.setProductDetails((LogEntry) seed.instance, record);
                ((MultiTarget) this.data).logBillingEvent((LogEntry) seed.build());
            } catch (Throwable th) {
                Logger2.warn("BillingLogger", "Unable to log.", th);
            }
        }
    }

    /**
     * Used by the event methods to send one entry. It takes the context as a parameter, not from
     * owner, so callers can pass a one-off variant. A null event sends nothing.
     */
    public final void logMessage(BillingEvent event, LogContext logContext) {
        if (event != null) {
            try {
                LogEntryBuilder seed = LogEntry.newBuilder();
                seed.setContext(logContext);
                seed.copyOnWrite();
                LogEntry.setBillingEvent((LogEntry) seed.instance, event);
                LogEntry entry = (LogEntry) seed.build();
                ((MultiTarget) this.data).logBillingEvent(entry);
            } catch (Throwable th) {
                Logger2.warn("BillingLogger", "Unable to log.", th);
            }
        }
    }

    /**
     * Works like logMessage but for an EventDetails payload with a caller-supplied context; null
     * details are ignored.
     */
    public final void logEventWithDetails(EventDetails details, LogContext logContext) {
        if (details != null) {
            try {
                LogEntryBuilder seed = LogEntry.newBuilder();
                seed.setContext(logContext);
                seed.copyOnWrite();
                LogEntry.setEventDetails((LogEntry) seed.instance, details);
                ((MultiTarget) this.data).logBillingEvent((LogEntry) seed.build());
            } catch (Throwable th) {
                Logger2.warn("BillingLogger", "Unable to log.", th);
            }
        }
    }

    /**
     * Rebuilds the event with its flags' enabled value set to flag and logs it under owner's
     * context. The timestamp is added only when non-zero, and owner is left as it was.
     */
    public final void logEventWithFlag(BillingEvent event, long timestamp, boolean flag) {
        try {
            MessageBuilder eventBuilder = (BillingEventBuilder) event.toBuilder();
            MessageBuilder flagsBuilder = (EventFlagsBuilder) event.getFlags().toBuilder();
            flagsBuilder.copyOnWrite();
            EventFlags.setEnabled((EventFlags) flagsBuilder.instance, flag);
            eventBuilder.copyOnWrite();
            BillingEvent.setFlags((BillingEvent) eventBuilder.instance, (EventFlags) flagsBuilder.build());
            BillingEvent flaggedEvent = (BillingEvent) eventBuilder.build();
            LogContext logContext = (LogContext) this.owner;
            if (timestamp != 0) {
                MessageBuilder builder = (LogContextBuilder) logContext.toBuilder();
                builder.copyOnWrite();
                LogContext.setTimestamp((LogContext) builder.instance, timestamp);
                logContext = (LogContext) builder.build();
            }
            logMessage(flaggedEvent, logContext);
        } catch (Throwable th) {
            Logger2.warn("BillingLogger", "Unable to log.", th);
        }
    }

    public final void logEventWithCountAndFlag(BillingEvent event, int count, long timestamp, boolean flag) {
        try {
            MessageBuilder builder = (LogContextBuilder) ((LogContext) this.owner).toBuilder();
            builder.copyOnWrite();
            LogContext.setCount((LogContext) builder.instance, count);
            // As in logEventWithCount, the count is stored in owner and carries over to later
            // entries; the flag and timestamp apply only to this entry.
            this.owner = (LogContext) builder.build();
            MessageBuilder eventBuilder = (BillingEventBuilder) event.toBuilder();
            MessageBuilder flagsBuilder = (EventFlagsBuilder) event.getFlags().toBuilder();
            flagsBuilder.copyOnWrite();
            EventFlags.setEnabled((EventFlags) flagsBuilder.instance, flag);
            eventBuilder.copyOnWrite();
            BillingEvent.setFlags((BillingEvent) eventBuilder.instance, (EventFlags) flagsBuilder.build());
            BillingEvent flaggedEvent = (BillingEvent) eventBuilder.build();
            LogContext logContext = (LogContext) this.owner;
            if (timestamp != 0) {
                MessageBuilder builder2 = (LogContextBuilder) logContext.toBuilder();
                builder2.copyOnWrite();
                LogContext.setTimestamp((LogContext) builder2.instance, timestamp);
                logContext = (LogContext) builder2.build();
            }
            logMessage(flaggedEvent, logContext);
        } catch (Throwable th) {
            Logger2.warn("BillingLogger", "Unable to log.", th);
        }
    }

    /**
     * Review role (type 6): owner holds the client used by requestInAppReview, and data holds a
     * Handler bound to the main looper.
     */
    public BillingEventLogger(ReviewClient reviewClient) {
        this.type = 6;
        this.data = new Handler(Looper.getMainLooper());
        this.owner = reviewClient;
    }

    /**
     * Holder role (type 4): owner is the holder that createRequest copies, and data is the key it
     * sets.
     */
    public BillingEventLogger(ConnectionHolder actionHolder, String str) {
        this.type = 4;
        this.owner = actionHolder;
        this.data = str;
    }

    /**
     * data receives the first object and owner the second. For the onComplete types, data must be
     * the collection and owner the task to remove.
     */
    public BillingEventLogger(int type2, Object obj, Object obj2) {
        this.type = type2;
        this.data = obj;
        this.owner = obj2;
    }

    /**
     * Type 11 gets two empty TreeMaps for applyEventFilters. Any other type gets an empty
     * SparseIntArray in owner and the ApiAvailability instance in data.
     */
    public BillingEventLogger(int i) {
        this.type = i;
        switch (i) {
            case 11:
                this.owner = new TreeMap();
                this.data = new TreeMap();
                return;
            default:
                ApiAvailability availability = ApiAvailability.INSTANCE;
                this.owner = new SparseIntArray();
                this.data = availability;
                return;
        }
    }

    /**
     * Type 10 keeps the controller in data and leaves owner null.
     */
    public BillingEventLogger(ServiceController serviceController) {
        this.type = 10;
        this.data = serviceController;
    }
}
