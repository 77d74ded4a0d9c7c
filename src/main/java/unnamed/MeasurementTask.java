/*
 * Task run through TaskBase's ExecutorHandle whose work depends on mode, with target cast to the
 * type that mode expects. Mode 0 starts a session and passes the host's SessionStats to
 * recordStats. Mode 1 logs and starts an upload. Any other mode pops one pending trigger URI,
 * broadcasts a TRIGGERS_AVAILABLE intent to the package it names, then calls drainPending.
 */
package unnamed;

import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

public final class MeasurementTask extends TaskBase {

    public final int mode;
    public final Object target;

    /**
     * target must match mode: a SessionStarter for 0, an UploadScheduler for 1, and a
     * MeasurementEngine otherwise, or execute() fails with ClassCastException.
     */
    public MeasurementTask(Object task, ExecutorHandle handle, int mode) {
        super(handle);
        this.mode = mode;
        this.target = task;
    }

    @Override
    public final void execute() {
        Object callback = target;
        switch (mode) {
            case 0: {
                SessionStarter sessionInitiate = (SessionStarter) callback;

                ServiceController controller = sessionInitiate.controller;
                controller.checkOnWorkerThread();
                ServiceHost serviceHost = (ServiceHost) controller.host;
                SessionConfig sessionsSettings = serviceHost.config;
                // getClass() only forces a NullPointerException if config is null; the time itself
                // comes from SystemClock.elapsedRealtime.
                sessionsSettings.getClass();
                long currentTimeMillis = SystemClock.elapsedRealtime();
                sessionInitiate.start(false, false, currentTimeMillis);
                SessionStats sessionStats = serviceHost.sessionStats;
                ServiceHost.recordStats(sessionStats);

                sessionsSettings = serviceHost.config;
                sessionsSettings.getClass();
                // A fresh reading, taken after start and recordStats, becomes the last activity
                // time.
                currentTimeMillis = SystemClock.elapsedRealtime();
                sessionStats.setLastActivity(currentTimeMillis);
                break;
            }

            case 1: {
                UploadScheduler schedulingTask = (UploadScheduler) callback;

                schedulingTask.checkInitialized();
                UploadManager uploadManager = ((ServiceHost) schedulingTask.host).uploadManager;
                // ensureInitialized runs on uploadManager before its notices log is used.
                ServiceHost.ensureInitialized(uploadManager);
                NoticeLog log = uploadManager.notices;
                log.log("Starting upload from DelayedRunnable");
                schedulingTask.uploader.upload();
                break;
            }

            default: {
                MeasurementEngine self = (MeasurementEngine) callback;

                self.getExecutor().checkReady();
                // pollFirst takes at most one URI per run and returns null on an empty queue, in
                // which case no broadcast is sent.
                String uri = (String) self.pendingUris.pollFirst();
                if (uri != null) {
                    Clock clock = self.getClock();
                    clock.getClass();
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    self.lastTriggerTime = elapsedRealtime;
                    self.getLogger().notices.log("Sending trigger URI notification to app", uri);
                    Intent intent = new Intent();
                    intent.setAction("com.google.android.gms.measurement.TRIGGERS_AVAILABLE");
                    // The URI string serves as the package name, so the intent is delivered only
                    // to that app.
                    intent.setPackage(uri);
                    Context context = self.host.context;
                    // From API 34 the broadcast carries options built from
                    // BroadcastOptions.makeBasic through BroadcastCompat; older versions use a
                    // plain sendBroadcast.
                    if (Build.VERSION.SDK_INT < 34) {
                        context.sendBroadcast(intent);
                    } else {
                        BroadcastCompat.sendBroadcast(context, intent, BroadcastCompat.makeOptions(BroadcastOptions.makeBasic()).toBundle());
                    }
                }
                // Runs whether or not a URI was found.
                self.drainPending();
            }
        }


    }
}
