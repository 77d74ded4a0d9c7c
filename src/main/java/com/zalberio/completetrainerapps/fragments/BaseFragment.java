/*
 * Base screen for the app's fragments. It ties each fragment to a CETActivity host and to a
 * NavigationManager entry found by uuid. The lifecycle runs in order: onAttach caches App and the
 * host, onCreate restores uuid, onCreateView restores pause time and scroll offset,
 * inflateFragment builds the layout and toolbar, and showContent either reveals the content later
 * or calls the ready hooks at once. onPause and onResume time the pause and start cloud sync and
 * imports. Menu, title and swipe-to-refresh state are read back from the host activity, and
 * subclasses override the empty hooks and flag methods.
 */
package com.zalberio.completetrainerapps.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;
import java.util.Random;

import unnamed.AppHolder;
import unnamed.AppUtils;
import unnamed.CloudSyncManager;
import unnamed.Logger2;
import unnamed.ImportTask;
import unnamed.HeaderClickListener;
import unnamed.MiscUtils;
import unnamed.MultiTarget;
import unnamed.MultiTypeHolder;
import unnamed.NavigationManager;
import unnamed.OverlayState;
import unnamed.SwitchRunnable;
import unnamed.SyncManager;

public class BaseFragment extends Fragment implements View.OnClickListener {

	/**
	 * Key of this fragment's NavigationManager entry. getSavedBundle, clearSavedScrollState and
	 * onStart look the entry up with it, and it survives recreation through onSaveInstanceState
	 * and onCreate.
	 */
	public String uuid;

	// The arguments as onCreate() found them; null until onCreate() has run. A page key asked for
	// before then (NavigationManager.runAfterFlexibleSpaceLoad) is the default one.
	public Bundle createdArguments;

	public LayoutInflater layoutInflater;
	public View actionBarWrapper;
	public View fragmentLayoutContainer;
	public SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Set by refresh() once a sync has been asked for; nothing in this class clears it.
	 */
	public boolean refreshRequested = false;

	// The color inflateFragment() used for the action bar
	public int actionBarColor;

	public App app;
	public CETActivity activity;
	public View fragmentView;
	public Toolbar toolbar;

	public boolean paused;
	/**
	 * Set in onPause from uptime ms; onResume turns pausedWhen into pausedDuration, e.g. paused at
	 * 10000 and resumed at 12500 gives 2500. pausedWhen is also saved and restored, so it can date
	 * from before recreation.
	 */
	public long pausedWhen, pausedDuration;

	public final Random random = MultiTypeHolder.getInstance().random;

	// Time the fragment started its showContent() method
	public long renderStartedWhen;

	// Whether onContentReady() was called
	public boolean rendered;

	// Whether the enter animation finished
	public boolean animationFinished;

	/**
	 * Stays -1 until onCreateView sets it to the saved offset or 0; showContent treats any value
	 * of 0 or less as nothing to restore.
	 */
	public int scrollValue = -1;

	/**
	 * The resource name comes from the class name: e.g. QuizFragment becomes quizfragment, loses
	 * every "fragment" substring and is looked up as title_quiz. An id of 0 means no such
	 * resource.
	 */
	public String getTitle() {
		int resourceId = MultiTypeHolder.getResourceIdByName("title_"
				+ getClass().getSimpleName().toLowerCase(Locale.ENGLISH)
				.replace("fragment", ""),
				"string");

		if (resourceId == 0) {
			// Fall back to the main title, then to the app name
			resourceId = MultiTypeHolder.getResourceIdByName("title_main",
					"string");
			if (resourceId != 0) {
				return requireContext().getString(resourceId);
			} else {
				return requireContext().getString(R.string.app_name);
			}
		} else {
			return requireContext().getString(resourceId);
		}
	}

	public String getExtraTitle() {
		return null;
	}

	public String getSubtitle() {
		return null;
	}

	public boolean isActive() {
		return false;
	}

	public boolean isRefreshable() {
		return false;
	}

	public boolean isRefreshAllowed() {
		return false;
	}

	/**
	 * Swipe-to-refresh is on only with a SwipeRefreshLayout and a refresh menu item that is both
	 * visible and enabled, so it follows the action bar menu; the About screen never gets it.
	 */
	public boolean isRefreshEnabled() {
		return swipeRefreshLayout != null && showsMenuItems()
				&& isMenuItemVisible(R.id.menu_refresh)
				&& isMenuItemEnabled(R.id.menu_refresh);
	}

