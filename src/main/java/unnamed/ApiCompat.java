/*
 * Static one-line wrappers forward to platform and library calls: toolbar title margins, locale
 * lists, audio track buffers, accessibility nodes, network security policy, ICU date formatting
 * and CompletableFuture completion. Two executor helpers shut a service down and block until it
 * ends. A third only requests shutdown without waiting. All three leave ForkJoinPool.commonPool()
 * untouched when the SDK level is above 23. The class holds no state, so its methods can be called
 * in any order.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.icu.text.DateFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.os.LocaleList;
import android.security.NetworkSecurityPolicy;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.Toolbar;

import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import retrofit2.HttpException;
import retrofit2.Response;

public abstract class ApiCompat {

    public static int getTitleMarginEnd(Toolbar toolbar) {
        return toolbar.getTitleMarginEnd();
    }

    /* Shuts the executor down and waits for it, restoring the interrupt flag if interrupted. */
    public static void awaitTerminationQuietly(ExecutorService executorService) {
        // The common pool is skipped only on SDK levels above 23; on 23 and below, or for any
        // other executor, shutdown and waiting go ahead.
        if (Build.VERSION.SDK_INT <= 23 || executorService != ForkJoinPool.commonPool()) {
            boolean terminated = executorService.isTerminated();
            if (!terminated) {
                executorService.shutdown();
                // Records whether an interrupt arrived, so that shutdownNow runs at most once and
                // the interrupt can be re-raised after the wait.
                boolean z = false;
                while (!terminated) {
                    try {
                        // Waits in one-day slices until termination is reported, so the method
                        // blocks for as long as the tasks take to finish.
                        terminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
                    } catch (InterruptedException e) {
                        if (!z) {
                            // On the first interrupt, running tasks are asked to stop; later
                            // interrupts only loop back into waiting. For example, two interrupts
                            // give one shutdownNow call.
                            executorService.shutdownNow();
                            z = true;
                        }
                    }
                }
                if (z) {
                    // The caught InterruptedException cleared the thread's flag, so it is set
                    // again here for callers that check it.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public static int getTitleMarginTop(Toolbar toolbar) {
        return toolbar.getTitleMarginTop();
    }

    public static int getTitleMarginBottom(Toolbar toolbar) {
        return toolbar.getTitleMarginBottom();
    }

    public static int getMinSdkVersion(ApplicationInfo applicationInfo) {
        return applicationInfo.minSdkVersion;
    }

    public static int getUnderrunCount(AudioTrack audioTrack) {
        return audioTrack.getUnderrunCount();
    }

    public static int setAudioTrackBufferSizeInFrames(AudioTrack audioTrack, int frames) {
        // Returns the buffer size the track actually applied, in frames, or a negative error code;
        // setBufferSizeInFrames below drops this value.
        return audioTrack.setBufferSizeInFrames(frames);
    }

    public static int getLocaleCount(LocaleList localeList) {
        return localeList.size();
    }

    public static int getTitleMarginStart(Toolbar toolbar) {
        return toolbar.getTitleMarginStart();
    }

    public static Context getDeviceProtectedStorageContext(Context context) {
        return context.createDeviceProtectedStorageContext();
    }

    public static LocaleList getLocales(Configuration configuration) {
        return configuration.getLocales();
    }

    public static LocaleList forLanguageTags(String str) {
        // Parses a comma-separated list of language tags into a LocaleList.
        return LocaleList.forLanguageTags(str);
    }

    public static AccessibilityNodeInfo.AccessibilityAction getActionSetProgress() {
        return AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS;
    }

    public static Class getCompletableFutureClass() {
        return CompletableFuture.class;
    }

    public static String formatDate(DateFormat simpleDateFormat, Date date) {
        return simpleDateFormat.format(date);
    }

    public static String toLanguageTags(LocaleList localeList) {
        return localeList.toLanguageTags();
    }

    public static void shutdownIfNotTerminated(ExecutorWrapper executorWrapper) {
        // Only requests shutdown; unlike the two waiting helpers it returns at once and does not
        // react to interrupts.
        if ((Build.VERSION.SDK_INT <= 23 || executorWrapper != ForkJoinPool.commonPool()) && !executorWrapper.isTerminated()) {
            executorWrapper.shutdown();
        }
    }

    public static void setLocales(Configuration configuration, LocaleList localeList) {
        configuration.setLocales(localeList);
    }

    public static void setBufferSizeInFrames(AudioTrack audioTrack, int frames) {
        audioTrack.setBufferSizeInFrames(frames);
    }

    public static void setDefaultLocales(LocaleList localeList) {
        // Changes the process-wide default locale list, not just one configuration.
        LocaleList.setDefault(localeList);
    }

    public static void setImeHintLocales(EditText editText, LocaleList localeList) {
        editText.setImeHintLocales(localeList);
    }

    public static void completeFuture(CompletableFuture completableFuture, Object obj) {
        // complete only takes effect if the future is not yet done; later completions of either
        // kind are ignored.
        completableFuture.complete(obj);
    }

    public static void completeExceptionally(CompletableFuture completableFuture, Throwable th) {
        completableFuture.completeExceptionally(th);
    }

    public static void completeWithHttpError(CompletableFuture completableFuture, HttpException httpException) {
        completableFuture.completeExceptionally(httpException);
    }

    public static void completeWithResponse(CompletableFuture completableFuture, Response response) {
        completableFuture.complete(response);
    }

    /* Shuts the executor down and waits for it, restoring the interrupt flag if interrupted. */
    public static void awaitTermination(ExecutorService executorService) {
        // Same steps as awaitTerminationQuietly: skip the common pool above SDK 23, otherwise shut
        // down, wait in one-day slices, call shutdownNow on the first interrupt and restore the
        // flag afterwards.
        if (Build.VERSION.SDK_INT <= 23 || executorService != ForkJoinPool.commonPool()) {
            boolean isTerminated = executorService.isTerminated();
            if (!isTerminated) {
                executorService.shutdown();
                boolean z = false;
                while (!isTerminated) {
                    try {
                        isTerminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
                    } catch (InterruptedException e) {
                        if (!z) {
                            executorService.shutdownNow();
                            z = true;
                        }
                    }
                }
                if (z) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public static boolean isListEmpty(LocaleList localeList) {
        return localeList.isEmpty();
    }

    public static boolean isCleartextTrafficPermitted(NetworkSecurityPolicy networkSecurityPolicy, String str) {
        // Asks the policy whether plain-text traffic to the given host name is allowed.
        return networkSecurityPolicy.isCleartextTrafficPermitted(str);
    }

    public static boolean isImportantForAccessibility(AccessibilityNodeInfo accessibilityNodeInfo) {
        return accessibilityNodeInfo.isImportantForAccessibility();
    }

    public static boolean localesEqual(Object obj, LocaleList localeList) {
        // Calls equals on the LocaleList with obj as the argument, so a null obj yields false
        // instead of throwing.
        return localeList.equals(obj);
    }
}
