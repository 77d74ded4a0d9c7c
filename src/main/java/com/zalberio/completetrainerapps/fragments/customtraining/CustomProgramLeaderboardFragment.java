/*
 * Shows a leaderboard for a custom training program in one of two modes: a ranking of users for
 * the whole program, a chapter or a drill, or, when a user id is passed, that user's score for
 * each drill. onCreateView reads the selection from the arguments and resolves the program,
 * chapter and drill. It then picks a two- or three-column layout and either restores saved scores
 * or calls loadScores. loadScores may sync first and then calls fetchScores, which runs a scores
 * task on a new thread; refresh goes through refreshScores instead, which shows no progress
 * dialog. Each task result, success or failure, ends in populateLeaderboard, which rebuilds the
 * background images and the rows from loadedScores or loadedUserScores.
 */
package com.zalberio.completetrainerapps.fragments.customtraining;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.api.CustomProgramScoresTask;
import com.zalberio.completetrainerapps.api.UserDrillScoresTask;
import com.zalberio.completetrainerapps.api.data.CustomProgram;
import com.zalberio.completetrainerapps.api.data.CustomProgramChapter;
import com.zalberio.completetrainerapps.api.data.CustomProgramDrill;
import com.zalberio.completetrainerapps.api.data.CustomProgramDrillScore;
import com.zalberio.completetrainerapps.api.data.CustomProgramSimpleScore;
import com.zalberio.completetrainerapps.fragments.FlexibleSpaceFragment;
import com.zalberio.utils.widget.TopCropImageView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.DialogHelper;
import unnamed.SyncListener;
import unnamed.AppUtils;
import unnamed.CustomProgramManager;
import unnamed.ImageLoadCallback;
import unnamed.ImageLoader;
import unnamed.MessageLogger;
import unnamed.MiscUtils;
import unnamed.MultiTypeHolder;
import unnamed.NavigationManager;
import unnamed.ScoresCallback;
import unnamed.StateListener;
import unnamed.StringUtils;
import unnamed.SyncCallback;
import unnamed.SyncManager;
import unnamed.SoundBankUtil;
import unnamed.TaskRunnable2;
import unnamed.TransportTarget;
import unnamed.UserClickListener;

public class CustomProgramLeaderboardFragment extends FlexibleSpaceFragment {
    /**
     * Shared sync state. Its busy flag is raised while the selection is resolved or the rows are
     * rebuilt, and its syncing flag decides whether a load syncs first.
     */
    public SyncManager apiManager;
    public CustomProgramManager customProgramManager;

    /**
     * These UIDs come from the arguments, and chapterUid and drillUid may be null. With no
     * chapter, the drill is looked up in the program itself instead of in a chapter.
     */
    public String customProgramUid;
    public CustomProgram customProgram;

    public String chapterUid;
    public CustomProgramChapter chapter;

    public String drillUid;
    public CustomProgramDrill drill;

    /**
     * Set to -1 when the argument is absent. Any value of 0 or below selects the ranked
     * leaderboard; a positive value selects per-user mode.
     */
    public int userUid;

    /**
     * Ranked rows, iterated as CustomProgramSimpleScore items. When this is non-null it takes
     * precedence over loadedUserScores in populateLeaderboard.
     */
    public List loadedScores;
    /**
     * Per-user scores keyed by drill UID, with CustomProgramDrillScore values. A drill without an
     * entry is drawn with empty stars and no score.
     */
    public Map loadedUserScores;
    /**
     * Set to true only on the sync path of loadScores and cleared when scores arrive or the retry
     * dialog shows. It is saved with the instance state so a recreated fragment restarts the load.
     */
    public boolean isLoadingScores;

    @Override
    public final String getPageKey() {
        return "leaderboards";
    }