	/**
	 * Does nothing unless the host shows the refresh item enabled and visible. Otherwise it marks
	 * the request, starts a cloud sync and requests a sync whose code depends on whether the
	 * signed-in user is a student; no user takes the non-student code.
	 */
	public void refresh() {
		if (showsMenuItems() && activity.isMenuItemEnabled(R.id.menu_refresh)
				&& activity.isMenuItemVisible(R.id.menu_refresh)) {
			refreshRequested = true;

			CloudSyncManager.getInstance().sync(true, false);

			app.getSyncState().requestSync(app.getSyncState().user != null &&
							app.getSyncState().user.isAStudent() ?
							9 : 1,
					null);
		}
	}

	/**
	 * A no-op without a SwipeRefreshLayout; after hiding the spinner it recomputes whether the
	 * gesture may start again.
	 */
	public final void stopRefreshing() {
		if (swipeRefreshLayout == null) {
			return;
		}

		if (swipeRefreshLayout.isRefreshing()) {
			swipeRefreshLayout.setRefreshing(false);
		}
		updateRefreshEnabled();
	}

	/**
	 * Final, so the host check always runs. activity stays null when the host is not a
	 * CETActivity; that case is passed to Logger2.fail instead.
	 */
	@Override
	public final void onAttach(Context context) {

		app = App.instance;
		super.onAttach(context);
		FragmentActivity hostActivity = getActivity();
		if (hostActivity instanceof CETActivity) {
			activity = (CETActivity) hostActivity;
			return;
		}
		Logger2.fail("This fragment can only be used by a MainActivity!");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		createdArguments = getArguments();

		// uuid comes back only from the framework bundle, and getSavedBundle needs it to find the
		// navigation entry's bundle.
		if (savedInstanceState != null) {
			uuid = savedInstanceState.getString("uuid");
		}

		MiscUtils.setCustomKey("currentFragment",
				getClass().getSimpleName());
		Bundle arguments = getArguments();
		MiscUtils.setCustomKey("fragmentArguments",
				arguments != null ? arguments.toString() : null);

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.layoutInflater = inflater;

		// The scroll key depends on the current orientation. An offset saved under "scrollValue"
		// in portrait is not read after turning to landscape, which reads "scrollValue_land" and
		// falls back to 0.
		Bundle savedBundle = getSavedBundle(savedInstanceState);
		if (savedBundle != null) {
			pausedWhen = savedBundle.getLong("pausedWhen", 0L);
			scrollValue = savedBundle.getInt("scrollValue"
					+ (activity.setupHelper.isLandscape() ? "_land" : ""), 0);
		} else {
			// With no saved state, the fragment starts at the top with no pause recorded, so
			// onResume() reports a pause duration of 0.
			scrollValue = 0;
			pausedWhen = 0L;
		}
		// The base class builds no view; the Fragment framework treats null as a fragment without
		// UI.
		return null;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onDestroyView() {

		// The toolbar was given to setSupportActionBar in inflateFragment. It is detached from its
		// parent and the field cleared, so hasNoToolbar() and updateTitle() treat the fragment as
		// toolbar-less until inflateFragment runs again.
		if (toolbar != null) {
			ViewGroup parent = (ViewGroup) toolbar.getParent();
			if (parent != null) {
				parent.removeView(toolbar);
			}
			toolbar = null;
		}

		super.onDestroyView();
	}

	@Override
	public final void onDetach() {

		super.onDetach();
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		// Enforce correct margins on the ActionBar,
		// ListOfCards and MainContentLayout views, if they exist
		View actionBarWrapper = view.findViewById(R.id.action_bar_wrapper);
		if (actionBarWrapper != null) {
			// Each applyInsets call runs only if the layout has that id, with its own set of
			// flags.
			AppHolder.applyInsets(actionBarWrapper, "ActionBarWrapper", true, true,
					true, false);
		}
		View listOfCards = view.findViewById(R.id.list_of_cards);
		if (listOfCards != null) {
			AppHolder.applyInsets(listOfCards, "ListOfCards", true, false, true,
					true);
		}
		View listOfCardsLeft = view.findViewById(R.id.list_of_cards_left);
		if (listOfCardsLeft != null) {
			AppHolder.applyInsets(listOfCardsLeft, "ListOfCardsLeft",
					true, false, false, true);
		}
		View listOfCardsRight = view.findViewById(R.id.list_of_cards_right);
		if (listOfCardsRight != null) {
			AppHolder.applyInsets(listOfCardsRight,
					"ListOfCardsRight", false, false, true, true);
		}
		View mainContentLayout = view.findViewById(R.id.main_content_layout);
		if (mainContentLayout != null) {
			// The second flag is true only when the layout has none of action_bar_wrapper,
			// action_bar or toolbar.
			AppHolder.applyInsets(
					mainContentLayout,
					"MainContentLayout",
					true,
					actionBarWrapper == null && view
							.findViewById(R.id.action_bar) == null && view
							.findViewById(R.id.toolbar) == null, true,
					true);
		}

		// Runs after the insets are applied and uses the scrollValue set in onCreateView.
		restoreScrollPosition();
	}

	public boolean hasNoToolbar() {
		// The About screen never counts as toolbar-less, even with toolbar null.
		return toolbar == null && !isAboutScreen();
	}

	public boolean usesCustomToolbar() {
		return false;
	}

	/**
	 * Framework state wins, then the bundle stored on the navigation entry for uuid, then null.
	 */
	public final Bundle getSavedBundle(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			return savedInstanceState;
		} else {
			OverlayState navigationState = NavigationManager.getInstance()
					.findEntry(uuid);
			if (navigationState != null) {
				return navigationState.savedInstanceState;
			} else {
				return null;
			}
		}
	}

