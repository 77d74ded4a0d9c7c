/*
 * Shows a paged leaderboard for one mode, chapter, level and sub-level, with ranks one to three in
 * a collapsing header and the remaining entries in a RecyclerView. onCreateView reads the route
 * from the arguments and builds the header and list. It then calls onShown to apply the system
 * insets and loadData to start loading. When a signed-in user has leaderboards on (or a school
 * leaderboard applies), loadData first fetches the user's own rank through UserRankCallback, which
 * then requests page one; otherwise page one is requested directly. PageCallback appends each page
 * of up to 25 entries, and NextPageScrollListener asks for more near the list end. The shared
 * flags isLoadingUser, isLoadingPage, allPagesLoaded and hasError keep requests from overlapping,
 * and reload cancels calls and resets them.
 */
package com.zalberio.completetrainerapps.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.graphics.Insets;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.API;
import com.zalberio.completetrainerapps.api.LeaderboardsEnabledTask;
import com.zalberio.completetrainerapps.api.data.APIUser;
import com.zalberio.completetrainerapps.api.data.LeaderboardEntry;
import com.zalberio.completetrainerapps.api.data.LeaderboardResult;
import com.zalberio.utils.ImprovedLinearLayoutManager;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.AppHolder;
import unnamed.AppUtils;
import unnamed.ClickListener;
import unnamed.EntryAdapter;
import unnamed.FinishListener;
import unnamed.FragmentRunnable;
import unnamed.HeaderClickListener;
import unnamed.ImportTask;
import unnamed.MessageLogger;
import unnamed.NavigationManager;
import unnamed.ObjectPool;
import unnamed.OffsetChangedListener;
import unnamed.Screen;
import unnamed.ServiceNotifier;
import unnamed.StringUtils;
import unnamed.SwitchChangeListener;
import unnamed.SyncCallback;
import unnamed.SyncManager;

public class LeaderboardFragment extends BaseFragment {
    /**
     * Route of the leaderboard, sent unchanged with every rank and page request; mode picks the
     * title and the school-leaderboard setting (5, 2 and 1 are handled, other modes get no title).
     */
    public int mode, chapter, level, subLevel, scoringVersion;
    /**
     * Chosen once in onCreateView; when true, requests go to the authenticated endpoints with the
     * user's UID and secret instead of the public ones.
     */
    public boolean schoolLeaderboard;
    public View coloredZone, wave, leaderboardImage, titleView;
    /**
     * Pixel sizes read once in onCreateView and reused on every header animation and inset update,
     * so changing a dimension resource only takes effect on a new view.
     */
    public int actionBarHeight, titlePaddingLeft, headerImageMarginTop, headerImageHeight, avatarMarginTop, coloredZoneHeight, headerHeight, closeIconPadding;
    /**
     * The views referenced by the rank123 group, collected so updateHeaderAnimation can fade each
     * of them together.
     */
    public final ArrayList<View> rank123Views = new ArrayList<View>();
    public RecyclerView recyclerView;
    public EntryAdapter adapter;
    /**
     * The in-flight requests, kept so reload can cancel them; each callback clears its field only
     * when the finishing call is still the stored one.
     */
    public Call userRankCall, leaderboardCall;
    /**
     * isLoadingUser and isLoadingPage block new requests while one is running, allPagesLoaded
     * stops paging after the last page, hasError stops paging until reload, and isActive switches
     * the first-page feedback from the progress dialog to the refresh indicator.
     */
    public boolean isLoadingUser = false, isLoadingPage = false, isActive = false, allPagesLoaded = false, hasError = false;
    /**
     * One LeaderboardResult per loaded page; its size gives the next 1-based page number, and
     * while it is empty the next response is treated as the first page.
     */
    public final ArrayList<LeaderboardResult> pages = new ArrayList<>();
    public int verticalOffset = 0; // Needed in updateRefreshEnabled
    /**
     * Rows shown by the adapter: entries from rank four on (the first page skips its first three),
     * plus a trailing null row while more pages remain.
     */
    public final ArrayList<LeaderboardEntry> entries = new ArrayList<LeaderboardEntry>();
    /**
     * The signed-in user's own rank, or null when not fetched or when the server answered status
     * 1201.
     */
    public LeaderboardEntry userEntry;
    /**
     * Assigned only when the first page response shows the enable-leaderboards row; the enable
     * listeners use it afterwards.
     */
    public SwitchCompat enableSwitch;
    /**
     * System insets, read in onShown; updateToolbarHeight and updateHeaderAnimation use them, so
     * onShown has to run before either.
     */
    public Insets insets;