    @Override
    public final void refresh() {
        if (apiManager.syncing) {
            return;
        }
        // After sync 9 succeeds, scores are re-fetched through refreshScores, which, unlike
        // fetchScores, shows no progress dialog. Each callback checks isAdded because the fragment
        // may be detached when the sync ends.
        apiManager.requestSync(9, new SyncListener() {
            @Override
            public void onSuccess() {
                if (!isAdded())
                    return;

                refreshScores();
            }

            @Override
            public void onFailure() {
                if (!isAdded())
                    return;

                stopRefreshing();
                showRetryDialog(R.string.error_api_general_short);
            }
        });
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        apiManager = app.getSyncState();
        customProgramManager = app.getUserData(true);

        // Retrieve bundle arguments
        Bundle args = getArguments();
        // Without arguments there is no selection to show. The failure is recorded, navigation
        // resets to custom training, and no view is returned.
        if (args == null) {
            MiscUtils.recordException(new IllegalStateException("CustomProgramLeaderboardFragment called without args"));
            NavigationManager.getInstance().resetAndGoToCustomTraining(uuid, false);
            return null;
        }
        customProgramUid = args.getString("customProgramUID");
        chapterUid = args.getString("customProgramChapterUID");
        drillUid = args.getString("customProgramDrillUID");
        userUid = args.getInt("userUID", -1);
        String userName = args.getString("userName");

        // Block the user while we retrieve the program
        apiManager.busy = true;

        // An invalid selection aborts creation. busy must be cleared here as well, or it would
        // stay set after this early return.
        if (!customProgramManager.validateSelection(uuid, customProgramUid, chapterUid, drillUid, 0L))
        {
            apiManager.busy = false;
            return null;
        }

        customProgram = customProgramManager.getPrograms().get(customProgramUid);

        // chapter and drill stay null when their UIDs are absent.
        if (chapterUid != null) {
            chapter = customProgram.getChapter(chapterUid);
        }
        if (drillUid != null) {
            if (chapter != null) {
                drill = chapter.getDrill(drillUid);
            } else {
                drill = customProgram.getDrill(drillUid);
            }
        }

        int fragmentLayout;
        // The three-column layout adds a star rating. It is used only when the program has stars
        // enabled and each row is a drill, meaning per-user mode or a single-drill board. For
        // example, stars enabled with a chapter but no drill gives two columns.
        if (customProgram.areStarsEnabled() && (userUid > 0 || drill != null)) {
            fragmentLayout = R.layout.fragment_custom_program_leaderboard_3cols;
        } else {
            fragmentLayout = R.layout.fragment_custom_program_leaderboard_2cols;
        }
        fragmentView = inflateFragment(R.layout.fragment_base_flexiblespace, fragmentLayout, container, AppUtils.resolveThemeData(R.attr.App_ActionBarLeaderboardsColor, activity));
        initScrollView();

        titleSpaceView = fragmentView.findViewById(R.id.fixed_background);
        titleSpaceView.setVisibility(View.VISIBLE);

        fragmentLayoutContainer.setBackground(null);
        // The container stays invisible until the background image load below reports either
        // success or error.
        fragmentLayoutContainer.setVisibility(View.INVISIBLE);

        String programName = customProgram.getDisplayName(apiManager.user.getUID());

        // In ranked mode the subtitle names the scope instead of a user. The choices are the
        // chapter and drill numbers, the chapter only, the drill only, or the global label. In
        // per-user mode the userName argument is kept.
        if (userUid <= 0) {
            if (chapter != null) {
                if (drill != null) {
                    userName = String.format(getResources().getString(R.string.custom_program_leaderboard_chapter_drill), customProgram.getChapterNumber(chapterUid), chapter.getDrillNumber(drillUid));
                } else {
                    userName = String.format(getResources().getString(R.string.chapter_number), String.valueOf(customProgram.getChapterNumber(chapterUid)));
                }
            } else if (drill != null) {
                userName = String.format(getResources().getString(R.string.drill_number), String.valueOf(customProgram.getDrillNumber(drillUid)));
            } else {
                userName = getResources().getString(R.string.custom_program_leaderboard_global);
            }
        }

        // Unblock the user
        apiManager.busy = false;

        ((TextView) fragmentView.findViewById(R.id.leaderboard_title)).setText(programName);
        ((TextView) fragmentView.findViewById(R.id.leaderboard_subtitle)).setText(userName);

        // The suffix picks the background variant. A landscape device whose smallest width is
        // 600dp or more loads leaderboards_background_land_sw600dp.jpg, while a portrait phone
        // loads leaderboards_background.jpg.
        String suffix = "";
        if (activity.setupHelper.isLandscape()) {
            suffix = suffix + "_land";
        }
        if (activity.setupHelper.getSmallestWidthDp() >= 600) {
            suffix = suffix + "_sw600dp";
        }

        // Both outcomes reveal the container, so a failed image load never leaves the content
        // hidden.
        ImageLoader.load(StringUtils.concat("leaderboards_background", suffix, ".jpg"),(ImageView) fragmentView.findViewById(R.id.fixed_background), new ImageLoadCallback() {
            @Override
            public void onSuccess() {
                fragmentLayoutContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError() {
                fragmentLayoutContainer.setVisibility(View.VISIBLE);
            }
        });

        (fragmentView.findViewById(R.id.leaderboard_array_layout)).setVisibility(View.INVISIBLE);

        // On recreation, saved scores are restored and drawn at once. A failed cast counts as no
        // data.
        if (savedInstanceState != null) {
            try {
                loadedScores = (List) savedInstanceState.getSerializable("loadedScores");
            } catch (ClassCastException ex) {
                loadedScores = null;
            }

            try {
                loadedUserScores = (Map) savedInstanceState.getSerializable("loadedUserScores");
            } catch (ClassCastException ex) {
                loadedUserScores = null;
            }

            if (loadedScores != null || loadedUserScores != null) {
                populateLeaderboard();
            }

            isLoadingScores = savedInstanceState.getBoolean("isLoadingScores");

            // Scores are loaded again when nothing was restored, or when the previous instance was
            // still loading, because that load's result was not saved.
            if ((loadedScores == null && loadedUserScores == null) || isLoadingScores) {
                loadScores(false);
            }
        } else {
            loadScores(false);
        }

        return fragmentView;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The data is copied into an ArrayList and a HashMap so putSerializable receives concrete
        // serializable types, whatever list or map the tasks returned.
        if (loadedScores != null) {
            outState.putSerializable("loadedScores", new ArrayList<>(loadedScores));
        }
        if (loadedUserScores != null) {
            outState.putSerializable("loadedUserScores", new HashMap<>(loadedUserScores));
        }
        outState.putBoolean("isLoadingScores", isLoadingScores);
    }

    @Override
    public final boolean isMenuItemEnabled(int id) {
        if (id == R.id.menu_refresh) {
            // Refresh is always enabled
            return true;
        }

        return activity.isMenuItemEnabled(id);
    }

    @Override
    public final boolean isMenuItemVisible(int id) {
        if (id == R.id.menu_refresh) {
            // Refresh is always visible
            return true;
        }
        if (id == R.id.menu_reset_scores) {
            // Reset scores is always visible
            return true;
        }
        // Remove user is visible only to the program's creator, found by comparing the creator
        // with the signed-in user's UID.
        if (id == R.id.menu_remove_user) {
            return customProgram.getCreator() == apiManager.user.getUID();
        }

        return activity.isMenuItemVisible(id);
    }

    @Override
    public final boolean handleMenuItem(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_refresh) {
            // A manual refresh forces a sync before reloading, and fetchScores then shows the
            // progress dialog.
            loadScores(true);
            return true;
        } else if (item.getItemId() == R.id.menu_reset_scores) {
            // Only a confirm dialog is shown here, with this fragment wrapped in a
            // TransportTarget. No scores are changed in this method.
            DialogHelper.showConfirmDialog(activity, R.string.custom_program_reset_warning_title, R.string.custom_program_reset_warning_text,
                    R.string.dialog_reset, R.string.dialog_cancel, new TransportTarget(this), null);
            return true;
        } else if (item.getItemId() == R.id.menu_remove_user) {
            // Fetches the program with this fragment as the TransportTarget. Nothing is removed in
            // this method itself.
            customProgramManager.fetchProgram(customProgramUid, activity, new TransportTarget(this));
            return true;
        }

        return false;
    }

