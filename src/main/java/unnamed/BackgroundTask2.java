/*
 * Runs one of five jobs chosen by type, with target and arg carrying that job's inputs: 0 applies
 * a typeface through a ReflectionInvoker, 1 restarts the indexing timer, 2 hashes text and saves
 * an indexing transcript when the hash differs, 3 records a labelled sample, and any other value
 * applies touch padding to a wheel view's buttons. Jobs 1 and 2 share IndexingManager's timer and
 * lastHash: job 1 clears lastHash, and job 2 compares its new hash against it. Both indexing jobs
 * do nothing while CrashGuard lists IndexingManager as disabled.
 */
package unnamed;

import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;

public final class BackgroundTask2 implements Runnable {
    public final int type;
    public final Object target;
    public final Object arg;

    public BackgroundTask2(int type, Object target, Object arg) {
        this.type = type;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                ((ReflectionInvoker) target).applyTypeface((Typeface) arg);
                return;
            case 1: {
                IndexingManager indexingManager = (IndexingManager) target;
                IndexingTimerTask timerTask = (IndexingTimerTask) arg;
                // The whole job is skipped while IndexingManager is disabled in CrashGuard;
                // otherwise an Exception is only logged by the inner catch, and just other
                // throwables, such as Errors, reach CrashGuard.report.
                if (!CrashGuard.disabledClasses.contains(IndexingManager.class)) {
                    try {
                        Timer timer;
                        try {
                            timer = indexingManager.timer;
                            if (timer != null) {
                                // Cancelling the old timer first keeps a single timer driving the
                                // task; without it each call would add another repeating schedule.
                                timer.cancel();
                            }
                            // Clearing lastHash means the next hash compared in job 2 cannot
                            // match, so the first run after a restart saves.
                            indexingManager.lastHash = null;
                            Timer newTimer = new Timer();
                            // Runs the task at once and then every 1000 ms at a fixed rate, so
                            // late runs are caught up rather than dropped.
                            newTimer.scheduleAtFixedRate(timerTask, 0L, 1000L);
                            indexingManager.timer = newTimer;
                        } catch (Exception ex) {
                            Log.e(IndexingManager.TAG, "Error scheduling indexing job", ex);
                        }
                    } catch (Throwable error) {
                        CrashGuard.report(error, IndexingManager.class);
                    }
                }
                return;
            }
            case 2: {
                String text = (String) target;
                IndexingManager indexingManager = (IndexingManager) arg;
                if (!CrashGuard.disabledClasses.contains(IndexingManager.class)) {
                    try {
                        byte[] bytes = text.getBytes(Encodings.CHARSET);
                        bytes.getClass();
                        String hash = null;
                        MessageDigest messageDigest;
                        try {
                            messageDigest = MessageDigest.getInstance("");
                        } catch (NoSuchAlgorithmException exception) {
                            messageDigest = null;
                        }
                        if (messageDigest != null) {
                            messageDigest.update(bytes);
                            byte[] computedHash = messageDigest.digest();
                            StringBuilder builder = new StringBuilder();
                            // Hex-encode the digest, high nibble first.
                            for (byte value : computedHash) {
                                // Masking with 15 after the shift drops the sign extension of
                                // negative bytes: 0xA5 is -91, -91 >> 4 is -6, and -6 & 15 is 10,
                                // giving "a", then -91 & 15 is 5, giving "a5".
                                builder.append(Integer.toHexString(value >> 4 & 15));
                                builder.append(Integer.toHexString(value & 15));
                            }
                            hash = builder.toString();
                        }
                        Date startTime = SessionInfo.startTime;
                        SessionInfo currentSession = ThemeColors.current();
                        // Only re-index when the content changed since the last run.
                        if (hash == null || !hash.equals(indexingManager.lastHash)) {
                            String tag = IndexingManager.TAG;
                            String transcript = CloseUtils.buildPayload(text, currentSession, AppContext.get());
                            // When no digest was available, hash is null, so this save runs on
                            // every call and receives null as the hash.
                            indexingManager.save(transcript, hash);
                        }
                    } catch (Throwable error) {
                        CrashGuard.report(error, IndexingManager.class);
                    }
                }
                return;
            }
            case 3: {
                String label = (String) target;
                String value = (String) arg;
                // Dereferencing value makes a null arg fail here with NullPointerException before
                // anything is recorded.
                value.getClass();
                HashSet pending = AudioClassifier.pending;
                // Records the label and value with an empty float array.
                SampleRecorder.record(label, value, new float[0]);
                return;
            }
            default: {
                BaseWheelView wheelView = (BaseWheelView) target;
                LayoutCallback callback = (LayoutCallback) arg;
                ArrayList<View> rightButtons = wheelView.rightButtons;
                ArrayList<View> leftButtons = wheelView.leftButtons;
                // The callback gets the same touchAreaPadding for every button: left ones first,
                // then right ones, then each extra list, and only then is the callback installed
                // as the touch delegate.
                for (int i = 0; i < leftButtons.size(); ++i) {
                    View button = leftButtons.get(i);
                    callback.apply(button, wheelView.touchAreaPadding);
                }
                for (int i = 0; i < rightButtons.size(); ++i) {
                    View button = rightButtons.get(i);
                    callback.apply(button, wheelView.touchAreaPadding);
                }
                List<List<View>> additionalLists = wheelView.getAdditionalMainWheelButtonLists();
                // The extra button lists may be absent; null skips straight to setting the touch
                // delegate.
                if (additionalLists != null) {
                    for (List<View> buttons : additionalLists) {
                        for (int i = 0; i < buttons.size(); ++i) {
                            callback.apply(buttons.get(i), wheelView.touchAreaPadding);
                        }
                    }
                }
                wheelView.setTouchDelegate(callback);
                return;
            }
        }
    }
}
