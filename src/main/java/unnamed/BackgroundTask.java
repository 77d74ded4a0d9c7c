/*
 * Runnable that carries one deferred operation, chosen by kind, with its operands packed into four
 * untyped fields that run() casts back to the types its case expects, so a wrong pairing fails
 * with ClassCastException. Kinds 0 and 1 copy a picked image from a content Uri into a fixed cache
 * file, 10 and 11 load or save custom program data, 4 runs a reflective hook, and 5, 6 and 7
 * perform navigation on a NavigationManager. Kind 7 has its own constructor, and it places its
 * operands differently from the other navigation kinds.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.facebook.appevents.iap.InAppPurchaseUtils;
import com.facebook.internal.instrument.crashshield.CrashShieldHandler;
import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.CustomProgram;
import com.zalberio.completetrainerapps.api.data.CustomProgramChapter;
import com.zalberio.completetrainerapps.fragments.BaseFragment;
import com.zalberio.completetrainerapps.fragments.customtraining.CustomImageUploader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

public final class BackgroundTask implements Runnable {
    // Selects which deferred operation run() performs
    public final int kind;
    /**
     * The object the operation acts on, such as an activity, manager, hook or callback, depending
     * on kind.
     */
    public final Object receiver;
    /**
     * Operands whose meaning and type depend on kind; the matching case in run() shows the casts
     * each one must satisfy.
     */
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;

    /**
     * Kind 7 puts the activity in receiver and the manager in firstArg, the reverse of kinds 5 and
     * 6, which keep their NavigationManager in receiver.
     */
    public BackgroundTask(NavigationManager manager, OverlayState overlayState, CETActivity activity, BaseFragment fragment) {
        kind = 7;
        firstArg = manager;
        secondArg = overlayState;
        receiver = activity;
        thirdArg = fragment;
    }

    /**
     * Kind 10: loads the user data (custom programs) off the main thread, then posts callback to
     * the main thread. mode is the caller's request number and is kept only for logging.
     */
    public BackgroundTask(int mode, Runnable callback) {
        kind = 10;
        receiver = callback;
        firstArg = mode;
        secondArg = null;
        thirdArg = null;
    }

    /** Kind 11: saves a custom program (and, with saveScores, its scores) and its cached texts. */
    public BackgroundTask(CustomProgramManager manager, String programId, boolean saveProgramList, boolean saveScores) {
        kind = 11;
        receiver = manager;
        firstArg = programId;
        secondArg = saveProgramList;
        thirdArg = saveScores;
    }

    /**
     * Generic form for every kind without its own constructor; the caller must pass each operand
     * in the position and type its case casts to.
     */
    public BackgroundTask(Object receiver, Object firstArg, Object secondArg, Object thirdArg, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
    }

    /**
     * Dispatches on kind, and an unknown kind does nothing. Kinds 0, 1 and 10 do blocking I/O; 0
     * and 10 post their follow-up to the main thread, while 1 runs its callbacks on the calling
     * thread.
     */
    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                CETActivity activity = (CETActivity) receiver;
                Uri uri = (Uri) firstArg;
                ImageView imageView = (ImageView) secondArg;
                Runnable action = (Runnable) thirdArg;

                // Nothing is decoded, written or posted once the activity is finishing.
                if (activity.isFinishing()) {
                    break;
                }

                // Any exception ends the case without posting, so action never runs; this includes
                // the NullPointerException raised when decodeStream returns null for an
                // undecodable image.
                try {
                    Bitmap bitmap;
                    try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                        bitmap = BitmapFactory.decodeStream(input);
                    }

                    // Crops to a centered square of the shorter side, so a 1200x800 image gives an
                    // 800x800 thumbnail; the flag lets ThumbnailUtils recycle the full-size
                    // bitmap.
                    int dimension = Math.min(bitmap.getWidth(), bitmap.getHeight());
                    Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, dimension, dimension, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

                    // Every pick reuses the same file name, so the previous avatar file is deleted
                    // and replaced.
                    String filePath = SyncManager.getAvatarCacheDir().concat("picked_avatar");
                    File file = new File(filePath);
                    if (file.exists())
                        file.delete();
                    // Append is false, so the file is truncated even if the delete above failed;
                    // JPEG quality is 100.
                    try (FileOutputStream fileOutputStream = new FileOutputStream(filePath, false)) {
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    }

                    // SourceTask gets the saved path and runs on the main thread, where the
                    // ImageView may be updated.
                    App.postToMainThread(new SourceTask(activity, filePath, imageView, action));
                } catch (Exception e) {
                }

                break;
            }

            case 1: {
                CETActivity activity = (CETActivity) receiver;
                Uri uri = (Uri) firstArg;
                CustomImageUploader imagePicker = (CustomImageUploader) secondArg;
                IntEvent failureAction = (IntEvent) thirdArg;

                if (activity.isFinishing()) {
                    break;
                }

                // Unlike kind 0, the image is saved uncropped to its own fixed file, and the
                // outcome is reported by running imagePicker or failureAction directly on this
                // thread; a null decode ends in failureAction.
                try {
                    Bitmap bitmap;
                    try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                        bitmap = BitmapFactory.decodeStream(input);
                    }

                    String filePath = SyncManager.getCustomCacheDir().concat("picked_custom_image");
                    File file = new File(filePath);
                    if (file.exists())
                        file.delete();
                    try (FileOutputStream fileOutputStream = new FileOutputStream(filePath, false)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    }

                    imagePicker.run();
                } catch (Exception e) {
                    failureAction.run();
                }

                break;
            }

            case 10: {
                // callback is posted only after getUserData returns, so it runs after the load.
                App.instance.getUserData(true);
                App.postToMainThread((Runnable) receiver);
                break;
            }

            // With saveProgramList (secondArg), as for a program just added, the id list is saved
            // too; updateProgramCaches always refreshes the cached drill texts.
            case 11: {
                if ((Boolean) secondArg) {
                    ((CustomProgramManager) receiver).savePrograms();
                }
                ((CustomProgramManager) receiver).updateProgramCaches((String) firstArg, (Boolean) thirdArg);
                break;
            }

            // Skipped while the crash shield has this hook class disabled. Builds a proxy of
            // callbackInterface whose calls go to the handler holding acknowledgeAction (wrapped in
            // an array, mode 1), then invokes the resolved method reflectively with the converted
            // arguments and the proxy. Nothing is invoked when createResult returns null.
            case 4: {
                AltReflectiveHook listener = (AltReflectiveHook) receiver;
                Runnable acknowledgeAction = (Runnable) thirdArg;
                ArgsPayload payload = (ArgsPayload) firstArg;
                ArrayList parts = (ArrayList) secondArg;

                if (CrashShieldHandler.isObjectCrashing(AltReflectiveHook.class)) {
                    break;
                }

                try {
                    HookInvocationHandler disableAction = new HookInvocationHandler(listener, new Object[]{acknowledgeAction}, 1);
                    Object proxy = Proxy.newProxyInstance(listener.callbackInterface.getClassLoader(),
                            new Class[]{listener.callbackInterface}, disableAction);

                    Object args = listener.createResult(payload, parts);
                    if (args != null)
                        InAppPurchaseUtils.invokeMethod(listener.targetClass, listener.resolveMethod(), listener.invocationTarget, args, proxy);
                } catch (Throwable t) {
                    CrashShieldHandler.handleThrowable(t, AltReflectiveHook.class);
                }

                break;
            }

            // Defers navigateToCustomProgram until this task runs, passing program, chapter and
            // title unchanged.
            case 5: {
                NavigationManager manager = (NavigationManager) receiver;

                CustomProgram userProgram = (CustomProgram) firstArg;
                CustomProgramChapter userProgramChapter = (CustomProgramChapter) secondArg;
                String programUrlTitle = (String) thirdArg;

                manager.navigateToCustomProgram(userProgram, userProgramChapter, programUrlTitle);

                break;
            }

            // Defers displayScreenOverlay2 with the new screen, the current screen name and its
            // arguments.
            case 6: {
                NavigationManager manager = (NavigationManager) receiver;

                Screen newScreen = (Screen) firstArg;
                String currentScreen = (String) secondArg;
                Bundle screenArguments = (Bundle) thirdArg;

                manager.displayScreenOverlay2(newScreen, currentScreen, screenArguments);

                break;
            }

            case 7: {
                NavigationManager manager = (NavigationManager) firstArg;
                OverlayState newOverlayState = (OverlayState) secondArg;
                CETActivity activity = (CETActivity) receiver;
                BaseFragment newFragment = (BaseFragment) thirdArg;

                // The back stack and the activity's overlay list grow before the tag is built, so
                // the tag counts the new fragment: the first overlay is tagged overlay_1.
                manager.backStack.push(newOverlayState);
                activity.overlayFragments.add(newFragment);
                View fragmentOverlayContainer = activity.findViewById(R.id.fragment_overlay_container);
                // The container is made visible even when the activity is finishing and no
                // transaction follows.
                fragmentOverlayContainer.setVisibility(View.VISIBLE);

                if (!activity.isFinishing()) {
                    String tag = "overlay_" + activity.overlayFragments.size();

                    try {
                        FragmentManager fragmentStack = activity.getSupportFragmentManager();
                        FragmentTransactionBuilder fragmentTransactionBuilder = new FragmentTransactionBuilder(fragmentStack);
                        // isFinishing is rechecked before the add and before the commit, and an
                        // IllegalStateException from the fragment manager is dropped so the
                        // navigation state below is still reset.
                        if (!activity.isFinishing())
                            fragmentTransactionBuilder.addFragment(R.id.fragment_overlay_container, newFragment, tag, 1);
                        if (!activity.isFinishing())
                            fragmentTransactionBuilder.commit(false);
                    } catch (IllegalStateException e) {
                    }
                }

                // Reached whether or not the transaction ran, so the pending flag is cleared
                // before updateOverlayState is called.
                manager.navigationPending = false;
                manager.updateOverlayState();

                break;
            }
        }

    }
}