    //
    // Lifecycle Callbacks
    //

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Without arguments the screen falls back to mode 5 with chapter, level and sub-level 0
        // and scoring version 1, the same defaults getInt uses for each absent key.
        Bundle arguments = getArguments();
        if (arguments == null) {
            mode = 5;
            chapter = 0;
            level = 0;
            subLevel = 0;
            scoringVersion = 1;
        } else {
            mode = arguments.getInt("node0", 5);
            chapter = arguments.getInt("node1", 0);
            level = arguments.getInt("node2", 0);
            subLevel = arguments.getInt("node3", 0);
            scoringVersion = arguments.getInt("scoringVersion", 1);
        }

        // School leaderboards only apply to a signed-in student when the app shows them; each mode
        // then has its own switch on the user, and any mode other than 5, 2 or 1 gets false.
        schoolLeaderboard = false;
        APIUser user = app.getSyncState().user;
        if (user != null && user.isAStudent() && app.appInfo.displaySchoolLeaderboards) {
            schoolLeaderboard = mode == 5 ? user.areArcadeModeSchoolLeaderboardsEnabled() : (mode == 2 ? user.areEasyModeSchoolLeaderboardsEnabled() : (mode == 1 ? user.areClassicModeSchoolLeaderboardsEnabled() : false));
        }

        fragmentView = inflater.inflate(R.layout.fragment_leaderboard, container, false);

        ConstraintLayout headerLayout = fragmentView.findViewById(R.id.header_layout);
        AppBarLayout appBarLayout = fragmentView.findViewById(R.id.app_bar_layout);
        coloredZone = headerLayout.findViewById(R.id.colored_zone);
        wave = headerLayout.findViewById(R.id.wave);
        leaderboardImage = headerLayout.findViewById(R.id.leaderboard_image);
        titleView = headerLayout.findViewById(R.id.leaderboard_title);

        // A ConstraintLayout Group only lists ids, so the referenced views are looked up one by
        // one and stored for the fade.
        Group rank123Group = headerLayout.findViewById(R.id.rank123_group);
        for (int id : rank123Group.getReferencedIds()) {
            rank123Views.add(headerLayout.findViewById(id));
        }

        actionBarHeight = activity.setupHelper.getActionBarHeight();
        titlePaddingLeft = getResources().getDimensionPixelSize(R.dimen.flexibleSpace_titleInActionBar_paddingLeft);
        headerImageMarginTop = getResources().getDimensionPixelSize(R.dimen.leaderboard_header_image_marginTop);
        headerImageHeight = getResources().getDimensionPixelSize(R.dimen.leaderboard_header_image_height);
        avatarMarginTop = getResources().getDimensionPixelSize(R.dimen.leaderboard_header_avatar_marginTop);
        coloredZoneHeight = getResources().getDimensionPixelSize(R.dimen.leaderboard_header_coloredZone_height);
        // The header height adds a fixed fraction of the screen width to the colored zone; for
        // example a 1080 px wide screen adds 84 px (84.44 truncated by the int cast).
        headerHeight = coloredZoneHeight + (int)(activity.setupHelper.getScreenWidth() * 0.07818497F);
        closeIconPadding = getResources().getDimensionPixelSize(R.dimen.fullScreenDialog_closeIcon_padding);

