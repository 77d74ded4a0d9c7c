/*
 * Carries one deferred action, chosen by an integer type code, so a single Runnable class can do
 * work for several unrelated components. The constructor stores the type, a target whose class
 * depends on that type, and an argument. run() switches on the type, casts target and arg to the
 * classes that case expects, and performs the action. Callers must pair each type code with
 * matching target and argument classes, or the casts fail, and a type with no case makes run() do
 * nothing. The actions deliver loaded data to callbacks, start an import, scroll a card into view,
 * pass string lists to an activity, run work under a thread priority and policy, and persist a
 * non-fatal error.
 */
package unnamed;

import android.graphics.Rect;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

// Runs one of several small tasks. Each instance stores a task type,
// a target object and an argument.
public final class TaskRunnable implements Runnable {
    /**
     * Picks the case in run() and so also fixes which classes target and arg must be.
     */
    public final int type; // task type discriminator
    public final Object target; // target object
    public final Object arg; // argument

    /**
     * General constructor; the caller chooses the type code and must pass a target and an argument
     * that match that case in run().
     */
    public TaskRunnable(int taskType, Object target, Object arg) {
        this.type = taskType;
        this.target = target;
        this.arg = arg;
    }

    /**
     * Shortcut for the error case, which fixes the type at 15 so that run() persists ex as a
     * non-fatal event through the holder's controller.
     */
    public TaskRunnable(CrashHandlerHolder holder, Throwable ex) {
        this.type = 15;
        Map logData = Collections.EMPTY_MAP;
        this.target = holder;
        this.arg = ex;
    }

