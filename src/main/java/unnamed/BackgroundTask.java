package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.CustomProgram;
import com.zalberio.completetrainerapps.api.data.CustomProgramChapter;
import com.zalberio.completetrainerapps.fragments.BaseFragment;
import com.zalberio.completetrainerapps.fragments.customtraining.CustomImageUploader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Runnable holding one of several deferred operations. kind picks the branch in run() and fixes
 * how receiver and the three argument slots are cast, so a kind paired with the wrong argument
 * types fails with ClassCastException when run.
 */
public final class BackgroundTask implements Runnable {
    // Selects which deferred operation run() performs
    public final int kind;
    public final Object receiver;
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;

    /**
     * Builds a kind 7 task. Here the activity is the receiver and the manager sits in firstArg,
     * the reverse of kinds 5 and 6, where the manager is the receiver.
     */
    public BackgroundTask(NavigationManager manager, OverlayState overlayState, CETActivity activity, BaseFragment fragment) {
        kind = 7;
        firstArg = manager;
        secondArg = overlayState;
        receiver = activity;
        thirdArg = fragment;
    }

    /**
     * The runnable goes in thirdArg and the payload in firstArg, which is where cases 3 and 4 read
     * them back.
     */
    public BackgroundTask(ReflectiveHookBase hook, Runnable runnable, ArgsPayload payload, ArrayList list, int kind) {
        this.kind = kind;
        receiver = hook;
        thirdArg = runnable;
        firstArg = payload;
        secondArg = list;
    }

