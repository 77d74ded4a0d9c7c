/*
 * Runs one EventService task for an event, chosen by taskType. Task 0 drains batches and may start
 * an upload for the event's app, 1 applies the event, 2 stores and then sends it, and any other
 * value only stores it. Every branch first calls startIfNeeded on the shared sender. The numbered
 * branches then call checkOnWorkerThread and checkReady and check the app id before touching the
 * sender.
 */
package unnamed;

public final class ServiceTask implements Runnable {
    public final int taskType;
    public final EventService service;

    public final Event params;

    public ServiceTask(EventService service, Event params, int taskType) {
        this.taskType = taskType;
        this.params = params;
        this.service = service;
    }

    @Override
    public final void run() {
        Event event = this.params;
        EventService eventService = this.service;
        switch (this.taskType) {
            // Although default is listed first, the numbered cases still match 0 to 2, so only
            // other taskType values reach this branch, and it skips the thread and readiness
            // checks.
            default:
                eventService.sender.startIfNeeded();
                eventService.sender.storeEvent(event);
                return;
            case 0: {
                eventService.sender.startIfNeeded();
                TriggerBroadcastSender sender = eventService.sender;
                sender.getScheduler().checkOnWorkerThread();
                sender.checkReady();
                CloseUtils.checkNotNull(event);
                String appId = event.appId;
                CloseUtils.checkNotEmpty(appId);
                int count = 0;
                // In time-based mode batches are requested with a null app id and a cutoff of now
                // minus TIME_WINDOW, up to TIME_BASED_LIMIT. Otherwise they are requested for this
                // app id, up to APP_LIMIT.
                if (sender.getConfig().getBoolean(null, FlagRegistry.TIME_BASED_MODE)) {
                    sender.getClock().getClass();
                    long now = System.currentTimeMillis();
                    int limit = sender.getConfig().getInt(null, FlagRegistry.TIME_BASED_LIMIT);
                    sender.getConfig();
                    long cutoff = now - (Long) FlagRegistry.TIME_WINDOW.get(null);
                    // The loop stops at the limit or at the first false result: with a limit of 3
                    // and results true, true, false, it makes three calls and count ends at 2.
                    while (count < limit) {
                        if (sender.processNextBatch(null, cutoff))
                            ++count;
                        else
                            break;
                    }
                } else {
                    sender.getConfig();
                    int limit = ((Integer) FlagRegistry.APP_LIMIT.get(null)).intValue();
                    while (count < limit) {
                        if (sender.processNextBatch(appId, 0L))
                            ++count;
                        else
                            break;
                    }
                }
                if (sender.getConfig().getBoolean(null, FlagRegistry.PROCESS_PENDING)) {
                    sender.getScheduler().checkOnWorkerThread();
                    sender.processPending();
                }
                Uploader uploader = sender.uploader;
                int state = StringFormatter.parseState(event.state);
                uploader.checkOnWorkerThread();
                // Only a parsed state of 2 goes on toward an upload; any other state, or an app
                // that isExcluded matches, ends the task here.
                if (state != 2 || Uploader.isExcluded(appId))
                    return;
                ClientStore store = uploader.owner.clientStore;
                TriggerBroadcastSender.ensureInitialized(store);
                ClientRecord record = store.getRecord(appId);
                // An upload is triggered only when the store has a record for the app whose
                // settings exist and are not empty.
                if (record == null || !record.hasSettings() || record.getSettings().getValue().isEmpty())
                    return;
                sender.getLogger().verbose.log("[sgtm] Going background, trigger client side upload. appId", appId);
                sender.getClock().getClass();
                long time = System.currentTimeMillis();
                sender.triggerUpload(appId, time);
                return;
            }
            case 1: {
                eventService.sender.startIfNeeded();
                TriggerBroadcastSender sender = eventService.sender;
                sender.getScheduler().checkOnWorkerThread();
                sender.checkReady();
                CloseUtils.checkNotEmpty(event.appId);
                sender.applyEvent(event);
                return;
            }
            // Stores the event and then sends it, after the same checks as case 1.
            case 2: {
                eventService.sender.startIfNeeded();
                TriggerBroadcastSender sender = eventService.sender;
                sender.getScheduler().checkOnWorkerThread();
                sender.checkReady();
                CloseUtils.checkNotEmpty(event.appId);
                sender.storeEvent(event);
                sender.sendEvent(event);
                return;
            }
        }
    }
}
