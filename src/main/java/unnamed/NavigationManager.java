/*
 * Singleton that keeps the app's screen back stack as OverlayState entries and turns edits to that
 * stack into fragment changes on the current CETActivity. When called off the main thread, most
 * public methods pass their arguments to a task posted to the main thread. They then call
 * isCurrentScreen so a screen that is no longer on top cannot navigate, and the transaction
 * methods set navigationPending to reject overlapping requests. Fragments are built by reflection
 * in createFragment. goToScreenWithEntries and displayScreenOverlay2 wait for
 * runAfterFlexibleSpaceLoad before handing the new entry to a follow-up task, while goBack2 edits
 * the stack and swaps the fragment itself.
 */
package unnamed;

import android.os.Bundle;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.APIUser;
import com.zalberio.completetrainerapps.api.data.CustomProgram;
import com.zalberio.completetrainerapps.api.data.CustomProgramChapter;
import com.zalberio.completetrainerapps.fragments.BaseFragment;
import com.zalberio.completetrainerapps.fragments.FlexibleSpaceFragment;
import com.zalberio.completetrainerapps.fragments.MainFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public final class NavigationManager {

    /**
     * Created lazily by getInstance; that method is synchronized, so concurrent first calls get
     * the same object.
     */
    public static NavigationManager instance = null;

    public WeakReference activityReference;
    /**
     * The primary list holds OverlayState entries with the current screen at the end. The
     * secondary list holds the ForwardEntry records that goBack2 appends and caps at 64.
     */
    public final MultiTypeHolder backStack = new MultiTypeHolder(22);

    /**
     * When true, isCurrentScreen accepts every caller uuid, so screens that are not on top may
     * also navigate.
     */
    public boolean allowAnyScreen = false;
    /**
     * Set at the start of a navigation transaction. While it is set, displayScreenOverlay2,
     * goBack2 and goToScreenWithEntries log and abort instead of starting another one.
     */
    public boolean navigationPending = false;
    // Set when a started fragment is not in the stack (reported to crash logs)
    public boolean outOfSync = false;
    /**
     * updateOverlayState enables this only while a screen other than MAIN is on top.
     */
    public final NavigationBackCallback backCallback = new NavigationBackCallback(this);

    public synchronized static NavigationManager getInstance() {
        if (instance == null) {
            instance = new NavigationManager();
        }
        return instance;
    }

    /**
     * A fragment that is not flexible, including a null one since instanceof fails, runs the
     * callback at once on the calling thread. A flexible one first builds an asset name of the
     * form flexible_<pageKey><suffix>.webp from its page key and the activity's image suffix.
     */
    public static void runAfterFlexibleSpaceLoad(BaseFragment fragment, Runnable callback) {
        FlexibleSpaceFragment flexibleSpaceFragment = fragment instanceof FlexibleSpaceFragment ? (FlexibleSpaceFragment) fragment : null;
        if (flexibleSpaceFragment != null) {
            CETActivity activity = App.instance.currentActivity;
            StringBuilder assetId = new StringBuilder("flexible_");
            assetId.append(flexibleSpaceFragment.getPageKey());
            assetId.append(ImageLoader.getImageSuffix(activity));
            assetId.append(".webp");
            String imgName = assetId.toString();
            // The header image is decoded first (a missing one is skipped), then the callback runs
            App.postToBackgroundThread(() -> {
                ImageLoader.decode("assets://drawable/".concat(imgName));
                App.postToMainThread(callback);
            });
            return;
        }
        callback.run();
    }

    public static void logNavigation(String message) {
        AppLogger.log("NavigationManager: ".concat(message));
    }

    // A null uuid, or the allowAnyScreen flag, lets any caller navigate; otherwise only the top entry may.
    public final boolean isCurrentScreen(String uuid) {
        if (uuid != null && !this.allowAnyScreen) {
            // An empty stack yields a null entry, which rejects any non-null uuid.
            OverlayState entry = this.backStack.peek();
            if (entry == null || !entry.uuid.equals(uuid)) {
                return false;
            }
        }
        return true;
    }

    public final void resetAndGoToCustomTraining(String str, boolean resetWizard) {
        if (!AppUtils.isMainThread()) {
            App.postToMainThread(new ResetNavigationTask(0, this, str, resetWizard));
            return;
        }
        if (!isCurrentScreen(str)) {
            return;
        }
        // The stack is first cut back to a single MAIN entry, so the custom training or wizard
        // screen is entered directly above MAIN.
        popAllEntries();
        navigateToCustomTrainingOrWizard(resetWizard);
    }

    /**
     * Shows screen as an overlay. The entry is built with true as its last constructor argument,
     * where goToScreenWithEntries passes false. The follow-up task gets the entry, activity and
     * fragment only after runAfterFlexibleSpaceLoad, and navigationPending is still set when this
     * method returns.
     */
    public final void displayScreenOverlay2(Screen screen, String str, Bundle bundle) {
        if (!AppUtils.isMainThread()) {
            App.postToMainThread(new BackgroundTask(this, screen, str, bundle, 6));
            return;
        }
        if (!isCurrentScreen(str)) {
            return;
        }

        String simpleName = screen.simpleName;
        Objects.toString(bundle);
        // A second request made while one is in progress is dropped, not queued.
        if (this.navigationPending) {
            logNavigation("displayScreenOverlay() called while a navigation transaction is pending, aborting");
            return;
        }

        this.navigationPending = true;

        CETActivity activity = App.instance.currentActivity;
        // With no activity nothing can be shown, so the pending flag is cleared before returning
        // and later navigation stays possible.
        if (activity == null) {
            this.navigationPending = false;
            StringUtils.warn("displayScreenOverlay() called, but MainActivity is null");
            return;
        }

        OverlayState overlayState = new OverlayState(screen, bundle, true);
        BaseFragment fragment = createFragment(overlayState);
        runAfterFlexibleSpaceLoad(fragment, new BackgroundTask(this, overlayState, activity, fragment));
    }

    /**
     * Searches from the top down, so when uuids repeat the most recent entry wins. Returns null
     * when no entry matches.
     */
    public final OverlayState findEntry(String uuid) {
        ArrayList entries = (ArrayList) this.backStack.primary;
        for (int i = entries.size() - 1; i >= 0; i--) {
            OverlayState entry = (OverlayState) entries.get(i);
            if (entry.uuid.equals(uuid)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Goes back amount steps. Example: [MAIN, A, B] with amount 2 removes B, then A, then rebuilds
     * MAIN's fragment. With an overlay B, [MAIN, A, B] and amount 1 pops the overlay fragment only
     * and rebuilds nothing, because A is still shown beneath it.
     */
    public final void goBack2(final int amount, final String str, final Bundle bundle, final boolean ignoreHelper) {
        if (!AppUtils.isMainThread()) {
            App.postToMainThread(() -> {
                goBack2(amount, str, bundle, ignoreHelper);
            });
            return;
        }
        if (!isCurrentScreen(str)) {
            return;
        }

        if (this.navigationPending) {
            logNavigation("goBack() called while a navigation transaction is pending, aborting");
            return;
        }

        this.navigationPending = true;

        MultiTypeHolder backStack = this.backStack;
        if (backStack.peek() == null) {
            this.navigationPending = false;
            StringUtils.warn("goBack() called on an empty navigation stack");
            return;
        }

        CETActivity activity = App.instance.currentActivity;
        if (activity == null) {
            this.navigationPending = false;
            StringUtils.warn("goBack() called on a Fragment, but MainActivity is null");
            return;
        }

        BaseFragment fragment = activity.getCurrentFragment();
        if (fragment == null) {
            this.navigationPending = false;
            StringUtils.warn("goBack() called on a Fragment, but current fragment is null");
            return;
        }

        // The overlay helper or the fragment itself may consume the back action.
        boolean helperHandled = false;
        // Unless ignoreHelper is set, an active helper session is advanced, and a full-screen
        // fragment also counts as handled. In both cases the stack is left unchanged and only the
        // pending flag is cleared.
        if (!ignoreHelper) {
            OverlayHelper helperSession = activity.helperSession;
            if (helperSession != null) {
                helperSession.next();
                helperHandled = true;
            }
            if (!helperHandled && !fragment.isFullScreen()) {
                helperHandled = false;
            } else {
                helperHandled = true;
            }
        }
        if (helperHandled) {
            this.navigationPending = false;
        } else {
            // Each step removes the top entry, marks the entry below it as reached by a back
            // action and appends a ForwardEntry for it. Each removed overlay entry also pops one
            // overlay fragment from the activity.
            for (int i = 1; i <= amount; i++) {
                ArrayList forwardStack = (ArrayList) backStack.secondary;
                ArrayList backStackList = (ArrayList) backStack.primary;
                OverlayState previousEntry;
                if (backStackList.size() <= 1) {
                    previousEntry = null;
                } else {
                    previousEntry = (OverlayState) backStackList.remove(backStackList.size() - 1);
                    OverlayState newCurrent = (OverlayState) StringUtils.getFromEnd(backStackList, 1);
                    newCurrent.isBackAction = true;
                    forwardStack.add(new ForwardEntry(newCurrent));
                    // Keep at most 64 forward entries.
                    if (forwardStack.size() > 64) {
                        forwardStack.remove(0);
                    }
                }
                if (previousEntry.isOverlay) {
                    App.instance.currentActivity.popOverlayFragment();
                }
                // Only the final step rebuilds the view. For a non-overlay entry, a fresh fragment
                // is made for the new top, using bundle as its new args when one is given, and it
                // replaces the current fragment.
                if (i == amount) {
                    if (!previousEntry.isOverlay) {
                        OverlayState newCurrent = backStack.peek();
                        if (bundle != null) {
                            newCurrent.args = bundle;
                        }
                        BaseFragment newFragment = createFragment(newCurrent);
                        App.instance.currentActivity.replaceFragment(newFragment);
                    }
                    this.navigationPending = false;
                    // Runs after the flag is cleared. It may collapse a two-entry stack that has
                    // MAIN on top, and it sets the back callback.
                    updateOverlayState();
                }
            }
        }
    }

    /**
     * One back step with no new arguments; the helper session and the full-screen check are
     * consulted first.
     */
    public final void goBackOne(String fromUUID) {
        goBack2(1, fromUUID, null, false);
    }

    public final void goToMainScreen(String str) {
        if (!AppUtils.isMainThread()) {
            App.postToMainThread(new ParseTask(this, str, 2));
            return;
        }
        if (!isCurrentScreen(str)) {
            return;
        }

        // Unlike popAllEntries, this removes every entry including MAIN. The navigation to MAIN
        // then starts from an empty stack and finds no current entry whose fragment state needs
        // saving.
        CETActivity activity = App.instance.currentActivity;
        if (activity != null) {
            while (!activity.overlayFragments.isEmpty()) {
                activity.popOverlayFragment();
            }
        }

        while (((ArrayList) backStack.primary).size() > 0) {
            backStack.pop();
        }

        goToScreen2(Screen.MAIN, null, null);
    }

    /**
     * On the main thread this leaves exactly one MAIN entry: trim to one entry, drop it if it is
     * not MAIN, and push a new MAIN if the stack is empty. For example, [MAIN, A, B] becomes
     * [MAIN] and [A] becomes [MAIN]. No fragment is changed and navigationPending is ignored, so
     * its callers here follow it with a navigation call.
     */
    public final void popAllEntries() {
        if (!AppUtils.isMainThread()) {
            App.postToMainThread(new NavigationAction(this, 0));
            return;
        }
        CETActivity activity = App.instance.currentActivity;
        if (activity != null) {
            while (!activity.overlayFragments.isEmpty()) {
                activity.popOverlayFragment();
            }
        }
        MultiTypeHolder backStack = this.backStack;
        ArrayList backStackList = (ArrayList) backStack.primary;
        while (backStackList.size() > 1) {
            backStack.pop();
        }
        if (backStackList.size() > 0 && backStack.peek().screen != Screen.MAIN) {
            backStack.pop();
        }
        if (backStackList.size() == 0) {
            Screen screen = Screen.MAIN;
            backStack.push(new OverlayState(screen, null, false));
        }
    }

    /**
     * There is no isCurrentScreen check here, and a null uuid is passed on, so any caller can
     * reset to screen.
     */
    public final void resetAndGoToScreen(Screen screen, Bundle bundle) {
        if (!AppUtils.isMainThread()) {
            App.postToMainThread(new SourceTask(this, screen, bundle, 10));
            return;
        }
        String simpleName = screen.simpleName;
        popAllEntries();
        goToScreenWithEntries(screen, null, bundle, 0, null);
    }

    /**
     * A stack of two entries with MAIN on top is reduced to the lower entry; for example, [MAIN,
     * MAIN] becomes [MAIN]. The back callback is then disabled only while MAIN is on top.
     */
    public final void updateOverlayState() {
        MultiTypeHolder backStack = this.backStack;
        backStack.describeStack();
        if (((ArrayList) backStack.primary).size() == 2 && backStack.peek().screen == Screen.MAIN) {
            backStack.pop();
        }
        if (backStack.peek().screen == Screen.MAIN) {
            this.backCallback.setEnabled(false);
        } else {
            this.backCallback.setEnabled(true);
        }
    }

    /**
     * Counts the run of entries from the top whose fragment class name contains ".customdrills."
     * and stops at the first that does not. For example, [MAIN, A, C1, C2], with only C1 and C2
     * matching, gives 2, so goBack2 takes two steps.
     */
    public final void popCustomDrillEntries(String str) {
        boolean isMainThread = AppUtils.isMainThread();
        int i = 0;
        if (!isMainThread) {
            App.postToMainThread(new ParseTask(this, str, 0));
            return;
        }
        if (!isCurrentScreen(str)) {
            return;
        }
        ArrayList backStackList = (ArrayList) this.backStack.primary;
        for (int i2 = backStackList.size() - 1; i2 >= 0; i2--) {
            String str2 = ((OverlayState) backStackList.get(i2)).screen.fragmentClassName;
            boolean contains = str2.contains(".customdrills.");
            if (!contains) {
                break;
            }
            i++;
        }
        if (i > 0) {
            // A null uuid and ignoreHelper set to true mean the steps are neither blocked by the
            // uuid check nor absorbed by the helper session.
            goBack2(i, null, null, true);
        }
    }

    /**
     * Trims the stack down to CUSTOM_TRAINING, or to one entry, and pushes CUSTOM_TRAINING where
     * needed. It then opens the program's chapters or drills, queuing a chapters entry beneath the
     * drills when a chapter is chosen.
     */
    public final void navigateToCustomProgram(final CustomProgram customProgram, final CustomProgramChapter customProgramChapter, String str) {
        if (!AppUtils.isMainThread()) {
            App.postToMainThread(new BackgroundTask(this, customProgram, customProgramChapter, str, 5));
            return;
        }
        customProgram.getUID();
        if (!isCurrentScreen(str)) {
            return;
        }
        MultiTypeHolder backStack = this.backStack;
        ArrayList backStackList = (ArrayList) backStack.primary;
        while (true) {
            // Stops when CUSTOM_TRAINING is on top or only one entry is left.
            if (backStackList.size() <= 1 || backStack.peek().screen == Screen.CUSTOM_TRAINING) break;
            backStack.pop();
        }
        // Reached only when the stack was empty to begin with.
        if (backStackList.size() == 0) {
            Screen screen = Screen.MAIN;
            backStack.push(new OverlayState(screen, null, false));
        }
        // With one entry left and no CUSTOM_TRAINING found, CUSTOM_TRAINING is pushed unless a
        // student's school home customization hides this program. In that case the program opens
        // directly above that single entry.
        if (backStackList.size() == 1) {
            boolean push = true;
            APIUser user = App.instance.getSyncState().user;
            if (user != null && user.isAStudent() && App.instance.appInfo.displaySchoolHomeCustomization) {
                String[] homeCustomizationArray = user.getHomeCustomizationArray();
                // true ^ hidden is the same as !hidden.
                push = true ^ CustomProgramManager.isHiddenInHome(customProgram.getUID(), user, homeCustomizationArray);
            }
            if (push) {
                Screen screen = Screen.CUSTOM_TRAINING;
                backStack.push(new OverlayState(screen, null, false));
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("customProgramUID", customProgram.getUID());
        ArrayList<OverlayState> entriesToAdd = null;
        if (customProgram.isWithChapters() && customProgramChapter != null) {
            entriesToAdd = new ArrayList<>();
            // The chapters entry gets a copy made before the chapter UID is added, so it carries
            // only customProgramUID while the target screen gets both UIDs.
            entriesToAdd.add(new OverlayState(Screen.CUSTOM_PROGRAM_CHAPTERS, new Bundle(bundle), false));
            bundle.putString("customProgramChapterUID", customProgramChapter.getUID());
        }
        // A program with chapters and no chapter given opens its chapter list. With a chapter
        // given, it opens drills above a queued chapters entry. A program without chapters always
        // opens drills.
        Screen screen = customProgram.isWithChapters() && customProgramChapter == null ? Screen.CUSTOM_PROGRAM_CHAPTERS : Screen.CUSTOM_PROGRAM_DRILLS;
        goToScreenWithEntries(screen, null, bundle, 0, entriesToAdd);
    }

    public final void navigateToCustomTrainingOrWizard(boolean resetWizard) {
        if (!AppUtils.isMainThread()) {
            App.postToMainThread(new RetryRunnable(this, resetWizard, 2));
            return;
        }
        // && binds tighter than ||. CUSTOM_TRAINING is chosen when any custom program exists, or
        // when custom drill ids exist and either resetWizard is false or the
        // customTrainingWizardDisplayed preference is true. Otherwise a logged-in user triggers
        // requestSync(9, null) and the wizard is shown.
        if (CustomProgramManager.hasAnyCustomPrograms() || DrillParser.getCustomDrillIds() != null && (!resetWizard || App.getBooleanPref("customTrainingWizardDisplayed", Boolean.FALSE))) {
            goToScreen2(Screen.CUSTOM_TRAINING, null, null);
            return;
        }
        if (App.instance.getSyncState().user != null) {
            App.instance.getSyncState().requestSync(9, null);
        }
        goToScreen2(Screen.CUSTOM_TRAINING_WIZARD, null, null);
    }

    /**
     * Returns true only when a restore was started on the main thread. A call from another thread
     * returns false right after posting, whatever the posted task later does, and a null map also
     * returns false with the stack untouched.
     */
    public final boolean restoreHomeStack(String str) {
        if (!AppUtils.isMainThread()) {
            App.postToMainThread(new ParseTask(this, str, 3));
            return false;
        }
        if (!isCurrentScreen(str)) {
            return false;
        }

        APIUser user = App.instance.getSyncState().user;
        // Students with school home customization enabled use their own card list; everyone else
        // uses MainFragment.DEFAULT_HOME_CARDS.
        String[] homeCustomizationArray = user != null && user.isAStudent() && App.instance.appInfo.displaySchoolHomeCustomization ? user.getHomeCustomizationArray() : MainFragment.DEFAULT_HOME_CARDS;
        ArrayList carouselNamesArray = new ArrayList<>(Arrays.asList(homeCustomizationArray));
        HashMap stack = MultiTypeHolder.buildScreenArguments(DrillNumber.getLastDrill(), CustomProgramManager.getLastDrillId(), carouselNamesArray);
        if (stack != null) {
            popAllEntries();
            Screen screen = (Screen) stack.get("screen");
            // These checks run after popAllEntries, so a map that lacks screen or entriesToAdd
            // throws NullPointerException with the stack already reset to MAIN.
            Objects.requireNonNull(screen);
            Bundle bundle = (Bundle) stack.get("args");
            Object entries = stack.get("entriesToAdd");
            Objects.requireNonNull(entries);
            goToScreenWithEntries(screen, null, bundle, 0, (List) entries);
            return true;
        }
        return false;
    }

    public final void goToMyAccount() {
        if (!AppUtils.isMainThread()) {
            App.postToMainThread(new NavigationAction(this, 2));
            return;
        }
        // Without a user, the login overlay is shown with goToMyAccountAfterLogin set in its
        // arguments instead of the account screen.
        if (App.instance.getSyncState().user == null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("goToMyAccountAfterLogin", true);
            displayScreenOverlay2(Screen.LOGIN, null, bundle);
            return;
        }
        goToScreen2(Screen.MY_ACCOUNT, null, null);
    }

    /**
     * Plain forward navigation: nothing is popped and no extra entries are added.
     */
    public final void goToScreen2(Screen screen, String str, Bundle bundle) {
        goToScreenWithEntries(screen, str, bundle, 0, null);
    }

    /**
     * Starts a forward navigation. popAmount and entriesToAdd are passed unchanged to the
     * GoToScreenRunnable that runs once runAfterFlexibleSpaceLoad is done.
     */
    public final void goToScreenWithEntries(final Screen screen, final String uuid, final Bundle bundle, final int popAmount, final List entriesToAdd) {
        if (!AppUtils.isMainThread()) {
            App.postToMainThread(new GoToScreenRunnable(this, screen, uuid, bundle, popAmount, entriesToAdd));
            return;
        }
        if (!isCurrentScreen(uuid)) {
            return;
        }

        String simpleName = screen.simpleName;
        Objects.toString(bundle);
        if (entriesToAdd != null) {
            entriesToAdd.toString();
        }

        if (this.navigationPending) {
            logNavigation("goToScreen() called while a navigation transaction is pending, aborting");
            return;
        }

        this.navigationPending = true;

        final CETActivity activity = App.instance.currentActivity;
        if (activity == null) {
            this.navigationPending = false;
            StringUtils.warn("goToScreen() called, but MainActivity is null");
            return;
        }

        // Save the state of the fragment being left so it can be restored on back navigation.
        if (popAmount == 0) {
            OverlayState currentEntry = this.backStack.peek();
            if (currentEntry != null) {
                BaseFragment currentFragment = App.instance.currentActivity.currentFragment;
                // State is saved only when the shown fragment's uuid matches the top entry, so it
                // cannot be stored on an entry the fragment does not belong to.
                if (currentFragment != null && currentFragment.uuid.equals(currentEntry.uuid)) {
                    Bundle savedState = new Bundle();
                    currentFragment.onSaveInstanceState(savedState);
                    currentEntry.savedInstanceState = savedState;
                }
            }
        }

        // The new entry is only created here; it is passed to the follow-up task rather than
        // pushed.
        OverlayState newEntry = new OverlayState(screen, bundle, false);
        BaseFragment fragment = createFragment(newEntry);
        runAfterFlexibleSpaceLoad(fragment, new GoToScreenRunnable(this, popAmount, entriesToAdd, newEntry, activity, fragment));
    }

    /**
     * Removes every custom-drill and wizard entry, then makes sure index 1 is CUSTOM_TRAINING and
     * index 2 is QUICK_CUSTOM_DRILLS where the stack is long enough. Only stack entries change,
     * not the shown fragment.
     */
    public final void removeCustomDrillEntries(String str) {
        if (!AppUtils.isMainThread()) {
            App.postToMainThread(new ParseTask(this, str, 1));
            return;
        }
        String logTag = LogConfig.tag;
        if (!isCurrentScreen(str)) {
            return;
        }

        MultiTypeHolder backStack = this.backStack;
        ArrayList backStackList = (ArrayList) backStack.primary;

        int i = backStackList.size() - 1;
        // Walking from the top down means removing index i leaves the lower, still unvisited
        // indices in place.
        while (i >= 0) {
            OverlayState entry = (OverlayState) backStackList.get(i);
            String str2 = entry.screen.fragmentClassName;
            if (str2.contains(".customdrills.") || entry.screen == Screen.CUSTOM_TRAINING_WIZARD) {
                backStackList.remove(i);
            }
            i--;
        }

        // Example: [MAIN, X] gets CUSTOM_TRAINING at index 1, giving [MAIN, CUSTOM_TRAINING, X].
        // The second check sees three entries and inserts QUICK_CUSTOM_DRILLS at index 2, giving
        // [MAIN, CUSTOM_TRAINING, QUICK_CUSTOM_DRILLS, X].
        if (backStackList.size() > 1) {
            OverlayState prevEntry = backStack.getEntry(1);
            if (prevEntry.screen != Screen.CUSTOM_TRAINING) {
                backStack.insertEntry(1, Screen.CUSTOM_TRAINING, null);
            }
        }

        if (backStackList.size() > 2) {
            OverlayState prevEntry = backStack.getEntry(2);
            if (prevEntry.screen != Screen.QUICK_CUSTOM_DRILLS) {
                backStack.insertEntry(2, Screen.QUICK_CUSTOM_DRILLS, null);
            }
        }

        Objects.toString(backStack);
        logTag = LogConfig.tag;
    }

    /**
     * Builds the fragment by reflection from the screen's fragmentClassName, using the no-argument
     * constructor.
     */
    public static BaseFragment createFragment(OverlayState overlayState) {
        BaseFragment fragment;
        try {
            Screen screen = overlayState.screen;
            // getClass throws for a null screen, and the outer catch turns that into a null
            // result.
            screen.getClass();
            Class clazz = null;
            try {
                clazz = Class.forName(screen.fragmentClassName);
            } catch (ClassNotFoundException e) {
                // A missing class is reported through the null check below.
            }
            Objects.requireNonNull(clazz);
            fragment = (BaseFragment) clazz.newInstance();
        } catch (Exception e) {
            // Any failure, including a class that is not a BaseFragment, is logged and gives null.
            // runAfterFlexibleSpaceLoad accepts a null fragment.
            GmsUtils.logException();
            return null;
        }

        // The fragment takes the entry's uuid, which isCurrentScreen and the state save in
        // goToScreenWithEntries compare against.
        String uuid = overlayState.uuid;
        fragment.uuid = uuid;

        Bundle state = overlayState.args;
        // Arguments are attached only when the entry has a Bundle; otherwise the fragment keeps
        // none.
        if (state != null) {
            fragment.setArguments(state);
        }

        return fragment;
    }

    /**
     * Applies a newly chosen chapter, or none, to the drill screen on top and the drills list
     * below it, then adds or removes the chapters entry beneath them. Example: [MAIN,
     * CUSTOM_TRAINING, DRILLS, D] with a chapter gives both args the chapter UID and becomes
     * [MAIN, CUSTOM_TRAINING, CUSTOM_PROGRAM_CHAPTERS, DRILLS, D].
     */
    public final void updateCustomProgramDrillNavigation(CustomProgramChapter chapter, String str) {
        if (!AppUtils.isMainThread()) {
            App.postToMainThread(new SourceTask(this, chapter, str));
            return;
        }

        if (!isCurrentScreen(str)) {
            return;
        }

        MultiTypeHolder backStack = this.backStack;
        OverlayState entry = backStack.peek();
        ArrayList backStackX = (ArrayList) backStack.primary;

        if (entry != null && (entry.screen == Screen.DRILL_RESULTS || entry.screen.fragmentClassName.contains(".drills."))) {
            Bundle bundle = entry.args;
            if (chapter == null) {
                bundle.remove("customProgramChapterUID");
            } else {
                bundle.putString("customProgramChapterUID", chapter.getUID());
            }
            String customProgramUID = bundle.getString("customProgramUID");

            // size - 2 addresses the second-last entry, as the warning text says.
            OverlayState prevEntry = backStack.getEntry(backStackX.size() - 2);
            if (prevEntry == null || prevEntry.screen != Screen.CUSTOM_PROGRAM_DRILLS) {
                StringUtils.warn("updateCustomProgramDrillNavigationIfNeeded() called, but second last entry is not a custom program drills screen");
            } else {
                bundle = prevEntry.args;
                if (chapter == null) {
                    bundle.remove("customProgramChapterUID");
                } else {
                    bundle.putString("customProgramChapterUID", chapter.getUID());
                }

                entry = backStack.getEntry(backStackX.size() - 3);
                if (entry == null || entry.screen != Screen.CUSTOM_PROGRAM_CHAPTERS) {
                    if (chapter == null) {
                        return;
                    }
                    bundle = new Bundle();
                    bundle.putString("customProgramUID", customProgramUID);
                    // Inserting at size - 2, the drills entry's position, puts the chapters entry
                    // directly below it. Only a chosen chapter needs it; with no chapter the
                    // method returned just above.
                    backStack.insertEntry(backStackX.size() - 2, Screen.CUSTOM_PROGRAM_CHAPTERS, bundle);
                    return;
                }

                // With no chapter, the existing chapters entry is removed. With a chapter and that
                // entry already present, nothing more changes.
                if (chapter == null) {
                    int indexToRemove = backStackX.size() - 3;
                    if (indexToRemove >= 0 && indexToRemove <= backStackX.size()) {
                        if (indexToRemove != backStackX.size()) {
                            backStackX.remove(indexToRemove);
                            return;
                        } else {
                            Logger2.warn("Can't remove an entry at the end of the stack, use popEntry() or goBack() instead");
                            return;
                        }
                    } else {
                        throw new IndexOutOfBoundsException(StringUtils.newBuilder(StringFormatter.enclose(indexToRemove, "Index: ", ", Size: ")).append(backStackX.size()).toString());
                    }
                }
            }
        } else {
            StringUtils.warn("updateCustomProgramDrillNavigationIfNeeded() called, but last entry is not a drill or drill results screen");
        }
    }

}