	public final View inflateFragment(int layoutResourceId,
			int viewStubResourceId,
			ViewGroup container) {
		// Uses the theme's App_ActionBarDefaultColor attribute as the bar color.
		return inflateFragment(layoutResourceId, viewStubResourceId, container,
				AppUtils.resolveThemeData(R.attr.App_ActionBarDefaultColor,
						activity));
	}

	public final View inflateFragment(int layoutResourceId,
			int viewStubResourceId,
			ViewGroup container,
			int actionBarColor) {
		// Precondition: onCreateView has stored layoutInflater and activity is set. The layout
		// must contain fragment_layout_container, and for a positive viewStubResourceId it must be
		// a ViewGroup to inflate into.
		fragmentView = layoutInflater.inflate(layoutResourceId, container,
				false);
		fragmentLayoutContainer = fragmentView
				.findViewById(R.id.fragment_layout_container);
		if (viewStubResourceId > 0) {
			layoutInflater
					.inflate(viewStubResourceId,
							(ViewGroup) fragmentLayoutContainer, true);
		}

		this.actionBarColor = actionBarColor;

		// The toolbar is found by R.id.action_bar and becomes the support action bar; only its
		// wrapper gets actionBarColor.
		toolbar = (Toolbar) fragmentView.findViewById(R.id.action_bar);
		if (toolbar != null) {
			activity.setSupportActionBar(toolbar);

			// We have a toolbar, grab its wrapper.
			actionBarWrapper = fragmentView.findViewById(R.id.action_bar_wrapper);
			if (actionBarWrapper != null) {
				actionBarWrapper.setBackgroundColor(actionBarColor);
			}
		}

		// Is there one?
		swipeRefreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(
				R.id.swipeRefreshLayout);
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setOnRefreshListener(new HeaderClickListener(
					2, this));
			updateRefreshEnabled();
		}