        swipeRefreshLayout = fragmentView.findViewById(R.id.swipeRefreshLayout);
        // The swipe layout is optional here, but onShown and updateRefreshEnabled call it without
        // a check, so the layout is expected to have it.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new HeaderClickListener(2, this));
            updateRefreshEnabled();
        }

        appBarLayout.addOnOffsetChangedListener(new OffsetChangedListener(this));

        String tmpTitle = null;
        // Arcade shows its drill number when a chapter is set. Easy appends the chapter. Classic
        // appends "chapter.level" when both are set, e.g. chapter 3 level 2 gives "3.2", or the
        // level string with the chapter alone. Other modes leave the title null.
        if (mode == 5) {
            if (chapter > 0) {
                tmpTitle = String.format(activity.getResources().getString(R.string.arcade_drill_number), chapter);
            } else {
                tmpTitle = activity.getResources().getString(R.string.arcade_mode_title);
            }
        } else if (mode == 2) {
            tmpTitle = activity.getResources().getString(R.string.easy_mode_title);
            if (chapter > 0) {
                tmpTitle += " - " + String.format(activity.getResources().getString(R.string.chapter_number), "" + chapter);
            }
        } else if (mode == 1) {
            tmpTitle = activity.getResources().getString(R.string.classic_mode_title);
            if (chapter > 0 && level > 0) {
                tmpTitle += " - " + String.format(activity.getResources().getString(R.string.chapter_number), "" + chapter + "." + level);
            } else if (chapter > 0) {
                tmpTitle += " - " + String.format(activity.getResources().getString(R.string.level_number), chapter);
            }
        }
        ((TextView)titleView).setText(tmpTitle);

        fragmentView.findViewById(R.id.back_button).setOnClickListener(new ClickListener(this, 1));

        recyclerView = fragmentView.findViewById(R.id.main_content_layout);
        // The adapter wraps the entries list itself, so every change to entries below is followed
        // by a matching notify call.
        adapter = new EntryAdapter(entries, 2);
        recyclerView.setAdapter(adapter);

        ImprovedLinearLayoutManager manager = new ImprovedLinearLayoutManager(LinearLayoutManager.VERTICAL);
        manager.predictiveAnimations = false;
        recyclerView.setLayoutManager(manager);
        ((ImprovedLinearLayoutManager)recyclerView.getLayoutManager()).predictiveAnimations = true;

        // onShown runs before loadData because the layout needs the insets in place first.
        onShown();

        loadData();

        return fragmentView;
    }

    //
    // Override BaseFragment
    //

    @Override
    public final void updateRefreshEnabled() {
        // If there is no vertical offset...
        if (verticalOffset == 0 && isRefreshEnabled()) {
            // At rest the refresh gesture should be possible; when the layout is still disabled,
            // the check is posted again 200 ms later instead of being acted on now.
            if (!swipeRefreshLayout.isEnabled()) {
                // Take another look at the situation a bit later
                fragmentView.postDelayed(new FragmentRunnable(28, this), 200L);
            }

        // If there is a vertical offset...
        } else if (verticalOffset < 0) {
            // Once the header has scrolled, the gesture is disabled, but never while a refresh is
            // running, so an active refresh is not cut off.
            if (swipeRefreshLayout.isEnabled() && !swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setEnabled(false);
            }
        }
    }

    @Override
    public final void refresh() {
        // Called by pull down and status bar tap
        isActive = true;
        // Because isActive is now true, loadData shows no progress dialog and the first page
        // response stops the refresh indicator instead; the shown code never sets isActive back to
        // false.
        reload();
    }

    @Override
    public final boolean isRefreshEnabled() {
        // The pull-to-refresh gesture is only allowed with the header fully expanded (offset 0).
        return verticalOffset == 0;
    }

    //
    // Fragment-specific methods
    //

    public static void handleLoadError(LeaderboardFragment instance) {
        // Both loading flags are cleared so the state is not stuck, and hasError blocks loadData,
        // loadNextPage and the scroll listener until reload resets it.
        instance.isLoadingUser = false;
        instance.isLoadingPage = false;
        instance.hasError = true;

        // If the fragment hasn't been detached yet...
        if (instance.isAdded()) {
            // Only a failure before any page loaded has a progress dialog or refresh indicator to
            // dismiss; later page failures just show the message.
            if (instance.pages.isEmpty()) {
                if (!instance.isActive) {
                    // First load -> hide the progress dialog
                    CETActivity mainActivity = App.instance.currentActivity;
                    if (mainActivity != null) {
                        mainActivity.hideProgressDialog();
                    }
                } else {
                    // Repeated load -> stop the refresh indicator
                    instance.stopRefreshing();
                }
            }

            MessageLogger.show(R.string.error_loading_data);
        }
    }

    public final void loadData() {
        // isActive is false only before any pull refresh, so the blocking progress dialog is shown
        // for the initial load and for reloads until the first refresh.
        if (!isActive) {
            // Here we know that we're loading the first page
            activity.showProgressDialog(true, R.string.loading_data, true, new SyncCallback(3, activity));
        }

        // Without a signed-in user, or when neither public nor school leaderboards apply, there is
        // no own rank to fetch and the first page is requested straight away.
        if (App.instance.getSyncState().user == null || (!app.appInfo.leaderboards && !schoolLeaderboard)) {
            loadNextPage();
        } else {
            // The guard stops a second rank request while anything is loading, after the last page
            // or after an error; UserRankCallback requests the first page once the rank arrives.
            if (!isLoadingUser && !isLoadingPage && !allPagesLoaded && !hasError) {
                isLoadingUser = true;

                SyncManager syncManager = App.instance.getSyncState();

                if (schoolLeaderboard) {
                    userRankCall = syncManager.api.getLeaderboardRank(syncManager.user.getUID(), mode, chapter, level, subLevel, scoringVersion, syncManager.user.getUID(), syncManager.user.getSecret(), 1);
                } else {
                    userRankCall = syncManager.api.getLeaderboardRankPublic(syncManager.user.getUID(), mode, chapter, level, subLevel, scoringVersion);
                }

                userRankCall.enqueue(new UserRankCallback(this));
            }
        }
    }

    public final void loadNextPage() {
        // Same guard as the scroll listener, minus isLoadingUser; a second page request while one
        // runs is ignored.
        if (!isLoadingPage && !allPagesLoaded && !hasError) {
            isLoadingPage = true;

            // Pages are 1-based: with two pages loaded the request is for page 3, 25 entries each.
            int page = pages.size() + 1;

            SyncManager syncManager = App.instance.getSyncState();

            if (schoolLeaderboard) {
                leaderboardCall = syncManager.api.getLeaderboard(mode, chapter, level, subLevel, scoringVersion, syncManager.user.getUID(), syncManager.user.getSecret(), 1, 25, page);
            } else {
                leaderboardCall = syncManager.api.getLeaderboardPage(mode, chapter, level, subLevel, scoringVersion, 25, page);
            }

            leaderboardCall.enqueue(new PageCallback(this));
        }
    }

    public final void reload() {
        // Cancelled calls still reach their callbacks, which return early on isCanceled without
        // touching the flags; that is why the flags are reset by hand below.
        if (userRankCall != null) {
            userRankCall.cancel();
        }
        if (leaderboardCall != null) {
            leaderboardCall.cancel();
        }

        // The first page response adds a new scroll listener, so the old one is removed here to
        // avoid two listeners requesting pages.
        recyclerView.clearOnScrollListeners();
        entries.clear();
        adapter.notifyDataSetChanged();

        isLoadingPage = false;
        isLoadingUser = false;
        allPagesLoaded = false;
        hasError = false;
        // An empty pages list makes the next response act as the first page again, refilling the
        // header and skipping its first three entries.
        pages.clear();

        loadData();
    }

    // Adjusts the toolbar height to the rows shown below the header
    public final void updateToolbarHeight() {
        // The toolbar covers the action bar plus the status bar inset, plus the height of
        // whichever of the user-rank and enable rows is not GONE.
        int newToolbarHeight = actionBarHeight + insets.top;
        if (fragmentView.findViewById(R.id.user_rank_layout).getVisibility() != View.GONE) {
            newToolbarHeight += getResources().getDimensionPixelSize(R.dimen.leaderboard_firstRow_userRank_height);
        }
        if (fragmentView.findViewById(R.id.enable_leaderboards_layout).getVisibility() != View.GONE) {
            newToolbarHeight += getResources().getDimensionPixelSize(R.dimen.leaderboard_firstRow_leaderboardsDisabled_height);
        }

        View toolbarView = fragmentView.findViewById(R.id.toolbar);
        ViewGroup.LayoutParams layoutParams = toolbarView.getLayoutParams();
        layoutParams.height = newToolbarHeight;
        toolbarView.setLayoutParams(layoutParams);
    }

    public final void updateHeaderAnimation() {
        // The stored offset is 0 at rest and negative as the header scrolls, so it is negated into
        // a positive scroll distance.
        int verticalOffset = -this.verticalOffset;

        // The colored zone and the wave share one alpha tied to the full header height, while the
        // image and the rank avatars use their own top margins as reference, so each part fades on
        // its own schedule.
        float coloredZoneAlpha = AppUtils.interpolateClamped(verticalOffset, headerHeight, 0, 0.5f, 1, 0);
        coloredZone.setAlpha(coloredZoneAlpha);
        wave.setAlpha(coloredZoneAlpha);

        float imageAlpha = AppUtils.interpolateClamped(verticalOffset, headerImageMarginTop, 0.5f, 1, 1, 0);
        leaderboardImage.setAlpha(imageAlpha);

        float rank123Alpha = AppUtils.interpolateClamped(verticalOffset, avatarMarginTop, 0.6f, 0.9f, 1, 0);
        for (View view : rank123Views) {
            view.setAlpha(rank123Alpha);
        }

        // A height of zero means the title has not been laid out yet, so its position cannot be
        // computed.
        if (titleView.getHeight() > 0) {
            // Scroll distance at which the title reaches the toolbar area, from the image bottom
            // minus the close-icon padding (less 8 dp) and 1 dp more.
            int titleOffset = headerImageMarginTop + headerImageHeight
                    - (closeIconPadding - activity.setupHelper.dpToPx(8))
                    - activity.setupHelper.dpToPx(1);
            // Past that point the title is pushed down by the extra scroll, e.g. titleOffset 200
            // and a scroll of 250 give a translation of 50, so it stays pinned while the header
            // keeps moving.
            if (verticalOffset >= titleOffset) {
                titleView.setTranslationY(verticalOffset - titleOffset);
            } else {
                titleView.setTranslationY(0);
            }

            if (titleView.getLeft() > 0) {
                // The horizontal shift ends where the title's left edge sits at titlePaddingLeft
                // plus the left inset; the getLeft check skips it until the title has a position.
                titleView.setTranslationX((int)AppUtils.interpolateClamped(verticalOffset, titleOffset, 0, 1, 0, titlePaddingLeft + insets.left - titleView.getLeft()));
            }
        }
    }

    //
    // Override BaseFragment
    //

    @Override
    public final void onShown() {
        // Update the margins and padding based on the system insets

        insets = AppHolder.getInstance().getSystemInsets();

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)coloredZone.getLayoutParams();
        // Each header element gets insets.top added to its size or top margin so it starts below
        // the status bar.
        layoutParams.height = coloredZoneHeight + insets.top;
        coloredZone.setLayoutParams(layoutParams);

        layoutParams = (ViewGroup.MarginLayoutParams)leaderboardImage.getLayoutParams();
        layoutParams.topMargin = headerImageMarginTop + insets.top;
        leaderboardImage.setLayoutParams(layoutParams);

        View avatarImage = fragmentView.findViewById(R.id.rank1_avatar_image);
        layoutParams = (ViewGroup.MarginLayoutParams)avatarImage.getLayoutParams();
        layoutParams.topMargin = avatarMarginTop + insets.top;
        avatarImage.setLayoutParams(layoutParams);

        View fixedRowLayout = fragmentView.findViewById(R.id.fixed_row_container);
        layoutParams = (ViewGroup.MarginLayoutParams)fixedRowLayout.getLayoutParams();
        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.leaderboard_header_totalHeight) + insets.top;
        fixedRowLayout.setLayoutParams(layoutParams);
        // The fixed row is padded by the side insets so its content clears display cutouts on
        // either side.
        fixedRowLayout.setPadding(insets.left, 0, insets.right, 0);

        View closeButton = fragmentView.findViewById(R.id.back_button);
        layoutParams = (ViewGroup.MarginLayoutParams)closeButton.getLayoutParams();
        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.fullScreenDialog_closeIcon_marginTop)
                + insets.top;
        layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.fullScreenDialog_closeIcon_marginLeft)
                + insets.left;
        closeButton.setLayoutParams(layoutParams);

        // Both depend on the insets read above, so they are redone whenever the screen is shown
        // again.
        updateToolbarHeight();
        updateHeaderAnimation();

        // Update the end offset of the "swipe to refresh" progress indicator

        swipeRefreshLayout.setProgressViewEndTarget(false, activity.setupHelper.dpToPx(20) + (actionBarHeight + insets.top));
    }

    @Override
    public final void scrollTo2(int subItem) {
        // Sub-item 5 triggers the enable flow, but only for a signed-in user; otherwise nothing
        // happens.
        if (subItem == 5 && App.instance.getSyncState().user != null) {
            enableLeaderboards();
        }
    }

    public final void enableLeaderboards() {
        // If the fragment has been detached...
        if (!isAdded()) {
            return;
        }

        // The switch is reset to unchecked and enabled so it can be toggled again after returning
        // from the login screen.
        if (App.instance.getSyncState().user == null) {
            // Not logged in -> go to the login screen, over this one (signing in then enables them)
            NavigationManager.getInstance().displayScreenOverlay2(Screen.LOGIN, uuid, null);
            enableSwitch.setChecked(false);
            enableSwitch.setEnabled(true);
            return;
        }

        // The enable task runs on its own thread behind a progress dialog; EnableLeaderboardsListener
        // handles its result.
        activity.showProgressDialog(true, R.string.loading_data, true, new SyncCallback(3, activity));
        // The task runs on a plain new thread; the listener checks isAdded before touching the
        // views, since the fragment may be gone by then.
        EnableLeaderboardsListener listener = new EnableLeaderboardsListener(this);
        LeaderboardsEnabledTask leaderboardsEnabledTask = new LeaderboardsEnabledTask(true, listener);
        new Thread(leaderboardsEnabledTask).start();
    }

    /**
     * Requests the next page once layoutManager.findLastVisibleItemPosition() reaches entries.size() - 13 (with 50 entries,
     * from 37 on). It does so only while nothing loads, more pages remain and no error occurred.
     */
    private static class NextPageScrollListener extends RecyclerView.OnScrollListener {
        public final LeaderboardFragment fragment;

        public NextPageScrollListener(LeaderboardFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        @Override
        public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
            // A read of the fragment's state on every scroll; entries.size() includes the trailing
            // null row when present.
            LeaderboardFragment fragment = this.fragment;
            if (!fragment.isLoadingUser && !fragment.isLoadingPage && !fragment.allPagesLoaded && !fragment.hasError && layoutManager != null
                    && layoutManager.findLastVisibleItemPosition() >= fragment.entries.size() - 13) {
                fragment.loadNextPage();
            }
        }
    }

    private static class UserRankCallback implements Callback<API.Envelope<LeaderboardEntry>> {
        public final LeaderboardFragment fragment;

        public UserRankCallback(LeaderboardFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onFailure(Call call, Throwable e) {
            LeaderboardFragment fragment = this.fragment;
            // Compare before clearing so a late callback from a cancelled call does not clear the
            // field of a newer request started by reload.
            if (call == fragment.userRankCall) {
                fragment.userRankCall = null;
            }
            // Cancellation comes from reload, which has already reset the state, so no error is
            // shown.
            if (call.isCanceled()) {
                return;
            }
            LeaderboardFragment.handleLoadError(fragment);
        }

        @Override
        public final void onResponse(Call call, Response response) {
            LeaderboardFragment fragment = this.fragment;
            if (call == fragment.userRankCall) {
                fragment.userRankCall = null;
            }
            if (call.isCanceled()) {
                return;
            }
            // Status 0 and 1201 are both accepted; only 0 carries a rank, and 1201 leaves the user
            // without an own entry.
            if (!response.isSuccessful() || response.body() == null
                    || ((API.Envelope) response.body()).status != 0 && ((API.Envelope) response.body()).status != 1201) {
                LeaderboardFragment.handleLoadError(fragment);
                return;
            }
            LeaderboardEntry data;
            if (((API.Envelope) response.body()).status == 0) {
                data = (LeaderboardEntry) ((API.Envelope) response.body()).data;
            } else {
                data = null;
            }
            // On this path isLoadingUser is cleared even when the fragment is detached, but the
            // page request only starts while it is attached.
            fragment.isLoadingUser = false;
            if (fragment.isAdded()) {
                if (data != null) {
                    ObjectPool.assignAvatarColor(data);
                    fragment.userEntry = data;
                } else {
                    fragment.userEntry = null;
                }
                fragment.loadNextPage();
            }
        }
    }

    private static class PageCallback implements Callback<API.Envelope<LeaderboardResult>> {
        public final LeaderboardFragment fragment;

        public PageCallback(LeaderboardFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onFailure(Call call, Throwable e) {
            LeaderboardFragment fragment = this.fragment;
            if (call == fragment.leaderboardCall) {
                fragment.leaderboardCall = null;
            }
            if (call.isCanceled()) {
                return;
            }
            LeaderboardFragment.handleLoadError(fragment);
        }

        @Override
        public final void onResponse(Call call, Response response) {
            LeaderboardFragment fragment = this.fragment;
            if (call == fragment.leaderboardCall) {
                fragment.leaderboardCall = null;
            }
            if (call.isCanceled()) {
                return;
            }
            // The same envelope rules as the rank request: 0 has a page, 1201 is accepted without
            // data and ends paging.
            if (!response.isSuccessful() || response.body() == null
                    || ((API.Envelope) response.body()).status != 0 && ((API.Envelope) response.body()).status != 1201) {
                LeaderboardFragment.handleLoadError(fragment);
                return;
            }
            LeaderboardResult data;
            if (((API.Envelope) response.body()).status == 0) {
                data = (LeaderboardResult) ((API.Envelope) response.body()).data;
            } else {
                data = null;
            }
            ArrayList pages = fragment.pages;
            ArrayList entries = fragment.entries;
            // The flag is cleared before the isAdded check so a detached fragment is not left
            // marked as loading.
            fragment.isLoadingPage = false;
            if (!fragment.isAdded()) {
                return;
            }
            // Captured before this page is added, so it still tells whether this response is the
            // first page.
            boolean empty = pages.isEmpty();
            if (empty) {
                if (!fragment.isActive) {
                    CETActivity activity = App.instance.currentActivity;
                    if (activity != null) {
                        activity.hideProgressDialog();
                    }
                } else {
                    fragment.stopRefreshing();
                }
            }
            // Paging ends on a missing page or when pageNumber reaches totalPages, e.g. page 4 of
            // 4; then no trailing null row is added below.
            if (data == null || data.pageNumber >= data.totalPages) {
                fragment.allPagesLoaded = true;
                if (data == null) {
                    return;
                }
            }
            for (LeaderboardEntry entry : data.entries) {
                ObjectPool.assignAvatarColor(entry);
            }
            pages.add(data);
            // A null last row is the placeholder added after the previous page; it is removed
            // before the new rows so it always stays at the very end.
            if (!entries.isEmpty() && StringUtils.getFromEnd(entries, 1) == null) {
                entries.remove(entries.size() - 1);
                RecyclerView.Adapter adapterRef = fragment.adapter;
                int size = entries.size();
                adapterRef.notifyItemRangeRemoved(size, 1);
            }
            int start;
            if (empty) {
                // On the first page, indices 0 to 2 go to the header, so a page of 25 adds 22 rows
                // (indices 3 to 24); later pages add all rows.
                start = 3;
            } else {
                start = 0;
            }
            int last = data.entries.size() - 1;
            int count = last - start + 1;
            int size = entries.size();
            for (; start <= last; start++) {
                entries.add(data.entries.get(start));
            }
            fragment.adapter.notifyItemRangeInserted(size, count);
            // While more pages remain, a null row is appended at the end; the adapter gets null
            // for that position.
            if (!fragment.allPagesLoaded) {
                entries.add(null);
                RecyclerView.Adapter adapterRef = fragment.adapter;
                int insertIndex = entries.size() - 1;
                adapterRef.notifyItemRangeInserted(insertIndex, 1);
            }
            // The header, the scroll listener and the user row are set up only once per load, on
            // the first page.
            if (empty) {
                fragment.recyclerView.addOnScrollListener(new NextPageScrollListener(fragment));
                LeaderboardEntry entry;
                if (!data.entries.isEmpty()) {
                    entry = data.entries.get(0);
                } else {
                    entry = null;
                }
                LeaderboardEntry entry1;
                if (data.entries.size() > 1) {
                    entry1 = data.entries.get(1);
                } else {
                    entry1 = null;
                }
                LeaderboardEntry entry2;
                if (data.entries.size() > 2) {
                    entry2 = data.entries.get(2);
                } else {
                    entry2 = null;
                }
                View rootView = fragment.fragmentView;
                // Entries 0, 1 and 2 fill the rank-one, rank-two and rank-three slots; a missing
                // entry shows "-", empty texts and an avatar in the theme's header avatar color.
                if (entry1 != null) {
                    ObjectPool.bindLeaderboardEntry(entry1, null, (TextView) rootView.findViewById(R.id.rank2_name),
                            (TextView) fragment.fragmentView.findViewById(R.id.rank2_score),
                            (TextView) fragment.fragmentView.findViewById(R.id.rank2_initial),
                            (ImageView) fragment.fragmentView.findViewById(R.id.rank2_avatar_image));
                } else {
                    ((TextView) rootView.findViewById(R.id.rank2_name)).setText("-");
                    ((TextView) fragment.fragmentView.findViewById(R.id.rank2_score)).setText("");
                    ((TextView) fragment.fragmentView.findViewById(R.id.rank2_initial)).setText("");
                    ((ImageView) fragment.fragmentView.findViewById(R.id.rank2_avatar_image))
                            .setImageDrawable(new ColorDrawable(AppUtils.resolveThemeData(R.attr.App_LeaderboardHeaderAvatarColor, fragment.activity)));
                }
                View rootView1 = fragment.fragmentView;
                if (entry != null) {
                    ObjectPool.bindLeaderboardEntry(entry, null, (TextView) rootView1.findViewById(R.id.rank1_name),
                            (TextView) fragment.fragmentView.findViewById(R.id.rank1_score),
                            (TextView) fragment.fragmentView.findViewById(R.id.rank1_initial),
                            (ImageView) fragment.fragmentView.findViewById(R.id.rank1_avatar_image));
                } else {
                    ((TextView) rootView1.findViewById(R.id.rank1_name)).setText("-");
                    ((TextView) fragment.fragmentView.findViewById(R.id.rank1_score)).setText("");
                    ((TextView) fragment.fragmentView.findViewById(R.id.rank1_initial)).setText("");
                    ((ImageView) fragment.fragmentView.findViewById(R.id.rank1_avatar_image))
                            .setImageDrawable(new ColorDrawable(AppUtils.resolveThemeData(R.attr.App_LeaderboardHeaderAvatarColor, fragment.activity)));
                }
                View rootView2 = fragment.fragmentView;
                if (entry2 != null) {
                    ObjectPool.bindLeaderboardEntry(entry2, null, (TextView) rootView2.findViewById(R.id.rank3_name),
                            (TextView) fragment.fragmentView.findViewById(R.id.rank3_score),
                            (TextView) fragment.fragmentView.findViewById(R.id.rank3_initial),
                            (ImageView) fragment.fragmentView.findViewById(R.id.rank3_avatar_image));
                } else {
                    ((TextView) rootView2.findViewById(R.id.rank3_name)).setText("-");
                    ((TextView) fragment.fragmentView.findViewById(R.id.rank3_score)).setText("");
                    ((TextView) fragment.fragmentView.findViewById(R.id.rank3_initial)).setText("");
                    ((ImageView) fragment.fragmentView.findViewById(R.id.rank3_avatar_image))
                            .setImageDrawable(new ColorDrawable(AppUtils.resolveThemeData(R.attr.App_LeaderboardHeaderAvatarColor, fragment.activity)));
                }
                // Exactly one of three states is shown: the user's own rank row, the
                // enable-leaderboards row, or neither; visibility 8 is GONE and 0 is VISIBLE.
                if (fragment.userEntry != null) {
                    fragment.fragmentView.findViewById(R.id.enable_leaderboards_layout).setVisibility(8);
                    View userRankLayout = (ViewGroup) fragment.fragmentView.findViewById(R.id.user_rank_layout);
                    ObjectPool.bindLeaderboardEntry(fragment.userEntry, (TextView) fragment.fragmentView.findViewById(R.id.rank), (TextView) fragment.fragmentView.findViewById(R.id.name),
                            (TextView) fragment.fragmentView.findViewById(R.id.score), (TextView) fragment.fragmentView.findViewById(R.id.initial),
                            (ImageView) fragment.fragmentView.findViewById(R.id.avatar_image));
                    userRankLayout.setVisibility(0);
                    fragment.updateToolbarHeight();
                } else {
                    APIUser user = App.instance.getSyncState().user;
                    // The enable row only appears outside school leaderboards, when no user is
                    // signed in or public leaderboards are off.
                    if (!fragment.schoolLeaderboard && (user == null || !fragment.app.appInfo.leaderboards)) {
                        fragment.fragmentView.findViewById(R.id.user_rank_layout).setVisibility(8);
                        View enableLayout = (ViewGroup) fragment.fragmentView.findViewById(R.id.enable_leaderboards_layout);
                        fragment.enableSwitch = (SwitchCompat) enableLayout.findViewById(R.id.enable_leaderboards);
                        // The listeners are removed before the switch is unchecked, so the reset
                        // does not trigger the change handler; they are attached again afterwards.
                        enableLayout.setOnClickListener(null);
                        fragment.enableSwitch.setOnCheckedChangeListener(null);
                        fragment.enableSwitch.setChecked(false);
                        enableLayout.setOnClickListener(new ClickListener(fragment, 0));
                        fragment.enableSwitch.setOnCheckedChangeListener(new SwitchChangeListener(1, fragment));
                        enableLayout.setVisibility(0);
                        fragment.updateToolbarHeight();
                    } else {
                        fragment.fragmentView.findViewById(R.id.user_rank_layout).setVisibility(8);
                        fragment.fragmentView.findViewById(R.id.enable_leaderboards_layout).setVisibility(8);
                        // Every branch updates the toolbar height because it depends on which of
                        // the two rows is visible.
                        fragment.updateToolbarHeight();
                    }
                }
            }
            ((ImprovedLinearLayoutManager) fragment.recyclerView.getLayoutManager()).predictiveAnimations = false;
        }
    }

    /**
     * Result of the enable task. Failure resets the switch for another try. Success runs ImportTask,
     * which ends in ImportFinishListener.
     */
    private static class EnableLeaderboardsListener implements FinishListener {
        public final LeaderboardFragment fragment;

        public EnableLeaderboardsListener(LeaderboardFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onFailure() {
            LeaderboardFragment fragment = this.fragment;
            if (!fragment.isAdded()) {
                return;
            }
            // This relies on enableSwitch having been set when the enable row was shown; the
            // switch is unchecked and enabled again so the user can retry.
            fragment.enableSwitch.setChecked(false);
            fragment.enableSwitch.setEnabled(true);
            fragment.activity.hideProgressDialog();
            MessageLogger.show(R.string.error_api_general_short);
        }

        @Override
        public final void onSuccess() {
            LeaderboardFragment fragment = this.fragment;
            if (!fragment.isAdded()) {
                return;
            }
            // After the server accepts the change, the leaderboard setting is updated, then the
            // import is reset and restarted, and its result arrives in ImportFinishListener.
            ServiceNotifier.setLeaderboards(true);
            ImportTask.getInstance().reset();
            ImportTask.getInstance().start(new ImportFinishListener(fragment));
        }
    }

    private static class ImportFinishListener implements FinishListener {
        public final LeaderboardFragment fragment;

        public ImportFinishListener(LeaderboardFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onFailure() {
            LeaderboardFragment fragment = this.fragment;
            if (!fragment.isAdded()) {
                return;
            }
            // The progress dialog from enableLeaderboards is still open here, so it is hidden
            // before the error message.
            fragment.activity.hideProgressDialog();
            MessageLogger.show(R.string.error_loading_data);
        }

        @Override
        public final void onSuccess() {
            LeaderboardFragment fragment = this.fragment;
            if (!fragment.isAdded()) {
                return;
            }
            // reload starts over with the new setting; with isActive false, loadData shows the
            // dialog again and the first page response hides it.
            fragment.reload();
        }
    }
}