    @Override
    public final void run() {
        // Every case returns on its own, and a type code with no case leaves the switch without
        // any effect.
        switch (type) {
            // UserDrillScoresTask: callback.onDataChanged((Map) arg)
            case 1: {
                UserDrillScoresTask t = (UserDrillScoresTask) target;
                t.callback.onDataChanged((Map) arg);
                return;
            }
            // LeaderboardsEnabledTask: notify the callback
            case 2: {
                LeaderboardsEnabledTask t = (LeaderboardsEnabledTask) target;
                String error = (String) arg;
                FinishListener callback = t.callback;
                new RuntimeException(error);
                // The error text in arg is not passed on, so the callback only learns that the
                // check failed.
                callback.onFailure();
                return;
            }
            // CustomProgramScoresTask: callback.onScoresLoaded((List) arg)
            case 0: {
                CustomProgramScoresTask t = (CustomProgramScoresTask) target;
                t.callback.onScoresLoaded((List) arg);
                return;
            }
            // ImportTask: build the JSON array and hand it to an ImportThread
            case 26: {
                ImportTask t = (ImportTask) target;
                FinishListener callback = (FinishListener) arg;
                // Every path below closes this span with finishTask(token) before returning. On a
                // JSON failure, abort(callback) runs instead of starting the thread.
                long token = BackgroundTasks.getInstance().startTask();
                String tag = AppLogger.TAG;
                ((ArrayList) t.items).clear();
                JSONArray json;
                try {
                    json = t.toJson();
                } catch (JSONException ex) {
                    BackgroundTasks.getInstance().finishTask(token);
                    String errorTag = AppLogger.TAG;
                    CrashReporter.report(ex);
                    // The caller's callback goes to abort instead of to a thread, so the failure
                    // path hands it on as well.
                    t.abort(callback);
                    return;
                }
                BackgroundTasks.getInstance().finishTask(token);
                // The rest of the import runs on a new thread that receives the task, the JSON
                // array and the callback, and run() returns without waiting for it.
                ImportThread thread = new ImportThread(t, json, callback);
                thread.start();
                return;
            }
            // CardListLayout: scroll so that the given card becomes visible
            case 22: {
                View view = (View) arg;
                CardListLayout scrollHelper = (CardListLayout) target;
                BaseFragment fragment = (BaseFragment) scrollHelper.fragment;
                CETActivity cETActivity = (CETActivity) scrollHelper.activity;
                Rect rect = new Rect();
                ScrollView scrollView = (ScrollView) scrollHelper.scrollView;
                // For a ScrollView the drawing rect is the visible window in content coordinates,
                // because it includes the current scroll offset.
                scrollView.getDrawingRect(rect);
                int viewTop = AppUtils.getOffsetTop(scrollView, view);
                int viewBottom = view.getHeight() + viewTop;
                // When the card reaches below the visible area, the code scrolls down by the
                // overflow and then adds both list paddings. For example, scrollY 100, viewBottom
                // 900, rect.bottom 800 and paddings of 16 and 24 give 100 + 900 - 800 + 16 + 24 =
                // 240.
                if (viewBottom > rect.bottom) {
                    int minAutoY = scrollView.getScrollY() + viewBottom - rect.bottom;
                    int withPaddingTop = cETActivity.getResources().getDimensionPixelSize(
                        R.dimen.listOfCards_paddingTop) + minAutoY;
                    int y = cETActivity.getResources().getDimensionPixelSize(
                        R.dimen.listOfCards_paddingBottom) + withPaddingTop;
                    String tag = AppLogger.TAG;
                    scrollView.smoothScrollTo(0, y);
                } else if (fragment instanceof FlexibleSpaceFragment) {
                    FlexibleSpaceFragment flexibleSpaceFragment = (FlexibleSpaceFragment) fragment;
                    // offset shifts positions by the flexible header: its height minus the current
                    // scroll, minus the action bar plus top inset that cover the list.
                    int offset = flexibleSpaceFragment.flexibleSpaceHeight - fragment.getScrollPosition()
                        - (flexibleSpaceFragment.actionBarHeight + flexibleSpaceFragment.systemInsets.top);
                    View cardLayout = (LinearLayout) scrollHelper.firstPanel;
                    // Positions are measured from the panels' parent in the two-column layout,
                    // otherwise from the single column. A negative top means the card is hidden
                    // under the header.
                    int top = AppUtils.getOffsetTop(cardLayout == null
                        ? (LinearLayout) scrollHelper.container
                        : (View) cardLayout.getParent(), view) + offset;
                    // The list scrolls up by the hidden amount, minus the top padding and plus the
                    // bottom padding. For example, scrollY 300, top -50 and paddings of 16 and 24
                    // give 300 - 50 - 16 + 24 = 258.
                    if (top < 0) {
                        int suggestedY = scrollView.getScrollY() + top
                            - cETActivity.getResources().getDimensionPixelSize(
                                R.dimen.listOfCards_paddingTop);
                        int y = cETActivity.getResources().getDimensionPixelSize(
                            R.dimen.listOfCards_paddingBottom) + suggestedY;
                        String tag = AppLogger.TAG;
                        scrollView.smoothScrollTo(0, y);
                    }
                } else if (viewTop < rect.top) {
                    scrollView.getScrollY();
                    int y = viewTop - cETActivity.getResources().getDimensionPixelSize(
                        R.dimen.listOfCards_paddingTop);
                    String tag = AppLogger.TAG;
                    scrollView.smoothScrollTo(0, y);
                }
                return;
            }
            // Cases 24, 20, 21, 8, 16 and 17 do the same for different fragment classes. Each
            // turns the ArrayList argument into a String array and passes it to the fragment
            // activity's initHelper. Every element must be a String, or toArray throws
            // ArrayStoreException.
            case 24: {
                IntervalChooserFragment keepAliveOnComponent = (IntervalChooserFragment) target;
                ArrayList inputData = (ArrayList) arg;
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
            // NamedThreadFactory: set priority and policy, then run the task
            case 18: {
                NamedThreadFactory keepAliveOnComponent = (NamedThreadFactory) target;
                Runnable runnable = (Runnable) arg;
                // The priority and the policy are set on the current thread before the wrapped
                // runnable starts, so they cover its whole run. Both settings remain on the thread
                // after it returns, and a null policy leaves the existing one in place.
                android.os.Process.setThreadPriority(keepAliveOnComponent.priority);
                StrictMode.ThreadPolicy threadPolicy = keepAliveOnComponent.threadPolicy;
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                runnable.run();
                return;
            }
            case 14: {
                CrashController crashController = (CrashController) target;
                String crashBehaviorValues = (String) arg;
                // Sets the flag named by arg to false on the controller.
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
                // While the session is already handling a crash, no non-fatal event is written.
                if (session != null && session.crashing.get()) {
                    return;
                }
                // Integer division cuts the timestamp down to whole seconds, so 5999 ms becomes 5.
                long l = currentTimeMillis / 1000L;
                String object = crashController.getCurrentSessionId();
                // Without an open session there is nothing to attach the event to, so the event is
                // dropped after a warning.
                if (object == null) {
                    Log.w("FirebaseCrashlytics", "Tried to write a non-fatal exception while no session was open.", null);
                    return;
                }
                NonFatalEvent fatalEvent = new NonFatalEvent(object, l, crashBehaviorValues);
                EventWriter writer = crashController.writer;
                String string = new StringBuilder("Persisting non-fatal event for session ").append(object).toString();
                // Level 2 is Log.VERBOSE, so the message is built but only logged when verbose
                // logging is enabled for the tag.
                boolean bl2 = Log.isLoggable("FirebaseCrashlytics", 2);
                String string2 = "FirebaseCrashlytics";
                if (bl2) {
                    Log.v(string2, string, null);
                }
                // The event holds the session id, the timestamp in seconds and an empty map. It is
                // persisted together with the throwable, the current thread, the type "error" and
                // false as the last flag.
                writer.persist(th, thread, "error", fatalEvent, false);
                return;
            }
        }
    }
}