		return fragmentView;
	}

	/**
	 * Needs inflateFragment to have run, since it uses fragmentView and fragmentLayoutContainer.
	 * The delayed reveal runs only when no scroll offset was saved and the top back-stack entry is
	 * missing or not a back action. Example: arriving via back with scrollValue 0, or with
	 * scrollValue 350, both skip it.
	 */
	public final void showContent(int activityToolbarColor) {
		renderStartedWhen = SystemClock.uptimeMillis();

		if (scrollValue <= 0) {
			OverlayState previousState = NavigationManager.getInstance()
					.backStack.peek();
			if (previousState == null || !previousState.isBackAction) {
				fragmentLayoutContainer.setAlpha(0f);
				if (activityToolbarColor != 0) {
					// Set the background color right away
					((ViewGroup) fragmentLayoutContainer.getParent())
							.setBackgroundColor(activityToolbarColor);
				}

				// Reveal the fragment once the pending layout is done
				fragmentView.post(new FragmentRevealTask(this, activityToolbarColor));
				return;
			}
		}

		// Restored state: skip the reveal and go straight to the end
		onContentReady();
		rendered = true;
		onPreShow();
		animationFinished = true;
		onEnterAnimationEnd();
	}

	public void onContentReady() {

	}

	public void onPreShow() {

	}

	public void onEnterAnimationEnd() {

	}

	/** The screen's enter animation; its end sets animationFinished and calls onEnterAnimationEnd(). */
	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		// Exit transitions return null. The enter animator only runs 0 to 1 over 200 ms with no
		// update listener, so it acts as a timer whose end reaches BaseFragmentAnimatorListener.
		if (!enter) {
			return null;
		}
		Animator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(200);
		animator.addListener(new BaseFragmentAnimatorListener(this));
		return animator;
	}

	public void onShowFinished() {
		onShown();
	}

	public void onBeforeShow() {

	}

	public void onShown() {

	}

	public boolean isFullScreen() {
		return false;
	}

	/** Back action of a screen that leads somewhere other than the previous entry. */
	public void navigateBack() {
		NavigationManager.getInstance().goBackOne(uuid);
	}

	/** True when the fragment consumed the back press itself. */
	public boolean handleBackPressed() {
		return false;
	}

	/** Notified of a sync/data state change (the state code); screens that show synced data reload. */
	public void onStateChanged(int state) {

	}

	@Override
	public void onPause() {

		// Records the pause time and marks paused before starting a cloud sync and an import run.
		pausedWhen = SystemClock.uptimeMillis();
		paused = true;

		CloudSyncManager.getInstance().sync(false, false);

		ImportTask.getInstance().start(null);

		super.onPause();
	}

	@Override
	public void onResume() {

		// A pausedWhen of 0 means no pause was recorded, giving a duration of 0.
		if (pausedWhen > 0) {
			pausedDuration = SystemClock.uptimeMillis() - pausedWhen;
		} else {
			pausedDuration = 0;
		}
		paused = false;

		super.onResume();

		AppHolder.requestApplyInsets(this);

		CloudSyncManager.getInstance().sync(false, false);

		SyncManager syncState = app.getSyncState();
		// The stale-sync check runs only with a signed-in user and uses the same student rule for
		// its code as refresh().
		if (syncState.user != null) {
			syncState.syncIfStale(
					syncState.user.isAStudent() ?
							9 :
							1,
					activity, 0);
		}

		ImportTask.getInstance().start(null);

		// A pending app-wide reset scrolls to the top through scrollTo2, empty unless overridden.
		// The first fragment to resume after the reset consumes the flag.
		if (app.needsReset) {
			scrollTo2(0);
			app.needsReset = false;
		}

		// Report the screen view to Firebase Analytics
		MultiTarget analytics = MultiTarget.getInstance();
		Class<?> fragmentClass = getClass();
		// The early return only skips the screen_view event, the last step. screen_name is the
		// simple class name, screen_class the full name.
		if (!analytics.flag) {
			return;
		}
		Bundle screenView = new Bundle();
		screenView.putString("screen_name", fragmentClass.getSimpleName());
		screenView.putString("screen_class", fragmentClass.getName());
		FirebaseAnalytics measurement = (FirebaseAnalytics) analytics.target;
		measurement.logEvent("screen_view", screenView);
	}

	/**
	 * Clears both orientation keys from the navigation entry's bundle, so a later onCreateView
	 * that falls back to it reads 0; a framework bundle, when present, is not touched.
	 */
	public final void clearSavedScrollState() {
		scrollValue = 0;

		OverlayState navigationState = NavigationManager.getInstance()
				.findEntry(uuid);
		Bundle savedBundle = navigationState != null ? navigationState.savedInstanceState :
				null;

		if (savedBundle != null) {
			savedBundle.remove("scrollValue");
			savedBundle.remove("scrollValue_land");
		}
	}

	/**
	 * Returns 0 when the view is gone or has no R.id.scrollView, and onSaveInstanceState then
	 * stores that 0.
	 */
	public int getScrollPosition() {
		View content = getView();
		if (content == null) {
			return 0;
		}

		View scrollView = content.findViewById(R.id.scrollView);
		if (scrollView == null) {
			return 0;
		}

		return scrollView.getScrollY();
	}

	public void restoreScrollPosition() {
		View content = getView();
		if (content == null) {
			return;
		}

		final ScrollView scrollView = (ScrollView) content
				.findViewById(R.id.scrollView);
		if (scrollView != null) {
			// The scroll view is hidden first; the posted SwitchRunnable, given scrollValue and
			// the view, runs later on the UI thread.
			scrollView.setVisibility(View.INVISIBLE);

			scrollView.post(new SwitchRunnable(scrollValue, 1, scrollView));
		}
	}

	public void scrollTo2(int position) {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Only the current orientation's scroll key is written. uuid is saved so onCreate() can
		// relink this fragment to its navigation entry.
		outState.putString("uuid", uuid);
		outState.putLong("pausedWhen", pausedWhen);
		outState.putInt("scrollValue" + (activity.setupHelper.isLandscape()
						? "_land" : ""),
				getScrollPosition());
	}

	public boolean onKey(int keyCode, KeyEvent event) {
		return false;
	}

	public void prepareMenu(Menu menu) {

		// Visibility also needs showsMenuItems(), so the About screen hides every item, while the
		// enabled state comes from the activity alone. Swipe-to-refresh is then resynced to the
		// same state.
		for (int i = 0; i < menu.size(); ++i) {
			menu.getItem(i).setVisible(showsMenuItems() &&
					isMenuItemVisible(menu.getItem(i).getItemId()));
			menu.getItem(i).setEnabled(isMenuItemEnabled(menu.getItem(i).getItemId()));
		}
		updateRefreshEnabled();
	}

	public boolean handleMenuItem(MenuItem item) {
		return false;
	}

	public boolean showsMenuItems() {
		return !(this instanceof AboutFragment);
	}

	public boolean isAboutScreen() {
		return this instanceof AboutFragment;
	}

	public boolean isMenuItemEnabled(int menuItemResId) {
		return activity.isMenuItemEnabled(menuItemResId);
	}

	public boolean isMenuItemVisible(int menuItemResId) {
		return activity.isMenuItemVisible(menuItemResId);
	}

	public void updateTitle() {
		// Only a fragment with its own toolbar sets the title. Title and subtitle are parsed as
		// HTML, and a null subtitle clears any earlier one.
		if (toolbar != null) {
			Spanned fragmentTitle = Html.fromHtml(getTitle());
			if (activity.getSupportActionBar() != null) {
				activity.getSupportActionBar().setTitle(fragmentTitle);
				String subtitle = getSubtitle();
				if (subtitle != null) {
					activity.getSupportActionBar().setSubtitle(Html.fromHtml(subtitle));
				} else {
					activity.getSupportActionBar().setSubtitle(null);
				}
			}
		}
	}

	public void updateRefreshEnabled() {
		if (swipeRefreshLayout == null) {
			return;
		}

		swipeRefreshLayout.setEnabled(isRefreshEnabled());
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Final, so every screen checks its navigation entry. A missing entry sets outOfSync and
	 * records an IllegalStateException listing the back stack; a found one clears the flag. The up
	 * arrow shows on every screen except MainFragment, and the menu is invalidated last so it is
	 * rebuilt for this fragment.
	 */
	@Override
	public final void onStart() {

		super.onStart();

		updateTitle();

		OverlayState navigationState = NavigationManager.getInstance().findEntry(uuid);
		if (navigationState == null) {
			NavigationManager.getInstance().outOfSync = true;
			MiscUtils.recordException(new IllegalStateException("onFragmentStarted("
					+ getClass().getSimpleName()
					+ ") called, but fragment is not in the navigation stack. Navigation stack is: "
					+ NavigationManager.getInstance().backStack.toString()));
		} else {
			NavigationManager.getInstance().outOfSync = false;
		}

		activity.currentFragment = this;
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(!(this instanceof MainFragment));
			actionBar.show();
		}
		activity.invalidateOptionsMenu();
	}

}