    @Override
    public final String getExtraTitle() {
        // The share text follows the same scope rules as the subtitle: chapter and drill, chapter
        // only, drill only, or the whole program. Each variant includes the current user's score
        // from customProgramManager. Per-user mode always falls through to the program-wide text.
        if (userUid <= 0 && chapter != null) {
            if (drill != null) {
                return String.format(getResources().getString(R.string.share_custom_program_score_drill), customProgram.getDisplayName(-1), customProgram.getShareUID(), customProgram.getChapterNumber(chapterUid), chapter.getDrillNumber(drillUid), String.valueOf(customProgramManager.getDrillScore(customProgramUid, drillUid)));
            } else {
                return String.format(getResources().getString(R.string.share_custom_program_score_chapter), customProgram.getDisplayName(-1), customProgram.getShareUID(), customProgram.getChapterNumber(chapterUid), String.valueOf(customProgramManager.getChapterScore(chapter, customProgramUid)));
            }
        } else if (userUid <= 0 && drill != null) {
            return String.format(getResources().getString(R.string.share_custom_program_score_drill_no_chapter), customProgram.getDisplayName(-1), customProgram.getShareUID(), customProgram.getDrillNumber(drillUid), String.valueOf(customProgramManager.getDrillScore(customProgramUid, drillUid)));
        } else {
            return String.format(getResources().getString(R.string.share_custom_program_score), customProgram.getDisplayName(-1), customProgram.getShareUID(), String.valueOf(customProgramManager.getProgramScore(customProgram)));
        }
    }