    public BackgroundTask(Object receiver, Object firstArg, Object secondArg, Object thirdArg, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Loads the picked image, crops it to a centred square, saves it as JPEG and hands the
            // file path to the UI thread.
            case 0: {
                CETActivity activity = (CETActivity) receiver;
                Uri uri = (Uri) firstArg;
                ImageView imageView = (ImageView) secondArg;
                Runnable action = (Runnable) thirdArg;

                // Nothing is done or posted back once the activity is finishing.
                if (activity.isFinishing()) {
                    break;
                }

                // Any failure ends in the empty catch, including a null bitmap from an undecodable
                // stream. The image view and the action are then left untouched.
                try {
                    InputStream input = activity.getContentResolver().openInputStream(uri);
                    Bitmap bitmap = BitmapFactory.decodeStream(input);

                    // The square's side is the shorter edge. A 1200x800 image gives an 800x800
                    // thumbnail.
                    int dimension = Math.min(bitmap.getWidth(), bitmap.getHeight());
                    // OPTIONS_RECYCLE_INPUT recycles the source bitmap, so only the thumbnail may
                    // be used after this.
                    Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, dimension, dimension, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

                    // The fixed file name means each pick overwrites the previous one. The path is
                    // plain concatenation, so the directory string must carry its own trailing
                    // separator.
                    String filePath = SyncManager.getAvatarCacheDir().concat("picked_avatar");
                    File file = new File(filePath);
                    if (file.exists())
                        file.delete();
                    FileOutputStream fileOutputStream = new FileOutputStream(filePath, false);
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

                    // Views may only be touched on the main thread, so the result is posted there.
                    App.runOnUiThread(new SourceTask(activity, filePath, imageView, action));
                } catch (Exception e) {
                }

                break;
            }

            // Same as case 0 but stores the image uncropped. Success runs imagePicker; any
            // exception runs failureAction instead.
            case 1: {
                CETActivity activity = (CETActivity) receiver;
                Uri uri = (Uri) firstArg;
                CustomImageUploader imagePicker = (CustomImageUploader) secondArg;
                IntEvent failureAction = (IntEvent) thirdArg;

                if (activity.isFinishing()) {
                    break;
                }

                try {
                    InputStream input = activity.getContentResolver().openInputStream(uri);
                    Bitmap bitmap = BitmapFactory.decodeStream(input);

                    String filePath = SyncManager.getCustomCacheDir().concat("picked_custom_image");
                    File file = new File(filePath);
                    if (file.exists())
                        file.delete();
                    FileOutputStream fileOutputStream = new FileOutputStream(filePath, false);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

                    imagePicker.run();
                } catch (Exception e) {
                    failureAction.run();
                }

                break;
            }

            // Sends an event to the named transport backend. Every path ends in onComplete, with
            // null only after the store task has been submitted.
            case 2: {
                ComponentHolder scheduler = (ComponentHolder) receiver;
                TransportContext transportContext = (TransportContext) firstArg;
                String backendName = transportContext.backendName;
                TransportBackend backend;
                CompletionCallback Callback = (CompletionCallback) secondArg;
                EventPayload2 eventInternal = (EventPayload2) thirdArg;
                Logger logger = ComponentHolder.LOGGER;

                try {
                    backend = scheduler.backendRegistry.get(backendName);
                    if (backend == null) {
                        String log = "Transport backend '" + backendName + "' is not registered";
                        logger.warning(log);
                        Callback.onComplete(new IllegalArgumentException(log));
                    } else {
                        // Registry entries must be TransportBackendImpl, or the cast throws and is
                        // reported to the callback as a failure.
                        eventInternal = ((TransportBackendImpl) backend).decorate(eventInternal);
                        scheduler.tracker.submit(new EventStoreTask(scheduler, transportContext, eventInternal, 3));
                        Callback.onComplete(null);
                    }
                } catch (Exception e2) {
                    logger.warning("Error scheduling event " + e2.getMessage());
                    Callback.onComplete(e2);
                }

                break;
            }

            // Skipped while CrashGuard has this hook class disabled. Builds a proxy of
            // proxyInterface whose calls go to the handler holding acknowledgeAction, then invokes
            // the resolved method reflectively with the converted arguments and the proxy.
            case 3: {
                ReflectiveHook listener = (ReflectiveHook) receiver;
                Runnable acknowledgeAction = (Runnable) thirdArg;
                ArgsPayload payload = (ArgsPayload) firstArg;
                ArrayList parts = (ArrayList) secondArg;

                if (CrashGuard.disabled.contains(ReflectiveHook.class)) {
                    break;
                }

                try {
                    HookInvocationHandler disableAction = new HookInvocationHandler(listener, acknowledgeAction, 0);
                    Object proxy = Proxy.newProxyInstance(listener.proxyInterface.getClassLoader(),
                            new Class[]{listener.proxyInterface}, disableAction);

                    Object args = listener.converter.convert(payload, parts);
                    ReflectionInvoker.invoke(listener.receiver, listener.targetClass, listener.resolveMethod(), args, proxy);
                } catch (Throwable t) {
                    CrashGuard.report(t, ReflectiveHook.class);
                }

                break;
            }

            // Like case 3, but the handler gets acknowledgeAction wrapped in an array with mode 1,
            // and nothing is invoked when createResult returns null.
            case 4: {
                AltReflectiveHook listener = (AltReflectiveHook) receiver;
                Runnable acknowledgeAction = (Runnable) thirdArg;
                ArgsPayload payload = (ArgsPayload) firstArg;
                ArrayList parts = (ArrayList) secondArg;

                if (CrashGuard.disabled.contains(AltReflectiveHook.class)) {
                    break;
                }

                try {
                    HookInvocationHandler disableAction = new HookInvocationHandler(listener, new Object[]{acknowledgeAction}, 1);
                    Object proxy = Proxy.newProxyInstance(listener.callbackInterface.getClassLoader(),
                            new Class[]{listener.callbackInterface}, disableAction);

                    Object args = listener.createResult(payload, parts);
                    if (args != null)
                        ReflectionInvoker.invoke(listener.invocationTarget, listener.targetClass, listener.resolveMethod(), args, proxy);
                } catch (Throwable t) {
                    CrashGuard.report(t, AltReflectiveHook.class);
                }

                break;
            }

            case 5: {
                NavigationManager manager = (NavigationManager) receiver;

                CustomProgram userProgram = (CustomProgram) firstArg;
                CustomProgramChapter userProgramChapter = (CustomProgramChapter) secondArg;
                String programUrlTitle = (String) thirdArg;

                manager.navigateToCustomProgram(userProgram, userProgramChapter, programUrlTitle);

                break;
            }

            case 6: {
                NavigationManager manager = (NavigationManager) receiver;

                Screen newScreen = (Screen) firstArg;
                String currentScreen = (String) secondArg;
                Bundle screenArguments = (Bundle) thirdArg;

                manager.displayScreenOverlay2(newScreen, currentScreen, screenArguments);

                break;
            }

            // The back stack and the fragment list are updated before the transaction, even if the
            // activity is finishing.
            case 7: {
                NavigationManager manager = (NavigationManager) firstArg;
                OverlayState newOverlayState = (OverlayState) secondArg;
                CETActivity activity = (CETActivity) receiver;
                BaseFragment newFragment = (BaseFragment) thirdArg;

                manager.backStack.push(newOverlayState);
                activity.overlayFragments.add(newFragment);
                View fragmentOverlayContainer = activity.findViewById(R.id.fragment_overlay_container);
                fragmentOverlayContainer.setVisibility(View.VISIBLE);

                if (!activity.isFinishing()) {
                    // The count is taken after the add, so the first overlay gets the tag
                    // "overlay_1".
                    String tag = "overlay_" + activity.overlayFragments.size();

                    try {
                        FragmentStack fragmentStack = activity.getFragmentStack();
                        FragmentTransactionBuilder fragmentTransactionBuilder = new FragmentTransactionBuilder(fragmentStack);
                        // isFinishing is checked again before each step because the activity can
                        // start finishing between them. An IllegalStateException from the
                        // transaction is ignored.
                        if (!activity.isFinishing())
                            fragmentTransactionBuilder.addFragment(R.id.fragment_overlay_container, newFragment, tag, 1);
                        if (!activity.isFinishing())
                            fragmentTransactionBuilder.commit(false);
                    } catch (IllegalStateException e) {
                    }
                }

                // Runs whether or not the fragment was actually added.
                manager.navigationPending = false;
                manager.updateOverlayState();

                break;
            }

            // Writes session metadata files. The user id is written only when the reference is
            // non-null, and custom keys and rollouts only when non-empty.
            case 8: {
                CallbackTarget target = (CallbackTarget) receiver;
                String sessionId = (String) firstArg;
                Map customKeys = (Map) secondArg;
                List rolloutsState = (List) thirdArg;

                ReportSink sink = (ReportSink) target.metadataStore;
                AtomicMarkableReference userId = (AtomicMarkableReference) target.userIdReference;

                File sessionDirectory;
                String userData;
                BufferedWriter writer;

                if ((String) userId.getReference() != null) {
                    String userIdValue = (String) userId.getReference();
                    sessionDirectory = sink.fileStore.getSessionFile(sessionId, "user-data");
                    userData = null;
                    writer = null;
                    try {
                        JsonPayload json = new JsonPayload();
                        json.put("userId", userIdValue);

                        userData = json.toString();

                        // The writer is closed in finally on both success and failure.
                        writer = new BufferedWriter(
                                new OutputStreamWriter(new FileOutputStream(sessionDirectory), ReportSink.CHARSET));
                        writer.write(userData);
                        writer.flush();
                    } catch (Exception ex) {
                        Log.w("FirebaseCrashlytics", "Error serializing user metadata.", ex);
                    } finally {
                        CloseUtils.closeQuietly(writer, "Failed to close user metadata file.");
                    }
                }

                if (!customKeys.isEmpty()) {
                    sink.writeKeyData(sessionId, customKeys, false);
                }

                if (!rolloutsState.isEmpty()) {
                    sessionDirectory = sink.fileStore.getSessionFile(sessionId, "rollouts-state");
                    if (rolloutsState.isEmpty()) {
                        ReportSink.deleteWithMessage(sessionDirectory, "Rollout state is empty for session: " + sessionId);
                    } else {
                        String listString = null;
                        writer = null;
                        try {
                            listString = ReportSink.rolloutsToJson(rolloutsState);

                            writer = new BufferedWriter(
                                    new OutputStreamWriter(new FileOutputStream(sessionDirectory), ReportSink.CHARSET));
                            writer.write(listString);
                            writer.flush();
                        } catch (Exception ex) {
                            Log.w("FirebaseCrashlytics", "Error serializing rollouts state.", ex);
                            // A rollouts file that failed to serialize is deleted rather than left
                            // partly written.
                            ReportSink.deleteQuietly(sessionDirectory);
                        } finally {
                            CloseUtils.closeQuietly(writer, "Failed to close rollouts state file.");
                        }
                    }
                }

                break;
            }

            // Classifies text with a feature vector for the device language and tags the event
            // with the first predicted class.
            default: {
                JSONObject featuresJson = (JSONObject) receiver;
                String text = (String) firstArg;
                AudioClassifier target = (AudioClassifier) secondArg;
                String eventId = (String) thirdArg;
                if (CrashGuard.disabled.contains(AudioClassifier.class)) {
                    break;
                }

                try {
                    // Throws NullPointerException for a null text, which the outer catch reports
                    // to CrashGuard.
                    text.getClass();
                    try {
                        String languageCode = LocaleHelper.getLanguage(AppContext.get()).toLowerCase();

                        float[] featureVector = FeatureExtractor.getFeatureVector(languageCode, featuresJson);
                        String candidateText = FeatureExtractor.getTextFeature(text, target.metadata, languageCode);
                        // No prediction or tag is made when no feature vector exists for the
                        // language. Other exceptions in this block are dropped silently.
                        if (featureVector != null) {
                            String[] predictedClasses = Classifier.predict(2, new float[][]{featureVector},
                                    new String[]{candidateText});
                            if (predictedClasses != null) {
                                String predictedClass = predictedClasses[0];
                                EventTagger.tag(eventId, predictedClass);
                                // Predictions of "other" tag the event but are not saved.
                                if (!ErrorUtils.areEqual(predictedClass, "other")) {
                                    PredictionStore.save(predictedClass, text, featureVector);
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                } catch (Throwable t) {
                    CrashGuard.report(t, AudioClassifier.class);
                }
            }
        }

    }
}
