/*
 * Handles a thread's uncaught exception by taking the upload manager from the owner's host,
 * attaching it through ServiceHost and logging the throwable under marker; being synchronized, one
 * handler logs one failure at a time.
 */
package unnamed;

public final class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {
    public final LogOwner owner;
    public final String marker;

    public UncaughtExceptionLogger(LogOwner owner, String marker) {
        this.owner = owner;
        this.marker = marker;
    }

    @Override
    public synchronized final void uncaughtException(Thread thread, Throwable throwable) {
        UploadManager uploadManager = ((ServiceHost) owner.host).uploadManager;
        ServiceHost.attach(uploadManager);
        uploadManager.logger.log(marker, throwable);
    }
}
