/*
 * Shows a leaderboard for a custom program, either ranked users for the whole program, a chapter
 * or a drill, or one user's per-drill scores when a positive user UID arrives in the arguments.
 * onCreateView reads the arguments, resolves the program objects and sets up the header, then
 * either restores cached scores or calls loadScores. loadScores may first load stats through the
 * ProgressStore, then startScoresFetch runs a fetch task on a new thread. The task's listener
 * stores the result in loadedScores or loadedUserScores, and populateLeaderboard rebuilds the rows
 * and background frames from those fields. isLoadingScores and both score fields are saved in the
 * instance state so a recreated fragment can redraw at once and refetch if a load was interrupted.
 */
package com.zalberio.completeeartrainer.fragments;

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

import com.zalberio.completeeartrainer.CustomProgram;
import com.zalberio.completeeartrainer.CustomProgramChapter;
import com.zalberio.completeeartrainer.CustomProgramDrill;
import com.zalberio.completeeartrainer.CustomProgramDrillScore;
import com.zalberio.completeeartrainer.CustomProgramHelper;
import com.zalberio.completeeartrainer.CustomProgramSimpleScore;
import com.zalberio.completeeartrainer.R;
import com.zalberio.utils.widget.TopCropImageView;

import g.a.a.b;
import g.a.a.g_2;
import g.a.a.k.a;
import app.shared.core.DialogHelper;
import app.shared.core.ImageLoader;
import app.shared.core.ProgressStore;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomProgramLeaderboardFragment extends FlexibleSpaceFragment {

  /**
   * Selects the mode: a value above zero shows one user's drill scores, and zero or below (the
   * argument defaults to -1) shows the ranking of all users.
   */
  public int userUid;
  public String userName;
  /**
   * The three UIDs give the leaderboard's scope; chapter and drill UIDs may be null, and a drill
   * can be given without a chapter for programs that have no chapters.
   */
  public String customProgramUid;
  public String customProgramChapterUid;
  public String customProgramDrillUid;
  public CustomProgram customProgram;
  public CustomProgramChapter customProgramChapter;
  public CustomProgramDrill customProgramDrill;
  /**
   * Ranked rows for the all-users mode, filled only by the fetch task started when userUid is zero
   * or below.
   */
  public List<CustomProgramSimpleScore> loadedScores;
  /**
   * Per-drill scores of the single user, keyed by drill UID, filled only in user mode; a drill
   * missing from the map shows empty stars and no score.
   */
  public Map<String, CustomProgramDrillScore> loadedUserScores;
  /**
   * True while stats or scores are still loading; it is saved with the state so a recreated
   * fragment knows to fetch again.
   */
  public boolean isLoadingScores;
  public CustomProgramHelper customProgramHelper;
  public ProgressStore leaderboardLoader;
  /**
   * Needed by getIdentifier to resolve the card_star1 to card_star5 view ids by name.
   */
  public String packageName;

  /**
   * Picks one of four share strings by scope, filling in the program name, share UID, chapter and
   * drill numbers, and the local score from the helper.
   */
  @Override
  public String getShareText() {
    // Chapter-scoped texts are used only outside user mode; in user mode every case falls through
    // to the program-wide text at the end.
    if(userUid <= 0 && customProgramChapter != null) {
      if(customProgramDrill != null) {
        return String.format(
            getResources().getString(R.string.share_custom_program_score_drill),
            customProgram.getDisplayName(-1), customProgram.getShareUID(),
            customProgram.getChapterNumber(customProgramChapterUid),
            customProgramChapter.getDrillNumber(customProgramDrillUid),
            customProgramHelper.getDrillScore(
                    customProgramUid, customProgramDrillUid)
        );
      } else {
        return String.format(
            getResources().getString(R.string.share_custom_program_score_chapter),
            customProgram.getDisplayName(-1), customProgram.getShareUID(),
            customProgram.getChapterNumber(customProgramChapterUid),
            customProgramHelper.getChapterScore(customProgramUid, customProgramChapter)
        );
      }
    } else if(userUid <= 0 && customProgramDrill != null) {
      // Drill in a program without chapters, so the drill number is taken from the program rather
      // than from a chapter.
      return String.format(
          getResources().getString(R.string.share_custom_program_score_drill_no_chapter),
          customProgram.getDisplayName(-1), customProgram.getShareUID(),
          customProgram.getDrillNumber(customProgramDrillUid),
          customProgramHelper.getDrillScore(customProgramUid, customProgramDrillUid)
      );
    } else {
      // Used for the global leaderboard and for any single-user view, whatever chapter or drill
      // was passed.
      return String.format(
          getResources().getString(R.string.share_custom_program_score),
          customProgram.getDisplayName(-1),
          customProgram.getShareUID(), customProgramHelper.getProgramScore(customProgram));
    }
  }

  @Override
  public boolean onMenuItemClicked(int itemId) {
    // Refresh is claimed here without further work; the actual reload runs from
    // onOptionsItemSelected.
    if(itemId == R.id.menu_refresh)
      return true;
    return activity.onMenuItemClicked(itemId);
  }

  @Override
  public boolean onPrepareMenuItem(int itemId) {
    if(itemId == R.id.menu_refresh)
      return true;
    if(itemId == R.id.menu_reset_scores)
      return true;
    // Removing users is offered only when the signed-in user is the program's creator, compared by
    // integer UID.
    if(itemId == R.id.menu_remove_user)
      return customProgram.getCreator() == leaderboardLoader.user.getUID();
    return activity.onPrepareMenuItem(itemId);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Stops early if there are no arguments or the program can no longer be opened, returning a
    // null view.
    super.onCreateView(inflater, container, savedInstanceState);

    leaderboardLoader = app.getProgressStore();
    customProgramHelper = app.getCustomProgramHelper();

    Bundle arguments = getArguments();
    if(arguments == null) {
      a.b1(
          new IllegalStateException("CustomProgramLeaderboardFragment called without args"));
      activity.goBack(false);
      return null;
    }

    customProgramUid = arguments.getString("customProgramUID");
    customProgramChapterUid = arguments.getString("customProgramChapterUID");
    customProgramDrillUid = arguments.getString("customProgramDrillUID");
    // A missing userUID yields -1, which puts the fragment in all-users mode.
    userUid = arguments.getInt("userUID", -1);
    userName = arguments.getString("userName");

    // The flag stays raised while the program objects and the subtitle are resolved, and is
    // lowered on both the early return and after the subtitle.
    leaderboardLoader.updatingProgramVars = true;
    if(!customProgramHelper.canOpen(activity,
        customProgramUid, customProgramChapterUid, customProgramDrillUid)) {
      leaderboardLoader.updatingProgramVars = false;
      return null;
    }

    // The drill is looked up in the chapter when one is known, otherwise directly in the program.
    customProgram = customProgramHelper.getPrograms().get(customProgramUid);
    if(customProgramChapterUid != null)
      customProgramChapter = customProgram.getChapter(customProgramChapterUid);
    if(customProgramDrillUid != null)
      customProgramDrill =
          customProgramChapter != null
          ? customProgramChapter.getDrill(customProgramDrillUid)
          : customProgram.getDrill(customProgramDrillUid);

    packageName = activity.getApplicationContext().getPackageName();

    // Layout the view
    rootView = inflateLayout(
      R.layout.fragment_base_flexiblespace,
      customProgram.areStarsEnabled() &&
          (userUid > 0 || customProgramDrill != null)
        ? R.layout.fragment_custom_program_leaderboard_3cols
        : R.layout.fragment_custom_program_leaderboard_2cols,
      container,
      a.w0(activity, R.attr.App_ActionBarLeaderboardsColor));

    // Setup fixed FlexibleSpace
    setupFixedFlexibleSpace("leaderboards");

    // Hidden until the background image is loaded
    headerView.setVisibility(View.INVISIBLE);

    // Listener for the background image loading
    ImageLoader.Listener leaderboardsImageLoadListener = new ImageLoader.Listener() {
      // Both outcomes reveal the header, so a failed background image still leaves the title
      // visible.
      @Override
      public void onSuccess() {
        headerView.setVisibility(View.VISIBLE);
      }

      @Override
      public void onError() {
        headerView.setVisibility(View.VISIBLE);
      }
    };

    // Set the page title, subtitle and background now, we can already do it
    String leaderboardTitle =
        customProgram.getDisplayName(
            leaderboardLoader.user.getUID());

    // Example: in all-users mode with chapter 2 and its drill 3, the chapter_drill string is
    // formatted with 2 and 3; with only a chapter, just 2 fills chapter_number; in user mode the
    // user's name is shown instead.
    String leaderboardSubtitle =
      userUid > 0
        ? userName
        : customProgramChapter != null
        ? customProgramDrill != null
        ? String.format(getResources().getString(R.string.custom_program_leaderboard_chapter_drill),
          customProgram.getChapterNumber(customProgramChapterUid),
          customProgramChapter.getDrillNumber(customProgramDrillUid))
        : String.format(getResources().getString(R.string.chapter_number),
          customProgram.getChapterNumber(customProgramChapterUid))
        : customProgramDrill != null
        ? String.format(getResources().getString(R.string.drill_number),
          customProgram.getDrillNumber(customProgramDrillUid))
        : getResources().getString(R.string.custom_program_leaderboard_global);

    leaderboardLoader.updatingProgramVars = false;
    ((TextView)rootView.findViewById(R.id.leaderboard_title)).setText(leaderboardTitle);
    ((TextView)rootView.findViewById(R.id.leaderboard_subtitle)).setText(leaderboardSubtitle);
    // A landscape device with a smallest width of 600dp or more loads
    // leaderboards_background_land_sw600dp.jpg; a portrait phone loads
    // leaderboards_background.jpg.
    String imageSuffix = "";
    if(activity.screen.isLandscape()) // landscape
      imageSuffix += "_land";
    if(activity.screen.getSmallestWidthDp() >= 600) // sw >= 600dp
      imageSuffix += "_sw600dp";
    ImageLoader.loadAsset("leaderboards_background" + imageSuffix + ".jpg",
        (ImageView)rootView.findViewById(R.id.fixed_background),
        leaderboardsImageLoadListener);

    // Hide the array, it is shown once populated
    rootView.findViewById(R.id.leaderboard_array_layout).setVisibility(View.INVISIBLE);

    // Fetch scores
    if(savedInstanceState != null) {
      // A stored value of some other type is treated as absent, which later forces a fresh fetch.
      try {
        loadedScores = (List<CustomProgramSimpleScore>)
            savedInstanceState.getSerializable("loadedScores");
      } catch(ClassCastException e) {
        loadedScores = null;
      }
      try {
        loadedUserScores = (Map<String, CustomProgramDrillScore>)
            savedInstanceState.getSerializable("loadedUserScores");
      } catch(ClassCastException e) {
        loadedUserScores = null;
      }
      // Cached scores are drawn at once, before any refetch, so the screen is not blank after
      // recreation.
      if(loadedScores != null || loadedUserScores != null)
        populateLeaderboard();
      // Fetches again when nothing was cached or a load was still running when the state was
      // saved.
      isLoadingScores = savedInstanceState.getBoolean("isLoadingScores");
      // Make sure the scores have been fetched
      if((loadedScores == null && loadedUserScores == null) || isLoadingScores)
        loadScores(false);
    } else {
      loadScores(false);
    }

    return rootView;
  }

  @Override
  public void navigateBack() {
    // Returns to the screen that leads here, unless the program can no longer be opened with the
    // given chapter.
    super.navigateBack();

    // Make sure the custom program is still available
    if(!customProgramHelper.canOpenDrill(activity,
        customProgramUid, customProgramChapterUid, null, 0, false))
      return;

    // From one user's scores, goes back to the all-users leaderboard of the same scope by leaving
    // out userUID and userName.
    if(userUid > 0) {
      Bundle bundle = new Bundle();
      bundle.putString("customProgramUID", customProgramUid);
      if(customProgramChapterUid != null) {
        bundle.putString("customProgramChapterUID", customProgramChapterUid);
      }
      if(customProgramDrillUid != null) {
        bundle.putString("customProgramDrillUID", customProgramDrillUid);
      }
      activity.navigateTo(CustomProgramLeaderboardFragment.class, bundle, null);
    } else {
      // Otherwise goes to the drill list of the chapter, to the chapter list, or to the drill list
      // of a program without chapters.
      Bundle bundle = new Bundle();
      bundle.putString("customProgramUID", customProgramUid);
      if(customProgram.isWithChapters()) {
        if(customProgramChapter != null) {
          bundle.putString("customProgramChapterUID", customProgramChapterUid);
          activity.navigateTo(CustomProgramDrillsFragment.class, bundle, null);
        } else {
          activity.navigateTo(CustomProgramChaptersFragment.class, bundle, null);
        }
      } else {
        activity.navigateTo(CustomProgramDrillsFragment.class, bundle, null);
      }
    }
  }

  @Override
  public void refreshProgramData() {
    // Only rechecks that the program can be opened with the current UIDs; the result is not used
    // here.
    customProgramHelper.canOpen(activity,
        customProgramUid, customProgramChapterUid, customProgramDrillUid);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if(item.getItemId() == R.id.menu_refresh) {
      // A forced refresh always goes through loading the stats before fetching scores.
      loadScores(true);
    } else if(item.getItemId() == R.id.menu_reset_scores) {
      // The reset runs only after the user confirms in the dialog.
      DialogHelper.showDialog(activity,
          R.string.custom_program_reset_warning_title,
          R.string.custom_program_reset_warning_text,
          R.string.dialog_reset, R.string.dialog_cancel, 0,
          new g_2.g_3() {
            @Override
            public void a(g_2 dialog, b which) {
              customProgramHelper.resetScores(customProgramUid);
              // After the local reset, ignoreStats is set before the forced reload.
              leaderboardLoader.ignoreStats = true;
              loadScores(true); // refresh
            }
          }, null);

    } else if(item.getItemId() == R.id.menu_remove_user) {
      // Reloads without the progress dialog once the helper reports that users were removed.
      customProgramHelper.showRemoveUserDialog(customProgramUid, activity,
          new CustomProgramHelper.removeCustomProgramUsersListener() {
            @Override
            public void onUsersRemoved() {
              reloadScores();
            }
          });
    } else {
      return false;
    }
    return true;
  }

  /**
   * Opens the stats only when they are not loaded yet; after a successful open the scores are
   * reloaded, and on error a retry snackbar appears.
   */
  @Override
  public void ensureDataLoaded() {
    ProgressStore leaderboardLoader = this.leaderboardLoader;
    boolean statsLoaded = leaderboardLoader.statsLoaded;
    if(!statsLoaded) {
      // wait for data to be loaded
      ProgressStore.StatsOpenedListener statsOpenedListener = new ProgressStore.StatsOpenedListener() {
        @Override
        public void onSuccess() {
          // The listener may fire after the fragment is detached, so views are touched only while
          // it is still added.
          if(isAdded()) {
            reloadScores();
          }
        }

        @Override
        public void onError(int errorCode) {
          if(isAdded()) {
            onLoadingFinished();
            showErrorWithRetry(R.string.error_api_general_short);
          }
        }
      };
      if(statsLoaded) {
        leaderboardLoader.addStatsOpenedListener(
            statsOpenedListener);
      } else {
        leaderboardLoader.openStats(statsOpenedListener, 0);
      }
    }
  }

  // This is called to save the state of the Fragment,
  // for example when it gets destroyed while the app is
  // put on the background
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The fields are copied into an ArrayList and a HashMap, both serializable, before being
    // stored.
    super.onSaveInstanceState(outState);
    if(loadedScores != null) {
      outState.putSerializable("loadedScores",
          new ArrayList<>(loadedScores));
    }
    if(loadedUserScores != null) {
      outState.putSerializable("loadedUserScores",
          new HashMap<>(loadedUserScores));
    }
    outState.putBoolean("isLoadingScores", isLoadingScores);
  }

  /**
   * Clears the loading flag and redraws from whatever is cached, then offers a retry that forces a
   * full reload.
   */
  public void showErrorWithRetry(int strResId) {
    isLoadingScores = false;
    populateLeaderboard();
    DialogHelper.showSnackbar(strResId, R.string.dialog_retry,
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            loadScores(true);
          }
        });
  }

  public void populateLeaderboard() {
    // Resolves the program objects again, since the program may have changed between the fetch and
    // this redraw.
    leaderboardLoader.updatingProgramVars = true;
    if(!customProgramHelper.canOpen(activity,
        customProgramUid, customProgramChapterUid, customProgramDrillUid)) {
      leaderboardLoader.updatingProgramVars = false;
      return;
    }

    customProgram = customProgramHelper.getPrograms().get(customProgramUid);
    if(customProgramChapterUid != null)
      customProgramChapter = customProgram.getChapter(customProgramChapterUid);
    if(customProgramDrillUid != null)
      customProgramDrill =
          customProgramChapter != null
              ? customProgramChapter.getDrill(customProgramDrillUid)
              : customProgram.getDrill(customProgramDrillUid);

    FrameLayout leaderboardArrayLayout =
        (FrameLayout)rootView.findViewById(R.id.leaderboard_array_layout);
    // The FrameLayout holds the ImageView background frames behind the row list; only its
    // ImageView children are removed, and the row list keeps child 0, the header row, so repeated
    // calls rebuild without duplicates.
    LinearLayout leaderboardArrayLayoutContent =
        (LinearLayout)rootView.findViewById(R.id.leaderboard_array_layout_content);

    // In user mode each row is a drill, so the name column header is hidden.
    if(userUid > 0) {
      // Hide name header when we display the scores of a single user
      leaderboardArrayLayoutContent.findViewById(R.id.header_name).setVisibility(View.INVISIBLE);
    }

    // Remove the old bg frames
    for(int c=leaderboardArrayLayout.getChildCount()-1; c>=0; c--)
      if(leaderboardArrayLayout.getChildAt(c) instanceof ImageView)
        leaderboardArrayLayout.removeViewAt(c);

    // Remove the old leaderboard entries
    for(int c=leaderboardArrayLayoutContent.getChildCount()-1; c>0; c--)
      leaderboardArrayLayoutContent.removeViewAt(c);

    // In user mode the row count is the program's drill count, otherwise the number of ranked
    // users; an empty or missing list still draws six rows.
    int numberOfUsers =
        userUid > 0
        ? customProgram.getNumberOfDrills()
        : loadedScores != null ? loadedScores.size() : 0;

    // We need at least 6 rows
    numberOfUsers = Math.max(numberOfUsers,
      6);

    // Add top frame
    ImageView leaderboardFrame = new TopCropImageView(activity);
    // The 3-column art is used when stars are shown, that is in user mode or for a drill
    // leaderboard. Each frame is added at index 0, so frames added later are drawn behind earlier
    // ones and the top frame stays in front.
    leaderboardFrame.setImageResource(
        customProgram.areStarsEnabled() &&
            (userUid > 0 || customProgramDrill != null)
        ? R.drawable.leaderboard_array_custom_program_3cols_top
        : R.drawable.leaderboard_array_custom_program_2cols_top);
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
    );
    leaderboardFrame.setLayoutParams(layoutParams);
    leaderboardArrayLayout.addView(leaderboardFrame, 0);

    // Add bottom frame
    leaderboardFrame = new TopCropImageView(activity);
    leaderboardFrame.setImageResource(
        customProgram.areStarsEnabled() &&
            (userUid > 0 || customProgramDrill != null)
        ? R.drawable.leaderboard_array_custom_program_3cols_bottom
        : R.drawable.leaderboard_array_custom_program_2cols_bottom);
    // The bottom frame's intrinsic height is used as the height of one row in all margin
    // calculations.
    int frameHeight = leaderboardFrame.getDrawable().getIntrinsicHeight();
    layoutParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
    );
    // The bottom frame sits below the top frame and every row: with 6 rows its top margin is 7 row
    // heights.
    layoutParams.setMargins(0, frameHeight * (numberOfUsers + 1), 0, 0);
    leaderboardFrame.setLayoutParams(layoutParams);
    leaderboardArrayLayout.addView(leaderboardFrame, 0);

    // Middle art repeats every 10 rows. Example: 23 rows give count 22, two full middle frames and
    // a remainder of 2; with 6 rows there are no full frames and a remainder of 5.
    int count = numberOfUsers - 1;
    int numberOfMiddleFrames = count / 10;
    int frameHeightModulo = count % 10;

    // Add middle frames
    for(int c=0; c<numberOfMiddleFrames; c++) {
      leaderboardFrame = new TopCropImageView(activity);
      leaderboardFrame.setImageResource(
          customProgram.areStarsEnabled() &&
              (userUid > 0 || customProgramDrill != null)
          ? R.drawable.leaderboard_array_custom_program_3cols
          : R.drawable.leaderboard_array_custom_program_2cols);
      layoutParams = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.WRAP_CONTENT
      );
      // Full middle frames start at row 2, then 12, 22 and so on.
      layoutParams.setMargins(0, frameHeight * (c * 10 + 2), 0, 0);
      leaderboardFrame.setLayoutParams(layoutParams);
      leaderboardArrayLayout.addView(leaderboardFrame, 0);
    }

    // Add middle modulo frame (cropped)
    leaderboardFrame = new TopCropImageView(activity);
    leaderboardFrame.setImageResource(
          customProgram.areStarsEnabled() &&
              (userUid > 0 || customProgramDrill != null)
        ? R.drawable.leaderboard_array_custom_program_3cols
        : R.drawable.leaderboard_array_custom_program_2cols);
    // The remainder frame is cut to exactly the rows left over: for 23 rows it is 2 rows tall at
    // margin 22; with a remainder of 0 it has zero height.
    layoutParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        frameHeight * frameHeightModulo
    );
    layoutParams.setMargins(
        0, frameHeight * (numberOfMiddleFrames * 10 + 2), 0, 0);
    leaderboardFrame.setLayoutParams(layoutParams);
    leaderboardArrayLayout.addView(leaderboardFrame, 0);

    int leaderboardArrayItemLayout;

    // Display leaderboard entries
    if(loadedScores != null) {
      // Each ranked user gets one row added after the header, in the order of the fetched list.
      for(CustomProgramSimpleScore cpSimpleScore : loadedScores) {
        // Stars are shown per user only for a drill leaderboard, which matches the 3-column frame
        // chosen when not in user mode.
        leaderboardArrayItemLayout = customProgram.areStarsEnabled() && customProgramDrill != null ?
            R.layout.item_custom_program_leaderboard_array_3cols :
            R.layout.item_custom_program_leaderboard_array_2cols;
        ViewGroup leaderboardArrayItem =
            (ViewGroup)layoutInflater.inflate(
                leaderboardArrayItemLayout, null);
        TextView userNameTextView =
            (TextView)leaderboardArrayItem.findViewById(R.id.name);
        userNameTextView.setText(cpSimpleScore.userName);
        // Copies the row's user into finals so the click listener opens that user's scores within
        // the same scope.
        final int userUid = cpSimpleScore.userUID;
        final String userName = cpSimpleScore.userName;
        userNameTextView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putString("customProgramUID", customProgramUid);
            if(customProgramChapterUid != null) {
              bundle.putString("customProgramChapterUID", customProgramChapterUid);
            }
            if(customProgramDrillUid != null) {
              bundle.putString("customProgramDrillUID", customProgramDrillUid);
            }
            bundle.putInt("userUID", userUid);
            bundle.putString("userName", userName);
            activity.navigateTo(CustomProgramLeaderboardFragment.class, bundle, null);
          }
        });
        if(customProgram.areStarsEnabled() && customProgramDrill != null) {
          // Star c is filled when the score has at least c stars: 3 stars fill stars 1 to 3 and
          // leave 4 and 5 empty.
          for(int c = 1; c <= 5; c++) {
            ImageView star =
                (ImageView)leaderboardArrayItem.findViewById(
                    getResources().getIdentifier("card_star" + c, "id", packageName));

            if(cpSimpleScore.stars >= c) {
              star.setImageResource(R.drawable.ic_leaderboard_star_1);
            } else {
              star.setImageResource(R.drawable.ic_leaderboard_star_0);
            }
          }
        }
        TextView scoreTextView =
            (TextView)leaderboardArrayItem.findViewById(R.id.score);
        // The score is formatted by locale, so 12345 shows as 12,345 in English and 12.345 in
        // German.
        scoreTextView.setText(
            NumberFormat.getNumberInstance(getResources().getConfiguration().locale)
                .format(cpSimpleScore.score));
        // If this is the scores of the current user, set the font to bold
        if(cpSimpleScore.userUID == leaderboardLoader.user.getUID()) {
          ((TextView) leaderboardArrayItem.findViewById(R.id.name))
              .setTypeface(null, Typeface.BOLD);
          ((TextView) leaderboardArrayItem.findViewById(R.id.score))
              .setTypeface(null, Typeface.BOLD);
        }
        leaderboardArrayLayoutContent.addView(leaderboardArrayItem);
      }
    } else if(loadedUserScores != null) {
      // Groups drills by chapter, or uses a single list for programs without chapters, so rows
      // follow the program's order.
      List<List<CustomProgramDrill>> drillLists =
          new ArrayList<>();
      if(customProgram.isWithChapters())
        for(CustomProgramChapter chapter : customProgram.getChapters())
          drillLists.add(chapter.getDrills());
      else
        drillLists.add(customProgram.getDrills());

      for(List<CustomProgramDrill> drills : drillLists) {
        for(CustomProgramDrill drill : drills) {
          ViewGroup leaderboardArrayItem =
              (ViewGroup)layoutInflater.inflate(
                  customProgram.areStarsEnabled() ?
                      R.layout.item_custom_program_leaderboard_array_3cols :
                      R.layout.item_custom_program_leaderboard_array_2cols, null);
          String drillName;
          // Example names: drill 4 in a program without chapters becomes "4"; drill 3 of chapter 2
          // becomes "2.3", then it is placed in the drill_number string.
          if(!customProgram.isWithChapters()) {
            drillName = "" + customProgram.getDrillNumber(drill.getUID());
          } else {
            CustomProgramChapter chapter =
                customProgram.getDrillChapter(drill.getUID());
            drillName =
                customProgram.getChapterNumber(chapter.getUID()) + "." +
                    chapter.getDrillNumber(drill.getUID());
          }
          TextView userNameTextView =
              (TextView)leaderboardArrayItem.findViewById(R.id.name);
          userNameTextView.setText(
              String.format(getResources().getString(R.string.drill_number), drillName));

          // A drill the user has not played has no entry, which leaves all five stars empty and
          // the score text unset.
          CustomProgramDrillScore cpDrillScore =
              loadedUserScores.get(drill.getUID());

          if (customProgram.areStarsEnabled()) {
            for(int c=1; c<=5; c++) {
              ImageView star =
                  (ImageView)leaderboardArrayItem.findViewById(
                      getResources().getIdentifier("card_star" + c, "id", packageName));

              if(cpDrillScore != null && cpDrillScore.getStars() >= c) {
                star.setImageResource(R.drawable.ic_leaderboard_star_1);
              } else {
                star.setImageResource(R.drawable.ic_leaderboard_star_0);
              }
            }
          }

          if(cpDrillScore != null) {
            TextView scoreTextView =
                (TextView)leaderboardArrayItem.findViewById(R.id.score);
            scoreTextView.setText(
                NumberFormat.getNumberInstance(getResources().getConfiguration().locale)
                    .format(cpDrillScore.getScore()));
          }


          leaderboardArrayLayoutContent.addView(leaderboardArrayItem);
        }
      }
    }
    // Shows the list that was hidden during setup, now that rows and frames are in place.
    rootView.findViewById(R.id.leaderboard_array_layout)
        .setVisibility(View.VISIBLE);

    // Lowered only at the end; an early return from canOpen lowers it there instead.
    leaderboardLoader.updatingProgramVars = false;
  }

  public void loadScores(boolean forceRefresh) {
    // Without a forced refresh and with stats not yet loaded, scores are fetched directly;
    // otherwise the stats are loaded first and the fetch follows on success.
    if(!forceRefresh && !leaderboardLoader.statsLoaded) {
      startScoresFetch();
    } else {
      // wait for data to be loaded
      isLoadingScores = true;
      // On error a retry snackbar appears instead of fetching, and the Runnable passed here clears
      // the loading flag and redraws from the cache.
      leaderboardLoader.loadStats(activity, new ProgressStore.StatsOpenedListener() {
        @Override
        public void onSuccess() {
          if(isAdded())
            startScoresFetch();
        }

        @Override
        public void onError(int errorCode) {
          if(isAdded())
            showErrorWithRetry(R.string.error_api_general_short);
        }
      }, true, new Runnable() {
        @Override
        public void run() {
          isLoadingScores = false;
          populateLeaderboard();
        }
      }, true);
    }
  }

  public void startScoresFetch() {
    // If the program can no longer be opened, only the progress dialog is updated and no fetch
    // starts.
    if(!customProgramHelper.canOpen(activity,
        customProgramUid, customProgramChapterUid, customProgramDrillUid)) {
      activity.updateProgressDialog(false, 0, false);
      return;
    }
    // Open progress dialog
    activity.showCancelableProgressDialog(true, R.string.scores_loading, true,
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            isLoadingScores = false;
            populateLeaderboard();
          }
        });
    // The mode picks the task: ranked scores for the scope, or one user's drill scores for the
    // whole program.
    if(userUid <= 0) {
      ProgressStore.FetchScoresTask fetchScoresTask = leaderboardLoader.new FetchScoresTask(customProgramUid,
          customProgramChapterUid, customProgramDrillUid,
          new ProgressStore.ScoresListener() {
            @Override
            public void onScoresLoaded(List<CustomProgramSimpleScore>
                               cpSimpleScores) {
              // Results may arrive after the fragment is detached, so each callback checks isAdded
              // before changing fields or views.
              if(!isAdded()) return;
              // Store the loaded scores and update the leaderboard
              isLoadingScores = false;
              loadedScores = cpSimpleScores;
              activity.updateProgressDialog(false, 0, false);
              onLoadingFinished();
              populateLeaderboard();
            }

            @Override
            public void onError(int errorCode) {
              if(!isAdded()) return;
              activity.updateProgressDialog(false, 0, false);
              showErrorWithRetry(R.string.error_scores);
              onLoadingFinished();
              populateLeaderboard();
            }
          });
      // The fetch runs on its own thread; the listener receives the result.
      new Thread(fetchScoresTask).start();
    } else {
      // The user task gets only the program UID, so the map covers every drill of the program
      // regardless of chapter or drill scope.
      ProgressStore.FetchUserScoresTask fetchUserScoresTask = leaderboardLoader.new FetchUserScoresTask(userUid, customProgramUid,
          new ProgressStore.UserScoresListener() {
            @Override
            public void onUserScoresLoaded(Map<String, CustomProgramDrillScore>
                              cpDrillScores) {
              if(!isAdded()) return;
              // Store the loaded scores and update the leaderboard
              isLoadingScores = false;
              loadedUserScores = cpDrillScores;
              activity.updateProgressDialog(false, 0, false);
              onLoadingFinished();
              populateLeaderboard();
            }

            @Override
            public void onError(int errorCode) {
              if(!isAdded()) return;
              activity.updateProgressDialog(false, 0, false);
              showErrorWithRetry(R.string.error_scores);
              onLoadingFinished();
              populateLeaderboard();
            }
          });
      new Thread(fetchUserScoresTask).start();
    }
  }

  /**
   * Same fetch as startScoresFetch but without the progress dialog and without touching
   * isLoadingScores, used after users are removed or stats open.
   */
  public void reloadScores() {
    if(!customProgramHelper.canOpen(activity,
      customProgramUid, customProgramChapterUid, customProgramDrillUid)) {
      return;
    }

    if(userUid <= 0) {
      ProgressStore.FetchScoresTask fetchScoresTask = leaderboardLoader.new FetchScoresTask(customProgramUid,
          customProgramChapterUid, customProgramDrillUid,
          new ProgressStore.ScoresListener() {
            @Override
            public void onScoresLoaded(List<CustomProgramSimpleScore>
                              cpSimpleScores) {
              if(!isAdded()) return;
              // Store the loaded scores and update the leaderboard
              loadedScores = cpSimpleScores;
              onLoadingFinished();
              populateLeaderboard();
            }

            @Override
            public void onError(int errorCode) {
              if(!isAdded()) return;
              onLoadingFinished();
              showErrorWithRetry(R.string.error_scores);
              populateLeaderboard();
            }
          });
      new Thread(fetchScoresTask).start();
    } else {
      ProgressStore.FetchUserScoresTask fetchUserScoresTask = leaderboardLoader.new FetchUserScoresTask(userUid, customProgramUid,
          new ProgressStore.UserScoresListener() {
            @Override
            public void onUserScoresLoaded(Map<String, CustomProgramDrillScore>
                              cpDrillScores) {
              if(!isAdded()) return;
              // Store the loaded scores and update the leaderboard
              loadedUserScores = cpDrillScores;
              onLoadingFinished();
              populateLeaderboard();
            }

            @Override
            public void onError(int errorCode) {
              if(!isAdded()) return;
              onLoadingFinished();
              showErrorWithRetry(R.string.error_scores);
              populateLeaderboard();
            }
          });
      new Thread(fetchUserScoresTask).start();
    }
  }

  public static final int defaultValue = 0;
}
