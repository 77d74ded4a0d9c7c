package unnamed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView$SearchAutoComplete;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.zalberio.audioengine.AudioOutput_AudioTrack;
import com.zalberio.completetrainerapps.App;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * Runs one of many small jobs chosen by jobType. The type of data depends on jobType and each
 * branch casts it without checking, so a mismatched pair throws ClassCastException.
 */
public final class TaskDispatcher implements Runnable {
    public final int jobType;
    public Object data;

    /**
     * The no-argument form selects job 28, where data may be null and is then ignored.
     */
    public TaskDispatcher() {
        this.jobType = 28;
    }

    public TaskDispatcher(final int jobType, Object data) {
        this.jobType = jobType;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (this.jobType) {
            case 0:
                // Both fetches run on the calling thread, before any work is posted to the main
                // thread.
                App.dataManager.getSyncState();
                App.dataManager.getUserData(true);

                final ContextFactory splashActivity = (ContextFactory) this.data;
                App.postToMainThread(new TaskRunnable2(7, (ContextFactory) splashActivity));
                break;
            case 1:
                runAudioPlayback();
                break;
            case 2:
                FlingScroller flingScroller = (FlingScroller) this.data;
                TouchableView view = flingScroller.view;
                ScrollState scrollState = flingScroller.scrollState;

                if (flingScroller.running) {
                    boolean stillAlive = true;
                    // The first frame sets the clock. Progress starts at 0.5, the peak of the
                    // speed curve below.
                    if (flingScroller.firstFrame == true) {
                        flingScroller.firstFrame = false;
                        scrollState.startTime = AnimationUtils.currentAnimationTimeMillis();
                        scrollState.endTime = -1;
                        scrollState.lastTime = scrollState.startTime;
                        scrollState.progress = 0.5f;
                    }

                    // The fling ends once it is more than duration past a positive endTime, or as
                    // soon as the list cannot scroll. Because of ||, canScroll() is checked even
                    // when the time test is false.
                    if (scrollState.endTime > 0 && AnimationUtils.currentAnimationTimeMillis() > scrollState.endTime + scrollState.duration
                            || !flingScroller.canScroll()) {
                        stillAlive = false;
                    }

                    if (stillAlive) {
                        // A single ACTION_CANCEL is sent to the view so that its pending touch
                        // does not also act. The event is recycled right after use.
                        if (flingScroller.cancelTouch == true) {
                            flingScroller.cancelTouch = false;
                            long now = SystemClock.uptimeMillis();
                            MotionEvent event = MotionEvent.obtain(now, now,
                                    MotionEvent.ACTION_CANCEL, 0, 0, 0);
                            view.onTouchEvent(event);
                            event.recycle();
                        }

                        if (scrollState.lastTime != 0) {
                            long time = AnimationUtils.currentAnimationTimeMillis();
                            float progress = scrollState.interpolate(time);
                            long delta = time - scrollState.lastTime;
                            scrollState.lastTime = time;
                            
                            // The curve -4p²+4p is 0 at p=0, 1 at p=0.5 and 0 at p=1. For example,
                            // with p=0.5, a 16 ms frame and scale 2, deltaY is 32 px. At either
                            // end of the curve it is 0 px.
                            int deltaY = (int) (delta * ((-4 * progress * progress) + (4 * progress)) * scrollState.scale);
                            flingScroller.recyclerView.scrollListBy(deltaY);

                            view.postOnAnimation(this);
                        } else {
                            Log2.warn("Cannot compute scroll delta before calling start()");
                        }
                    }

                    flingScroller.running = stillAlive;
                }
                break;
            case 3:
                SideSheetHolder sideSheetHolder = (SideSheetHolder) this.data;
                // pending is cleared first, so a new request can be posted even if this one
                // returns early.
                sideSheetHolder.pending = false;
                final BottomSheetBehavior behavior = ((BottomSheetBehavior) sideSheetHolder.sheetBehavior);
                final SheetController controller = behavior.O;
                // A running controller is settled again to the target. Otherwise the target state
                // is applied only while the behavior still reports STATE_SETTLING.
                if (controller != null && controller.isRunning()) {
                    sideSheetHolder.settle(sideSheetHolder.targetState);
                } else if (behavior.N == BottomSheetBehavior.STATE_SETTLING) {
                    behavior.J(sideSheetHolder.targetState);
                }
                break;
            case 4:
                DelayedEndTransition delayedEndTransition = (DelayedEndTransition) this.data;
                // The view transition ends before completion runs, so the completion sees the
                // child already detached.
                delayedEndTransition.container.endViewTransition(delayedEndTransition.child);
                delayedEndTransition.completion.run();
                break;
            case 5:
                DialogHost dialogFragmentHost = (DialogHost) this.data;
                dialogFragmentHost.dismissListener.onDismiss(dialogFragmentHost.dialog);
                break;
            case 6:
                CheckableDrawable checkableDrawable = (CheckableDrawable) this.data;
                checkableDrawable.setChecked(true);
                checkableDrawable.invalidateSelf();
                break;
            case 7:
                TouchableView touchableView = (TouchableView) this.data;
                touchableView.pendingBackground = null;
                touchableView.drawableStateChanged();
                break;
            case 8:
                ((PanelController) this.data).refresh();
                break;
            case 9:
                ValueAnimatorHolder valueAnimatorHelper = (ValueAnimatorHolder) this.data;
                final ValueAnimator animator = valueAnimatorHelper.animator;
                switch(valueAnimatorHelper.state) {
                    case 1:
                        // State 1 cancels the running animation and falls through. State 2
                        // reverses from where it is. Any other state does nothing.
                        animator.cancel();
                        // fall through
                    case 2:
                        // State 3 is set before start(), so a repeated run of this job does not
                        // restart the fade.
                        valueAnimatorHelper.state = 3;
                        final float currentValue = (Float) animator.getAnimatedValue();
                        // The fade runs from the current value to 0 over 500 ms.
                        animator.setFloatValues(currentValue, 0f);
                        animator.setDuration(500);
                        animator.start();
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                ObservableBase pendableValue = (ObservableBase) this.data;
                // The value is resolved only while something is pending. The result is discarded.
                if (pendableValue.pending != null) {
                    pendableValue.resolve().getClass();
                }
                break;
            case 11:
                ((FragmentTransactionHost) this.data).executePendingTransactions(true);
                break;
            case 12:
                androidx.viewpager2.adapter.a rvfaAdapter = (androidx.viewpager2.adapter.a) this.data;
                rvfaAdapter.k = false;
                rvfaAdapter.n();
                break;
            case 13:
                dispatchPendingValue();
                break;
            case 14:
                final ViewGroup contentView = ((BaseFragment2) this.data).contentView;
                contentView.focusableViewAvailable(contentView);
                break;
            case 15:
                ((PreferenceRefresher) this.data).refresh();
                break;
            case 16:
                SearchView$SearchAutoComplete searchAutoComplete = (SearchView$SearchAutoComplete) this.data;
                // The keyboard is requested only while q is set. q is then cleared, so later runs
                // do nothing.
                if (searchAutoComplete.q) {
                    InputMethodManager imm = (InputMethodManager) searchAutoComplete.getContext().getSystemService("input_method");
                    imm.showSoftInput((View) searchAutoComplete, 0);
                    searchAutoComplete.q = false;
                }
                break;
            case 17:
                ((StaggeredGridLayoutManager) this.data).E0();
                break;
            case 18:
                View iconView = ((TextInputLayout) this.data).n.r;
                iconView.performClick();
                // Jumping drawables after the click makes the icon show its new state without
                // animating to it.
                iconView.jumpDrawablesToCurrentState();
                break;
            case 19:
                ((Toolbar) this.data).u();
                break;
            case 20:
                ToolbarMenuHolder toolbarMenuHolder = (ToolbarMenuHolder) this.data;
                final Window.Callback callback = toolbarMenuHolder.windowCallback;
                Menu m = toolbarMenuHolder.createMenu();
                Result xMenu = m instanceof Result ? (Result) m : null;
                if (xMenu != null) {
                    // beginUpdate and endUpdate bracket the rebuild. endUpdate sits in finally, so
                    // it runs even if a callback throws.
                    xMenu.beginUpdate();
                }
                try {
                    m.clear();
                    // onPreparePanel runs only if onCreatePanelMenu returns true. If either
                    // returns false, the menu is left empty.
                    if (!callback.onCreatePanelMenu(0, m) || !callback.onPreparePanel(0, null, m)) {
                        m.clear();
                    }
                } finally {
                    if (xMenu != null) {
                        xMenu.endUpdate();
                    }
                }
                break;
            case 21:
                ((SheetController) this.data).setState(0);
                break;
            case 22:
                AnimatorBatch batch = (AnimatorBatch) this.data;
                final AnimationListener animationListener = batch.listener;
                AnimatorWrapper wrapper = AnimatorWrapper.of(1F);
                // Pending items are snapshotted and then cleared, so items added from here on go
                // to the next batch.
                ArrayList<BatchItem> items = (ArrayList<BatchItem>) batch.pending.clone();
                batch.pending.clear();

                int maxing = 0;
                int size = items.size();
                for (int index = 0; index < size; index++) {
                    items.get(index).getClass();
                    // count is 2 when there is at least one item and 0 for an empty batch.
                    maxing = 2;
                }
                BatchEntryImpl entry = new BatchEntryImpl();
                entry.count = maxing;
                entry.items = items;
                batch.map.put(wrapper, entry);

                if (wrapper.listeners == null) {
                    wrapper.listeners = new ArrayList<>();
                }
                // The same listener receives both lifecycle and update callbacks.
                wrapper.listeners.add(animationListener);
                if (wrapper.updateListeners == null) {
                    wrapper.updateListeners = new ArrayList<>();
                }
                wrapper.updateListeners.add(animationListener);

                if (batch.hasDuration) {
                    // A negative duration is logged and the job returns without starting the
                    // wrapper.
                    if (batch.duration < 0) {
                        Log2.error("Animators cannot have negative duration: " + batch.duration);
                        return;
                    }
                    wrapper.duration = batch.duration;
                }

                if (batch.hasInterpolator) {
                    // When an interpolator was requested but is null, the wrapper uses linear
                    // timing.
                    if (batch.interpolator != null) {
                        wrapper.interpolator = batch.interpolator;
                    } else {
                        wrapper.interpolator = new LinearInterpolator();
                    }
                }

                wrapper.start();
                break;
            case 23:
                AnimatorBatch2 batch2 = (AnimatorBatch2) this.data;
                final AnimationListener animationListener2 = batch2.listener;
                AnimatorWrapper wrapper2 = AnimatorWrapper.of(1F);
                // This is the same sequence as job 22: snapshot, clear, count, register and start.
                ArrayList<BatchItem2> items2 = (ArrayList<BatchItem2>)batch2.pending.clone();
                batch2.pending.clear();

                int maxing2 = 0;
                int size2 = items2.size();
                for (int index = 0; index < size2; index++) {
                    items2.get(index).getClass();
                    maxing2 = 2;
                }
                ItemBuffer entry2 = new ItemBuffer();
                entry2.behavior = maxing2;
                entry2.behaviorResolved = items2;
                batch2.map.put(wrapper2, entry2);

                if (wrapper2.listeners == null) {
                    wrapper2.listeners = new ArrayList<>();
                }
                wrapper2.listeners.add(animationListener2);
                if (wrapper2.updateListeners == null) {
                    wrapper2.updateListeners = new ArrayList<>();
                }
                wrapper2.updateListeners.add(animationListener2);

                if (batch2.hasDuration) {
                    if (batch2.duration < 0) {
                        Log2.error("Animators cannot have negative duration: " + batch2.duration);
                        return;
                    }
                    wrapper2.duration = batch2.duration;
                }

                if (batch2.hasInterpolator) {
                    if (batch2.interpolator != null) {
                        wrapper2.interpolator = batch2.interpolator;
                    } else {
                        wrapper2.interpolator = new LinearInterpolator();
                    }
                }

                wrapper2.start();
                break;
            case 24:
                ApiClient apiClient = (ApiClient) this.data;
                apiClient.connect();
                break;
            case 25:
                final GlobalStatsDb globalStatsDb = (GlobalStatsDb) data;
                final Controller controller2 = ((ApiClient) globalStatsDb.delegate).controller;
                // The key is built from the controller's class name, giving "<ClassName>
                // disconnecting because it was signed out.".
                controller2.removeKey((controller2.getClass()).getName() + " disconnecting because it was signed out.");
                break;
            case 26:
                EventDispatcher dispatcher = (EventDispatcher) this.data;
                dispatcher.handler.dispatch(new ResultData(4));
                break;
            case 27:
                KeyUpdater keyUpdater = (KeyUpdater) this.data;
                final KeyStore store = keyUpdater.store;
                // The store is cleared before the default is written, so only the default remains
                // when apply runs.
                store.clear(0);
                store.put(24, KeyConstants.DEFAULT);
                keyUpdater.apply(KeyConstants.DEFAULT);
                break;
            case 28:
                TimeoutFuture timeoutFuture = (TimeoutFuture) this.data;
                if (timeoutFuture != null) {
                    ListenableFuture timedFuture = timeoutFuture.inner;
                    if (timedFuture != null) {
                        // data is cleared before any outcome, so running this job again finds null
                        // and does nothing.
                        this.data = null;
                        // If the inner future finished first, its result is copied out. Otherwise
                        // the timeout fired first and the else branch fails the outer future.
                        if (timedFuture.isDone()) {
                            Object obj = timeoutFuture.value;
                            if (obj == null) {
                                if (timedFuture.isDone()) {
                                    Object obj2 = TimeoutFuture.resolve(timedFuture);
                                    // casValue succeeds only while value is still null, so
                                    // whichever completion arrives first wins. complete runs only
                                    // for the winner.
                                    if (Atomics.ATOMIC_HELPER.casValue(timeoutFuture, null, obj2)) {
                                        TimeoutFuture.complete(timeoutFuture);
                                    }
                                    return;
                                }
                                CompletionTask c = new CompletionTask(timeoutFuture, timedFuture);
                                // A CompletionTask is installed as a placeholder, then attached to
                                // the inner future on the calling thread.
                                if (Atomics.ATOMIC_HELPER.casValue(timeoutFuture, null, c)) {
                                    try {
                                        timedFuture.addListener(c, DirectExecutor.INSTANCE);
                                        return;
                                    } catch (Throwable t) {
                                        Failure f;
                                        try {
                                            // If addListener throws, the placeholder is swapped
                                            // for a Failure, but only if it is still in place.
                                            // FALLBACK covers the case where building the Failure
                                            // itself throws.
                                            f = new Failure(t);
                                        } catch (Exception | Error unused) {
                                            f = Failure.FALLBACK;
                                        }
                                        Atomics.ATOMIC_HELPER.casValue(timeoutFuture, c, f);
                                        return;
                                    }
                                }
                                obj = timeoutFuture.value;
                            }
                            // A cancelled outer future cancels the inner one, passing the stored
                            // cause flag through.
                            if (obj instanceof Cancellation) {
                                timedFuture.cancel(((Cancellation)obj).cause);
                            }
                        } else {
                            try {
                                Delayed delayed = timeoutFuture.timeoutTask;
                                // timeoutTask is cleared, so it is read only once.
                                timeoutFuture.timeoutTask = null;
                                String str = "Timed out";
                                String str2;
                                try {
                                    if (delayed != null) {
                                        // getDelay turns negative after the scheduled time, so abs
                                        // gives the lateness. Only more than 10 ms is reported.
                                        // For example, 25 ms late gives "Timed out (timeout
                                        // delayed by 25 ms after scheduled time)".
                                        long overDelay = Math.abs(delayed.getDelay(TimeUnit.MILLISECONDS));
                                        if (overDelay > 10L) {
                                            str = "Timed out (timeout delayed by " + overDelay + " ms after scheduled time)";
                                        }
                                    }
                                    str2 = str + ": " + timedFuture.toString();
                                } catch (Throwable e) {
                                    // If the inner toString() throws, the outer future still fails
                                    // with the plain message, and the exception is rethrown.
                                    LightTimeoutException e2 = new LightTimeoutException(str);
                                    Failure failure = new Failure(e2);
                                    if (Atomics.ATOMIC_HELPER.casValue(timeoutFuture, null, failure)) {
                                        TimeoutFuture.complete(timeoutFuture);
                                    }
                                    throw e;
                                }
                                LightTimeoutException e2 = new LightTimeoutException(str2);
                                Failure failure = new Failure(e2);
                                if (Atomics.ATOMIC_HELPER.casValue(timeoutFuture, null, failure)) {
                                    TimeoutFuture.complete(timeoutFuture);
                                }
                            } finally {
                                // The inner future is cancelled with interruption on every path
                                // out of the timeout branch, including the rethrow.
                                timedFuture.cancel(true);
                            }
                        }
                    }
                }
                break;
            default:
                // Any jobType not listed, negative ones included, lands here. data must be a
                // CancelHolder. The listener is read and called under its lock.
                synchronized (((CancelHolder) this.data).lock) {
                    CancelListener cancelListener = (CancelListener) ((CancelHolder) this.data).cancelListener;
                    if (cancelListener != null) {
                        cancelListener.onCancel2();
                    }
                }
                break;
        }
    }

    /**
     * The pending field is read and reset under the lock. i() runs outside the lock, so the lock
     * is not held during the call.
     */
    private final void dispatchPendingValue() {
        Object newValue;
        synchronized (((androidx.lifecycle.b) data).a) {
            newValue = ((androidx.lifecycle.b) data).f;
            ((androidx.lifecycle.b) data).f = androidx.lifecycle.b.k;
        }
        ((androidx.lifecycle.b) data).i(newValue);
    }

    /**
     * This runs the playback loop on the current thread until track.muted is set, then releases
     * the AudioTrack and possibly the engine.
     */
    private final void runAudioPlayback() {
        // The thread is raised to urgent audio priority before the track is built.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        final AudioOutput_AudioTrack track = (AudioOutput_AudioTrack) data;
        // This is sampleRate × 5 frames. For example, 44100 Hz gives 220500 frames.
        final long softEmptyThreshold = track.sampleRate * 5000000000L / 1000000000L; // 5 seconds worth of frames
        AudioLooper looper = null;
        AudioTrack createdTrack;

        // build and initialise audio track
        try {
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int channelMask = AudioFormat.CHANNEL_OUT_STEREO;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AudioFormat audioFormatObject = new AudioFormat.Builder()
                    .setEncoding(audioFormat)
                    .setSampleRate(track.sampleRate)
                    .setChannelMask(channelMask)
                    .build();

                AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
                if (track.lowLatency && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    attributesBuilder.setFlags(AudioAttributes.FLAG_LOW_LATENCY);
                }

                AudioAttributes attributes = attributesBuilder.build();

                AudioDeviceUtils.prepare();
                AudioTrack.Builder builder = AudioDeviceUtils.applyBuilder(AudioDeviceUtils.newBuilder()
                    .setAudioAttributes(attributes)
                    .setAudioFormat(audioFormatObject)
                    .setBufferSizeInBytes(track.bufferBytes));
                if (track.lowLatency && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioTrackCompat.setPerformanceMode(builder);
                }
                createdTrack = builder.build();
            } else {
                // Before API 23, the stream-type constructor is used in MODE_STREAM.
                createdTrack = new AudioTrack(AudioManager.STREAM_MUSIC, track.sampleRate, channelMask, audioFormat, track.bufferBytes, AudioTrack.MODE_STREAM);
            }
        }
        catch (UnsupportedOperationException e) {
            AudioEngine2.reportError(2, e);
            createdTrack = null;
        }
        catch (IllegalArgumentException e) {
            if (e.getMessage().contains("sample rate")) {
                AudioEngine2.reportError(1, e);
            } else {
                AudioEngine2.reportError(11, e);
            }
            createdTrack = null;
        }
        // When creation fails the track stays null, the rest of the method is skipped and nothing
        // is released.
        track.audioTrack = createdTrack;
        // Check if the actual buffer size is different than the one wished by the AudioEngine
        if (track.audioTrack != null) {
            final int intendedBufferSize = track.bufferSize;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // getBufferSizeInFrames() needs API 23
                track.bufferSize = track.audioTrack.getBufferSizeInFrames();

                if (track.bufferSize != intendedBufferSize) {
                    final String message = "The wanted buffer size in frames was " + intendedBufferSize + " but the actual buffer size is " + track.bufferSize;
                    AudioLogger logger = (AudioLogger) AudioEngine2.getInstance().logger;
                    logger.getClass();
                    DebugLog.log("AudioEngine: " + message);
                }
            }

            // two interleaved channels per frame
            int sampleCount = track.bufferSize * 2;
            // Each frame has two interleaved channels. For example, 1024 frames hold 2048 samples.
            float[] samples = new float[sampleCount];
            short[] shortSamples = new short[sampleCount];

            // Tune the buffer size only if the actual buffer size is what we wished
            if (track.quadrupleBuffer && intendedBufferSize == track.bufferSize) {
                final AudioManager manager = (AudioManager) AudioEngine2.getContext().getSystemService(Context.AUDIO_SERVICE);
                final String value = manager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
                // The value stays -1 when the property is missing or not an integer. The looper
                // receives -1 as it is.
                int nativeBufferSizeInFrames = -1;
                if (value != null) {
                    try {
                        nativeBufferSizeInFrames = Integer.parseInt(value);
                    } catch (final Exception e1) {
                        nativeBufferSizeInFrames = -1;
                    }
                }
                looper = new AudioLooper(track.audioTrack, nativeBufferSizeInFrames);
            }

            boolean maxThreadPriority = false;
            if (track.callback != null) {
                AudioOutput_AudioTrack.playAndNotify(track);
                maxThreadPriority = true;
            }
            // A NullPointerException from mixInto mutes the track, which ends this loop after the
            // current pass.
            while (!track.muted) {
                try {
                    track.pipeline.mixInto(samples, track.bufferSize, track.callback);
                } catch (NullPointerException e) {
                    AudioEngine2.reportError(11, e);
                    track.muted = true;
                }
                if (!track.muted) {
                    long now = System.nanoTime();
                    // While latencyNanos equals this value, latency is probed on every pass.
                    if (track.latencyNanos != -9223372036854775807L) {
                        // Prevent from asking too many frequent latency probe requests
                        long framesWritten = track.framesWritten;
                        // && binds before ||. Above 5 seconds of written frames, probes run at
                        // most every 5 s. Below that, they run at most every 0.5 s.
                        if (framesWritten > softEmptyThreshold && now > track.lastLatencyProbeTime + 5000000000L
                                || framesWritten <= softEmptyThreshold && now > track.lastLatencyProbeTime + 500000000L) {
                            track.lastLatencyProbeTime = now;
                            track.updateLatency();
                        }
                    } else {
                        track.lastLatencyProbeTime = now;
                        track.updateLatency();
                    }
                    for (int index = 0; index < sampleCount; index++) {
                        // Float samples in -1..1 are scaled to 16-bit. For example, 0.5 becomes
                        // 16383.
                        shortSamples[index] = (short) (int) (samples[index] * 32767.0F);
                    }
                    track.audioTrack.write(shortSamples, 0, sampleCount);
                    // framesWritten counts frames, not samples.
                    track.framesWritten += (long) track.bufferSize;
                    if (looper != null) {
                        // 0: wait for playback to start, 1: shrink the buffer until underruns occur, 2: grow it on underruns
                        AudioTrack looperTrack = (AudioTrack) looper.audioTrack;
                        int state = looper.state;
                        boolean bufferChanged;
                        if (state == 0) {
                            // Tuning waits until the playback head passes 8 native buffers. For
                            // example, 8 × 256 gives 2048 frames.
                            if (looperTrack.getPlaybackHeadPosition() > looper.framesPerBuffer * 8) {
                                looper.lastUnderrunCount = UnderrunCompat.getUnderrunCount(looperTrack);
                                state = 1;
                            }
                            bufferChanged = false;
                        } else if (state == 1) {
                            int underruns = UnderrunCompat.getUnderrunCount(looperTrack);
                            if (underruns > looper.lastUnderrunCount) {
                                bufferChanged = false;
                                state = 2;
                            } else {
                                // The looper shrinks the buffer while no new underruns appear.
                                // When it can shrink no further, it switches to growing.
                                bufferChanged = looper.resizeBuffer(-1);
                                if (!bufferChanged) {
                                    state = 2;
                                }
                            }
                            // The underrun count is stored on every pass, so only new underruns
                            // count next time.
                            looper.lastUnderrunCount = underruns;
                        } else if (state == 2) {
                            int underruns = UnderrunCompat.getUnderrunCount(looperTrack);
                            if (underruns > looper.lastUnderrunCount) {
                                bufferChanged = looper.resizeBuffer(1);
                            } else {
                                bufferChanged = false;
                            }
                            looper.lastUnderrunCount = underruns;
                        } else {
                            bufferChanged = false;
                        }
                        looper.state = state;
                        if (bufferChanged) {
                            track.bufferSize = track.audioTrack.getBufferSizeInFrames();
                            sampleCount = track.bufferSize * 2;
                            // The arrays only grow. After a shrink the larger arrays are reused,
                            // since write covers only sampleCount.
                            if (samples.length < sampleCount) {
                                samples = new float[sampleCount];
                                shortSamples = new short[sampleCount];
                            }
                        }
                    }
                }
                // playAndNotify runs exactly once. With a callback it runs before the loop,
                // otherwise after the first buffer is written.
                if (!maxThreadPriority) {
                    AudioOutput_AudioTrack.playAndNotify(track);
                    maxThreadPriority = true;
                }
            }
            track.audioTrack.stop();
            track.audioTrack.release();

            // muted is reset after the track is released, so the flag does not stay set once this
            // loop has stopped.
            track.muted = false;
            AudioEngine engine = track.pipeline;
            // The state is read before it is overwritten with 5, so the release decision uses the
            // state from before.
            final boolean wasReleasing = engine.engineState == 4;
            boolean releaseAudioEngine = false;
            if (!engine.multiTrack) {
                engine.engineState = 5;
                engine.started = false;

                // A copy is iterated, so changes to engine.sessions during finishSession do not
                // disturb the loop.
                for (NoteSession session : new ArrayList<NoteSession>(engine.sessions) ) {
                    session.state = 4;
                    engine.finishSession(session);
                }
                engine.removeFinishedSessions();

                if (engine.listeners.size() == 1) {
                    try {
                        AudioSourceListener listener = (AudioSourceListener) engine.listeners.get(0);
                    } catch (final IndexOutOfBoundsException e2) {
                    }
                }
                else {
                    for (Object listener : new ArrayList<Object>(engine.listeners) ) {
                        AudioSourceListener sourceListener = (AudioSourceListener) listener;
                    }
                }
                releaseAudioEngine = wasReleasing;
            } else {
                if (track.callback != null ){
                    track.callback.state = 4;
                    engine.finishSession(track.callback);
                    engine.removeFinishedSessions();
                }

                int remainingTracks = 0;
                // Removal and the size read share the lock, so the count already excludes this
                // track.
                synchronized (engine.tracksLock) {
                    engine.tracks.remove(track);
                    remainingTracks = engine.tracks.size();
                }
                // The engine stops only when its last track is gone. It is released only if it was
                // already in state 4.
                if (remainingTracks <= 0) {
                    engine.engineState = 5;
                    engine.started = false;
                    releaseAudioEngine = wasReleasing;
                }
            }
            if (releaseAudioEngine) {
                engine.release();
            }
        }
    }
}