    /**
     * Ends the loading state and redraws with whatever scores are still held, so old rows remain
     * visible behind the message. Retry calls loadScores without forcing a sync.
     */
    public final void showRetryDialog(int title) {
        isLoadingScores = false;

        populateLeaderboard();

        DialogInterface.OnClickListener d =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        loadScores(false);
                    }
                };

        MessageLogger.showMessage(title, R.string.dialog_retry, d);
    }

    @Override
    public final void scrollTo2(int scrollY) {
        // Calls canSelect only when scrollY is 0 or 7 and the fragment is still attached.
        if ((scrollY == 0 || scrollY == 7) && isAdded()) {
            customProgramManager.canSelect(uuid, customProgramUid, chapterUid, drillUid);
        }
    }

    public final void loadScores(boolean force) {
        // With force set, or while a sync is already in progress, the load runs sync 9 and fetches
        // scores only on success. Otherwise scores are fetched immediately without syncing.
        if (force || apiManager.syncing) {
            isLoadingScores = true;
            apiManager.sync(9, activity, new SyncListener() {
                @Override
                public void onSuccess() {
                    if (!isAdded())
                        return;

                    fetchScores();
                }

                @Override
                public void onFailure() {
                    if (!isAdded())
                        return;

                    showRetryDialog(R.string.error_api_general_short);
                }
            }, true, new TaskRunnable2(19, this), true);
        } else {
            fetchScores();
        }
    }

    public final void fetchScores() {
        // Hides any progress dialog left by the sync step before returning on an invalid
        // selection.
        if (!customProgramManager.validateSelection(uuid, customProgramUid, chapterUid, drillUid, 0L))
        {
            activity.hideProgressDialog();
            return;
        }

        // The progress dialog is shown with SyncCallback(2, this). Each task callback below hides
        // the dialog before drawing.
        activity.showProgressDialog(true, R.string.scores_loading, true, new SyncCallback(2, this));

        // Ranked mode queries scores for the program, chapter and drill scope. Per-user mode
        // queries one user's scores across the program. Each task runs on its own new thread.
        if (userUid <= 0) {
            CustomProgramScoresTask task = new CustomProgramScoresTask(customProgramUid, chapterUid, drillUid, new ScoresCallback() {
                @Override
                public void onScoresLoaded(List scores) {
                    if (!isAdded())
                        return;

                    isLoadingScores = false;
                    loadedScores = scores;
                    activity.hideProgressDialog();
                    stopRefreshing();
                    populateLeaderboard();
                }

                @Override
                public void onFailure() {
                    if (!isAdded())
                        return;

                    activity.hideProgressDialog();
                    // On failure the previous loadedScores are kept and redrawn, both through
                    // showRetryDialog and by the populateLeaderboard call after it.
                    showRetryDialog(R.string.error_scores);
                    stopRefreshing();
                    populateLeaderboard();
                }
            });
            new Thread(task).start();
        } else {
            // onDataChanged receives the drill-UID map. onReady is this listener's failure path
            // and mirrors onFailure above.
            UserDrillScoresTask task = new UserDrillScoresTask(userUid, customProgramUid, new StateListener() {
                @Override
                public void onDataChanged(Map data) {
                    if (!isAdded())
                        return;

                    isLoadingScores = false;
                    loadedUserScores = data;
                    activity.hideProgressDialog();
                    stopRefreshing();
                    populateLeaderboard();
                }

                @Override
                public void onReady() {
                    if (!isAdded())
                        return;

                    activity.hideProgressDialog();
                    showRetryDialog(R.string.error_scores);
                    stopRefreshing();
                    populateLeaderboard();
                }
            });
            new Thread(task).start();
        }
    }

    /**
     * Runs the same queries as fetchScores but leaves out the progress dialog and any change to
     * isLoadingScores. This is the path used by refresh.
     */
    public final void refreshScores() {
        if (!customProgramManager.validateSelection(uuid, customProgramUid, chapterUid, drillUid, 0L))
            return;

        if (userUid <= 0) {
            CustomProgramScoresTask task = new CustomProgramScoresTask(customProgramUid, chapterUid, drillUid, new ScoresCallback() {
                @Override
                public void onScoresLoaded(List data) {
                    if (!isAdded())
                        return;

                    loadedScores = data;
                    stopRefreshing();
                    populateLeaderboard();
                }

                @Override
                public void onFailure() {
                    if (!isAdded())
                        return;

                    stopRefreshing();
                    showRetryDialog(R.string.error_scores);
                    populateLeaderboard();
                }
            });
            new Thread(task).start();
        } else {
            UserDrillScoresTask task = new UserDrillScoresTask(userUid, customProgramUid, new StateListener() {
                @Override
                public void onDataChanged(Map data) {
                    if (!isAdded())
                        return;

                    loadedUserScores = data;
                    stopRefreshing();
                    populateLeaderboard();
                }

                @Override
                public void onReady() {
                    if (!isAdded())
                        return;

                    stopRefreshing();
                    showRetryDialog(R.string.error_scores);
                    populateLeaderboard();
                }
            });
            new Thread(task).start();
        }
    }

    /**
     * Rebuilds the board from scratch: background images sized to the row count, then one row per
     * ranked score or per program drill. The selection is resolved again so the rows match the
     * program that customProgramManager currently holds.
     */
    public final void populateLeaderboard() {
        // Block the user while the leaderboard is rebuilt
        apiManager.busy = true;

        if (!customProgramManager.validateSelection(uuid, customProgramUid, chapterUid, drillUid, 0L))
        {
            apiManager.busy = false;
            return;
        }

        customProgram = customProgramManager.getPrograms().get(customProgramUid);

        if (chapterUid != null) {
            chapter = customProgram.getChapter(chapterUid);
        }
        if (drillUid != null) {
            if (chapter != null) {
                drill = chapter.getDrill(drillUid);
            } else {
                drill = customProgram.getDrill(drillUid);
            }
        }

        FrameLayout outerLayout = (FrameLayout) fragmentView.findViewById(R.id.leaderboard_array_layout);
        LinearLayout innerLayout = (LinearLayout) fragmentView.findViewById(R.id.leaderboard_array_layout_content);

        // Per-user mode hides the name column header, because its rows name drills instead of
        // users.
        if (userUid > 0) {
            View header = innerLayout.findViewById(R.id.header_name);
            header.setVisibility(View.INVISIBLE);
        }

        FrameLayout.LayoutParams params;
        TopCropImageView img;

        // Remove all the background images
        for (int i = outerLayout.getChildCount() - 1; i >= 0; --i) {
            if (outerLayout.getChildAt(i) instanceof ImageView) {
                outerLayout.removeViewAt(i);
            }
        }

        // Remove all rows, keeping the header view at index 0
        for (int i = innerLayout.getChildCount() - 1; i >= 1; --i) {
            innerLayout.removeViewAt(i);
        }

        // Per-user mode draws one row per program drill; ranked mode draws one row per loaded
        // score.
        int scoresNumber = 0;
        if (userUid > 0) {
            scoresNumber = customProgram.getNumberOfDrills();
        } else if (loadedScores != null) {
            scoresNumber = loadedScores.size();
        }

        // At least six rows are drawn, so a short or empty board still shows a full-sized frame.
        scoresNumber = Math.max(scoresNumber, 6);

        // Add top image
        img = new TopCropImageView(activity);
        if (customProgram.areStarsEnabled() && (userUid > 0 || drill != null)) {
            img.setImageResource(R.drawable.leaderboard_array_custom_program_3cols_top);
        } else {
            img.setImageResource(R.drawable.leaderboard_array_custom_program_2cols_top);
        }
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        img.setLayoutParams(params);
        // Each image is inserted at index 0. Later images therefore sit behind earlier ones, and
        // all of them stay behind the row content.
        outerLayout.addView(img, 0);

        // Add bottom image
        img = new TopCropImageView(activity);
        if (customProgram.areStarsEnabled() && (userUid > 0 || drill != null)) {
            img.setImageResource(R.drawable.leaderboard_array_custom_program_3cols_bottom);
        } else {
            img.setImageResource(R.drawable.leaderboard_array_custom_program_2cols_bottom);
        }
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // One row unit is this drawable's intrinsic height. The top image covers two units and the
        // tiled middle covers scoresNumber - 1 more, so the bottom image starts at scoresNumber +
        // 1 units: 7 units for 6 rows.
        params.setMargins(0, img.getDrawable().getIntrinsicHeight() * (scoresNumber + 1), 0, 0);
        img.setLayoutParams(params);
        outerLayout.addView(img, 0);

        // Middle rows are tiled from a ten-row drawable. For example, 25 rows give rounds 2 and
        // roundsRest 4. That places full tiles at units 2 and 12 and a 4-unit tile at 22, ending
        // at 26 where the bottom image starts.
        int rounds = (scoresNumber - 1) / 10;
        int roundsRest = (scoresNumber - 1) % 10;

        // Measured from the bottom image and used as the height of one row in every margin below.
        int imageHeight = img.getDrawable().getIntrinsicHeight();

        // Add as many 10 rows images as needed
        for (int i=0; i<rounds; ++i) {
            img = new TopCropImageView(activity);
            if (customProgram.areStarsEnabled() && (userUid > 0 || drill != null)) {
                img.setImageResource(R.drawable.leaderboard_array_custom_program_3cols);
            } else {
                img.setImageResource(R.drawable.leaderboard_array_custom_program_2cols);
            }
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, imageHeight * (2 + i*10), 0, 0);
            img.setLayoutParams(params);
            outerLayout.addView(img, 0);
        }

        // Add the last image with the proper number of rows
        img = new TopCropImageView(activity);
        if (customProgram.areStarsEnabled() && (userUid > 0 || drill != null)) {
            img.setImageResource(R.drawable.leaderboard_array_custom_program_3cols);
        } else {
            img.setImageResource(R.drawable.leaderboard_array_custom_program_2cols);
        }
        // The height is set to roundsRest units instead of wrapping the drawable, so this tile
        // covers only the remaining rows. A roundsRest of 0 gives it zero height.
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight * roundsRest);
        params.setMargins(0, imageHeight * (2 + rounds*10), 0, 0);
        img.setLayoutParams(params);
        outerLayout.addView(img, 0);

        ViewGroup row;
        TextView name;
        TextView score;

        // Ranked scores take precedence; per-user scores are drawn only when no ranked list is
        // held.
        if (loadedScores != null)
        {
            for (Iterator<CustomProgramSimpleScore> iterator = loadedScores.iterator(); iterator.hasNext(); ) {
                CustomProgramSimpleScore s = iterator.next();
                // Star rows in ranked mode need a single drill. Chapter and program boards use
                // two-column rows.
                if (customProgram.areStarsEnabled() && drill != null) {
                    row = (ViewGroup) layoutInflater.inflate(R.layout.item_custom_program_leaderboard_array_3cols, null);
                } else {
                    row = (ViewGroup) layoutInflater.inflate(R.layout.item_custom_program_leaderboard_array_2cols, null);
                }

                name = (TextView) row.findViewById(R.id.name);
                name.setText(s.userName);
                // Each name gets a UserClickListener carrying that row's user UID and name.
                name.setOnClickListener(
                        new UserClickListener(this, s.userUID, s.userName));

                if (customProgram.areStarsEnabled() && drill != null) {
                    // Stars 1 to 5 map to the views card_star1 to card_star5, found by name. With
                    // s.stars at 3, stars 1 to 3 are filled and 4 and 5 are empty.
                    for (int i = 1; i <= 5; ++i) {
                        ImageView star = (ImageView) row.findViewById(MultiTypeHolder.getResourceIdByName("card_star" + (i), "id"));
                        if (s.stars >= i) {
                            star.setImageResource(R.drawable.ic_leaderboard_star_1);
                        } else {
                            star.setImageResource(R.drawable.ic_leaderboard_star_0);
                        }
                    }
                }

                score = (TextView) row.findViewById(R.id.score);
                // Scores are formatted with grouping for the current locale, so 12345 becomes
                // 12,345 in English.
                score.setText(NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(s.score));

                // The signed-in user's own row is shown in bold.
                if (s.userUID == apiManager.user.getUID()) {
                    name = (TextView) row.findViewById(R.id.name);
                    name.setTypeface(null, Typeface.BOLD);
                    score = (TextView) row.findViewById(R.id.score);
                    score.setTypeface(null, Typeface.BOLD);
                }

                innerLayout.addView(row);
            }
        }
        else if (loadedUserScores != null)
        {
            // Collects one drill list per chapter in program order, or a single list when the
            // program has no chapters. The rows therefore follow the program's drill order.
            ArrayList<List<CustomProgramDrill>> customProgramDrills = new ArrayList<>();
            if (customProgram.isWithChapters()) {
                List<CustomProgramChapter> customProgramChapters = customProgram.getChapters();
                for (Iterator<CustomProgramChapter> iterator = customProgramChapters.iterator(); iterator.hasNext(); ) {
                    customProgramDrills.add(iterator.next().getDrills());
                }
            } else {
                customProgramDrills.add(customProgram.getDrills());
            }

            for (List<CustomProgramDrill> drills : customProgramDrills) {
                for (Iterator<CustomProgramDrill> iterator = drills.iterator(); iterator.hasNext(); ) {
                    CustomProgramDrill customProgramDrill = iterator.next();
                    if (customProgram.areStarsEnabled()) {
                        row = (ViewGroup) layoutInflater.inflate(R.layout.item_custom_program_leaderboard_array_3cols, null);
                    } else {
                        row = (ViewGroup) layoutInflater.inflate(R.layout.item_custom_program_leaderboard_array_2cols, null);
                    }

                    String drillDescription;
                    // The label is the drill number, or chapter.drill when the program has
                    // chapters. For example, the second drill of chapter 3 reads 3.2.
                    if (!customProgram.isWithChapters()) {
                        drillDescription = String.valueOf(customProgram.getDrillNumber(customProgramDrill.getUID()));
                    } else {
                        CustomProgramChapter ch = customProgram.getDrillChapter(customProgramDrill.getUID());
                        drillDescription = customProgram.getChapterNumber(ch.getUID()) + ".";
                        drillDescription = drillDescription + String.valueOf(ch.getDrillNumber(customProgramDrill.getUID()));
                    }

                    ((TextView) row.findViewById(R.id.name)).setText(String.format(getResources().getString(R.string.drill_number), drillDescription));

                    // A missing map entry means the user has no score for this drill. The row
                    // shows empty stars and keeps the score text as inflated.
                    CustomProgramDrillScore drillScore = (CustomProgramDrillScore) loadedUserScores.get(customProgramDrill.getUID());

                    if (customProgram.areStarsEnabled()) {
                        for (int i = 1; i <= 5; ++i) {
                            ImageView star = (ImageView) row.findViewById(MultiTypeHolder.getResourceIdByName("card_star" + (i), "id"));
                            if (drillScore != null && drillScore.getStars() >= i) {
                                star.setImageResource(R.drawable.ic_leaderboard_star_1);
                            } else {
                                star.setImageResource(R.drawable.ic_leaderboard_star_0);
                            }
                        }
                    }

                    if (drillScore != null) {
                        score = (TextView) row.findViewById(R.id.score);
                        score.setText(NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(drillScore.getScore()));
                    }

                    innerLayout.addView(row);
                }
            }
        }

        // The board is made visible here after its first build; onCreateView keeps it invisible
        // until then.
        fragmentView.findViewById(R.id.leaderboard_array_layout).setVisibility(View.VISIBLE);

        // Cleared only after the full rebuild; the early return above clears it as well.
        apiManager.busy = false;
    }
}
