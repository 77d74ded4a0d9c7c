/*
 * Shows the drills of one custom program, or of one chapter when the program uses chapters, as
 * cards, and lets the owner edit, reorder, cut, copy and paste them. onCreateView reads the
 * program and chapter UIDs from the arguments and validates them. It then picks the card layout
 * from the scoring, star and leaderboard flags and decides whether owner cards need compact action
 * bars. onContentReady rebuilds every card through createDrillCard, while the paste methods change
 * the drill lists in place, save through programManager.runInBackground, call markSyncNeeded and
 * then patch the card views through reorderHelper. requestManager.busy is set around these steps,
 * and deleting, resetting scores, opening the editor and entering edit mode first wait for a
 * running sync through syncAndShow and then call themselves again.
 */
package com.zalberio.completetrainerapps.fragments.customtraining;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.CustomProgram;
import com.zalberio.completetrainerapps.api.data.CustomProgramChapter;
import com.zalberio.completetrainerapps.api.data.CustomProgramDrill;
import com.zalberio.completetrainerapps.api.data.CustomProgramDrillScore;
import com.zalberio.completetrainerapps.api.data.CustomProgramScores;
import com.zalberio.completetrainerapps.fragments.FlexibleEditableCardsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import unnamed.DialogHelper;
import unnamed.AppUtils;
import unnamed.ArrayUtils;
import unnamed.ChainSolver;
import unnamed.CustomDrill;
import unnamed.DrillParser;
import unnamed.CustomProgramManager;
import unnamed.DrawableLoader;
import unnamed.DrillClickListener;
import unnamed.ClipboardState;
import unnamed.FragmentLongClickListener;
import unnamed.MessageLogger;
import unnamed.MiscUtils;
import unnamed.MultiTypeHolder;
import unnamed.NavigationManager;
import unnamed.ProgramDialogListener;
import unnamed.Screen;
import unnamed.SoundBankUtil;
import unnamed.StringUtils;
import unnamed.SyncListener;
import unnamed.SyncManager;
import unnamed.TaskRunnable;
import unnamed.TipManager;

/**
 * With a single column all cards go into cardsContainer. When leftCardsContainer exists, cards are
 * split between the left and right containers, and cardsContainer points at whichever one is being
 * filled.
 */
public class CustomProgramDrillsFragment extends FlexibleEditableCardsFragment {
	public CustomProgramManager programManager;
	public SyncManager requestManager;

	/**
	 * Both UIDs come from the fragment arguments; chapterUid stays null for programs without
	 * chapters.
	 */
	public String programUid, chapterUid;
	public CustomProgram program;
	public CustomProgramChapter chapter;
	/**
	 * Only read when chapter is set; it is combined with the free-to-play and license checks to
	 * decide whether cards show a lock.
	 */
	public boolean chapterUnlocked;
	public CustomProgramDrill drill;
	public int selectedDrillIndex;
	/**
	 * The drills shown, taken from the chapter when one is selected and from the program
	 * otherwise; assigned in onContentReady and used by the paste methods and menu checks.
	 */
	public List<CustomProgramDrill> drills;
	/**
	 * useCompactActions is computed once in onCreateView, only for owners, and selects the
	 * alternate action-bar layout in createDrillCard.
	 */
	public boolean isOwner, useCompactActions = false;
	/**
	 * cardLayoutRes is the card layout chosen from the program's flags. columnCount holds the
	 * value returned by getBackgroundColor and is passed to inflateFragment. starTint colours
	 * filled stars.
	 */
	public int cardLayoutRes, columnCount, starTint;

	@Override
	public final void refresh() {
		requestManager.requestSync(9, new SyncListener() {
			@Override
			public void onSuccess() {
				if (isAdded()) {
					stopRefreshing();
				}
			}

			@Override
			public void onFailure() {
				if (isAdded()) {
					stopRefreshing();
					showRetrySnack();
				}
			}
		});
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		requestManager = app.getSyncState();
		programManager = app.getUserData(true);

		// Without arguments there is no program to show. The error is recorded, the user is sent
		// back to custom training, and returning null leaves the fragment without a view.
		if (getArguments() == null) {
			MiscUtils.recordException(new IllegalStateException("CustomProgramDrillsFragment called without args"));
			NavigationManager.getInstance().resetAndGoToCustomTraining(uuid, false);
			return null;
		}

		// busy stays true while the program is read and the view is built, and it is reset on each
		// early return below.
		requestManager.busy = true;

		programUid = getArguments().getString("customProgramUID");
		chapterUid = getArguments().getString("customProgramChapterUID");

		// When validateSelection rejects the program/chapter pair, the method returns without
		// building a view.
		if (!programManager.validateSelection(uuid, programUid, chapterUid, null, 0L)) {
			requestManager.busy = false;
			return null;
		}

		program = programManager.getPrograms().get(programUid);
		if (chapterUid != null) {
			chapter = program.getChapter(chapterUid);
		}
		// Ownership selects the editable card layouts below and decides whether the action bar and
		// long-press handling exist.
		isOwner = program.getCreator() == requestManager.user.getUID();

		// A chaptered program opened without a chapter is redirected to its chapter list, which
		// receives only the program UID.
		if (program.isWithChapters() && chapterUid == null) {
			requestManager.busy = false;
			Bundle arguments = new Bundle();
			arguments.putString("customProgramUID", programUid);
			NavigationManager.getInstance().goToScreenWithEntries(Screen.CUSTOM_PROGRAM_CHAPTERS, uuid, arguments, 1, null);
			return null;
		}

		// Ten layouts in all. The three flags pick one of four scored variants or the unscored
		// one, and each of these has an editable twin for the owner. Example: scoring on, stars
		// off, leaderboards on and owner gives card_drill_score_leaderboard_editable.
		if (program.isScoringEnabled()) {
			if (program.areStarsEnabled()) {
				if (program.areLeaderboardsEnabled()) {
					cardLayoutRes = isOwner ? R.layout.card_drill_score_stars_leaderboard_editable : R.layout.card_drill_score_stars_leaderboard;
				} else {
					cardLayoutRes = isOwner ? R.layout.card_drill_score_stars_editable : R.layout.card_drill_score_stars;
				}
			} else {
				if (program.areLeaderboardsEnabled()) {
					cardLayoutRes = isOwner ? R.layout.card_drill_score_leaderboard_editable : R.layout.card_drill_score_leaderboard;
				} else {
					cardLayoutRes = isOwner ? R.layout.card_drill_score_editable : R.layout.card_drill_score;
				}
			}
		} else {
			cardLayoutRes = isOwner ? R.layout.card_drill_no_score_editable : R.layout.card_drill_no_score;
		}
		columnCount = CustomProgramManager.getBackgroundColor(activity, program);
		starTint = CustomProgramManager.getSecondaryColor(activity, program);
		fragmentView = inflateFragment(R.layout.fragment_base_flexiblespace, R.layout.fragment_flexible_cards, container, columnCount);

		initScrollView();

		if (isOwner) {
			// Decides whether the action bar of a card needs the compact layout
			int drillPaddingSum = (activity.setupHelper.isTablet() ? 3 : 2) * getResources().getDimensionPixelSize(R.dimen.listOfCards_padding);
			// Each term is scaled by a tablet factor. Outer padding counts 3 times instead of 2,
			// and the other sums are doubled.
			int cardActionBarPaddingSum = (activity.setupHelper.isTablet() ? 2 : 1) * (getResources().getDimensionPixelSize(R.dimen.card_actionBar_paddingLeft) + getResources().getDimensionPixelSize(R.dimen.card_actionBar_paddingRight));
			int cardActionIconPaddingSum = (activity.setupHelper.isTablet() ? 10 : 5) * (activity.setupHelper.toPx(activity.setupHelper.getSmallestWidthDp() < 600 ? 16.0F : 18.0F) + (2 * getResources().getDimensionPixelSize(R.dimen.card_actionIcon_paddingLR)));
			int cardActionPaddingSum = (activity.setupHelper.isTablet() ? 8 : 4) * getResources().getDimensionPixelSize(R.dimen.card_action_padding);
			int cardActionTextSum = (activity.setupHelper.isTablet() ? 2 : 1) * AppUtils.measureTextWidth(getResources().getDimensionPixelSize(R.dimen.card_action_textSize), activity, getResources().getString(R.string.card_action_edit).toUpperCase()) +
					(activity.setupHelper.isTablet() ? 2 : 1) * AppUtils.measureTextWidth(getResources().getDimensionPixelSize(R.dimen.card_action_textSize), activity, getResources().getString(R.string.dialog_delete).toUpperCase());

			// The sum covers outer padding, action-bar padding, five icons (each 16 or 18 dp wide,
			// depending on the smallest width, plus padding on both sides), four action paddings,
			// and the widths of the upper-cased Edit and Delete labels. Example: if the sum is 700
			// px and getAvailableWidth returns 680 px, compact actions are used.
			int neededWidth = drillPaddingSum + cardActionBarPaddingSum + cardActionIconPaddingSum + cardActionPaddingSum + cardActionTextSum;
			useCompactActions = neededWidth > activity.setupHelper.getAvailableWidth();
		}

		updateScoreSubtitle();

		requestManager.busy = false;

		// Edit mode is restored when it was already on. It is also entered when
		// programManager.dirty is set and the user owns the program; toggleEditMode keeps dirty
		// equal to the edit state.
		setEditMode(isInEditMode() || (programManager.dirty && isOwner), false, false);

		showContent(0);

		return fragmentView;
	}

	@Override
	public final void onPreShow() {
		// A background sync is only requested outside edit mode.
		if (!isInEditMode()) {
			requestManager.syncIfStale(9, activity, 0);
		}
	}

	@Override
	public final void onContentReady() {
		super.onContentReady();

		// Cards are rebuilt from scratch on each call. Two-column layouts clear both columns and
		// restart filling from the left; single-column layouts clear the one container.
		if (leftCardsContainer != null) {
			leftCardsContainer.removeAllViews();
			rightCardsContainer.removeAllViews();
			cardsContainer = leftCardsContainer;
		} else {
			cardsContainer.removeAllViews();
		}

		requestManager.busy = true;

		// The validation, lookup, ownership check and chapter redirect from onCreateView are
		// repeated here rather than reusing the earlier fields.
		if (!programManager.validateSelection(uuid, programUid, chapterUid, null, 0L)) {
			requestManager.busy = false;
			return;
		}

		program = programManager.getPrograms().get(programUid);
		if (chapterUid != null) {
			chapter = program.getChapter(chapterUid);
		}
		isOwner = program.getCreator() == requestManager.user.getUID();

		if (program.isWithChapters() && chapterUid == null) {
			requestManager.busy = false;
			Bundle arguments = new Bundle();
			arguments.putString("customProgramUID", programUid);
			NavigationManager.getInstance().goToScreenWithEntries(Screen.CUSTOM_PROGRAM_CHAPTERS, uuid, arguments, 1, null);
			return;
		}

		// chapterUnlocked is only refreshed here, so createDrillCard and toggleEditMode use the
		// value from the last rebuild.
		if (chapter != null) {
			drills = chapter.getDrills();
			chapterUnlocked = programManager.isChapterUnlocked(program, chapter);
		} else {
			drills = program.getDrills();
		}

		if (drills != null) {
			for (int i = 0; i < drills.size(); i++) {
				// Switches to the right column at index (n+1)/2, so with an odd count the left
				// column gets the extra card. Example: 5 drills switch at i=3, so the left holds
				// drills 1–3 and the right holds 4–5.
				if (rightCardsContainer != null && i == (drills.size() + 1) / 2) {
					cardsContainer = rightCardsContainer;
				}

				// Card numbers are 1-based while i is 0-based.
				View card = createDrillCard(i + 1, drills.get(i));

				cardsContainer.addView(card);

				// Called after addView, so the actions are updated for the card just placed at
				// index i.
				refreshCardActions(i);

				// The menu is rebuilt so that items depending on the drill list, such as copy and
				// cut all, match the cards.
				activity.invalidateOptionsMenu();
			}
		}

		requestManager.busy = false;

		// Tips are only considered after the cards exist and busy is cleared.
		showOverlayHelpers();
	}

	@Override
	public final void onFloatingActionButtonReady() {
		if (isInEditMode()) {
			// A list holds at most 20 drills. At the cap, the button shows a message (worded
			// differently for chapters and plain programs) instead of opening type selection.
			if (drills.size() >= 20) {
				MessageLogger.showMessage(
					String.format(getResources().getString(
							chapter != null ? R.string.error_snack_max_drills_chapters : R.string.error_snack_max_drills_no_chapters
						),
						20
					)
				);
				return;
			}

			// Both UIDs are passed; chapterUid is null for programs without chapters.
			Bundle arguments = new Bundle();
			arguments.putString("customProgramUID", programUid);
			arguments.putString("customProgramChapterUID", chapterUid);
			NavigationManager.getInstance().goToScreen2(Screen.TYPE_SELECT, uuid, arguments);
		}
	}

	@Override
	public final void scrollTo2(int entryPoint) {
		// Only entry points 0, 7 and 1 trigger a reload; any other value is ignored.
		if ((entryPoint == 0) || (entryPoint == 7) || (entryPoint == 1)) {
			if (!isAdded()) {
				return;
			}

			// rendered guards the card rebuild. The header image, title and score subtitle are
			// refreshed either way.
			if (rendered) {
				onContentReady();
			}

			loadImage();
			setTitleText(getTitle());
			updateScoreSubtitle();
		}
	}

	@Override
	public final void onClick(View v) {
		if (!isAdded()) {
			return;
		}

		// The right-hand header text becomes clickable only when updateScoreSubtitle passes this
		// fragment as its listener, which needs leaderboards enabled.
		switch (v.getId()) {
			case R.id.flexible_space_right_text:
				openLeaderboard();
				break;
		}
	}

	@Override
	public final boolean isMenuItemEnabled(int menuItemId) {
		// Refresh is always enabled here; every other item defers to the activity.
		switch (menuItemId) {
			case R.id.menu_refresh:
				return true;
			default:
				return activity.isMenuItemEnabled(menuItemId);
		}
	}

	@Override
	public final boolean isMenuItemVisible(int menuItemId) {
		// Refresh is hidden while editing. Owner items compare the creator with the current user.
		// Copy and cut all need edit mode and a non-empty list. The paste items need edit mode and
		// a clipboard selection of the matching kind.
		if (menuItemId == R.id.menu_refresh) {
			return !isInEditMode();
		} else if (menuItemId == R.id.menu_invite) {
			return isOwner;
		} else if (menuItemId == R.id.menu_leaderboard) {
			return program != null && program.areLeaderboardsEnabled();
		} else if (menuItemId == R.id.menu_reset_scores) {
			return program != null && program.isScoringEnabled();
		} else if (menuItemId == R.id.menu_remove_user) {
			return requestManager.user != null && program.getCreator() == requestManager.user.getUID();
		} else if (menuItemId == R.id.menu_copy_all_drills) {
			return isInEditMode() && drills != null && !drills.isEmpty();
		} else if (menuItemId == R.id.menu_cut_all_drills) {
			return isInEditMode() && drills != null && !drills.isEmpty();
		} else if (menuItemId == R.id.menu_paste_drill) {
			if (programManager == null || !isInEditMode()) {
				return false;
			}
			// Single-drill paste accepts a drill from a program or a user custom drill.
			ClipboardState drillSelection = programManager.selection;
			return drillSelection != null && (drillSelection.isProgramDrill() || drillSelection.isCustomDrill());
		} else if (menuItemId == R.id.menu_paste_all_drills) {
			if (programManager == null || !isInEditMode()) {
				return false;
			}
			ClipboardState drillSelection = programManager.selection;
			// Whole-list paste accepts all drills of a program list or all user custom drills.
			return drillSelection != null && (drillSelection.isAllProgramDrills() || drillSelection.isAllCustomDrills());
		} else if (menuItemId == R.id.menu_add_shortcut) {
			return programManager != null && ArrayUtils.isShortcutSupported(activity);
		} else if (menuItemId == R.id.menu_edit_program) {
			return requestManager.user != null && program.getCreator() == requestManager.user.getUID();
		} else if (menuItemId == R.id.menu_delete_program) {
			return requestManager.user != null && program.getCreator() == requestManager.user.getUID();
		} else if (menuItemId == R.id.menu_leave_program) {
			return requestManager.user != null && program.getCreator() != requestManager.user.getUID();
		} else {
			return super.isMenuItemVisible(menuItemId);
		}
	}

	@Override
	public final boolean handleMenuItem(MenuItem menuItem) {
		int menuItemId = menuItem.getItemId();
		// Share and invite both open the share screen, but only for the owner. For anyone else the
		// item falls through to the superclass handler at the end.
		if (menuItemId == R.id.menu_share || menuItemId == R.id.menu_invite) {
			if (isOwner) {
				// Share/Invite
				Bundle arguments = new Bundle();
				arguments.putString("customProgramUID", programUid);
				NavigationManager.getInstance().goToScreen2(Screen.SHARE_CUSTOM_PROGRAM, uuid, arguments);
				return true;
			}
		} else if (menuItemId == R.id.menu_refresh) {
			// Manual refresh runs a full sync; only a failure needs handling, which offers the
			// retry snackbar.
			requestManager.sync(9, activity, new SyncListener() {
				@Override
				public void onSuccess() {}

				@Override
				public void onFailure() {
					if (isAdded()) {
						showRetrySnack();
					}
				}
			}, false, null, true);
			return true;
		} else if (menuItemId == R.id.menu_leaderboard) {
			openLeaderboard();
			return true;
		} else if (menuItemId == R.id.menu_reset_scores) {
			resetScores();
			return true;
		} else if (menuItemId == R.id.menu_remove_user) {
			programManager.fetchProgram(programUid, activity, null);
			return true;
		} else if (menuItemId == R.id.menu_copy_all_drills) {
			// Copy and cut differ only in the first constructor argument, which sets cut. The
			// selection names this program and chapter with no single drill, and the menu is
			// rebuilt so the paste items appear.
			programManager.selection = new ClipboardState(false, programUid, chapterUid, null, false, true);
			activity.invalidateOptionsMenu();
			reorderHelper.clearCards(null);
			return true;
		} else if (menuItemId == R.id.menu_cut_all_drills) {
			programManager.selection = new ClipboardState(true, programUid, chapterUid, null, false, true);
			activity.invalidateOptionsMenu();
			reorderHelper.clearCards(null);
			return true;
		} else if (menuItemId == R.id.menu_paste_drill) {
			pasteDrill(null);
			return true;
		} else if (menuItemId == R.id.menu_paste_all_drills) {
			pasteAllDrills(null);
			return true;
		} else if (menuItemId == R.id.menu_add_shortcut) {
			CustomProgramManager.addLauncherShortcut(program, requestManager, activity);
			return true;
		} else if (menuItemId == R.id.menu_edit_program) {
			openEditor();
			return true;
		} else if (menuItemId == R.id.menu_delete_program) {
			// Deleting and leaving both go through a confirmation dialog. ProgramDialogListener
			// receives this fragment with code 1 for delete and 0 for leave.
			DialogHelper.showConfirmDialog(
				activity,
				R.string.custom_program_delete_warning_title,
				R.string.custom_program_delete_warning_text,
				R.string.dialog_delete,
				R.string.dialog_cancel,
				new ProgramDialogListener(this, 1),
				null
			);
			return true;
		} else if (menuItemId == R.id.menu_leave_program) {
			DialogHelper.showConfirmDialog(
				activity,
				R.string.custom_program_leave_warning_title,
				R.string.custom_program_leave_warning_text,
				R.string.dialog_leave,
				R.string.dialog_cancel,
				new ProgramDialogListener(this, 0),
				null
			);
			return true;
		}

		return super.handleMenuItem(menuItem);
	}

	@Override
	public final boolean isRefreshEnabled() {
		// Pull-to-refresh is off while editing, matching the hidden refresh menu item.
		return super.isRefreshEnabled() && !isInEditMode();
	}

	@Override
	public final String getTitle() {
		// Chapter screens are titled by chapter number, and program screens by the display name
		// for the current user.
		if (chapter != null) {
			return String.format(getResources().getString(R.string.chapter_number), String.valueOf(program.getChapterNumber(chapterUid)));
		} else {
			return program.getDisplayName(requestManager.user.getUID());
		}
	}

	@Override
	public final String getExtraTitle() {
		// Builds the share text from the display name (requested with -1 as user id), the share
		// UID, and either the chapter number with its chapter score or the total program score.
		if (program.isWithChapters()) {
			return String.format(getResources().getString(R.string.share_custom_program_score_chapter),
				program.getDisplayName(-1),
				program.getShareUID(),
				program.getChapterNumber(chapterUid),
				String.valueOf(programManager.getChapterScore(chapter, programUid))
			);
		} else {
			return String.format(getResources().getString(R.string.share_custom_program_score),
				program.getDisplayName(-1),
				program.getShareUID(),
				String.valueOf(programManager.getProgramScore(program))
			);
		}
	}

	@Override
	public final String getPageKey() {
		// Looks the program up from the arguments through App.instance instead of the program
		// field, so the key does not depend on onCreateView having run. Custom images key by their
		// image and others by imageKey; a missing argument or program gives the fixed key below.
		if (getArguments() != null) {
			CustomProgram program = App.instance.getUserData(true).getPrograms().get(getArguments().getString("customProgramUID"));
			if (program != null) {
				if (program.isCustomImage()) {
					return "custom:" + program.getImage();
				} else {
					return CustomProgramManager.imageKey(program);
				}
			}
		}
		return "customdrills";
	}

	@Override
	public final boolean isEditable() {
		return isOwner;
	}

	public final void deleteProgram() {
		// While a sync runs, deletion waits for it through syncAndShow and then calls itself
		// again. After a failure it shows the retry snackbar and also calls itself again.
		if (requestManager.syncing) {
			requestManager.syncAndShow(activity, new SyncListener() {
				@Override
				public void onSuccess() {
					if (isAdded()) {
						deleteProgram();
					}
				}

				@Override
				public void onFailure() {
					if (isAdded()) {
						showRetrySnack();
						deleteProgram();
					}
				}
			});
		} else {
			// The program is only marked for deletion, saved in the background and flagged for
			// sync before the user is sent back to the custom training list.
			requestManager.busy = true;
			program.markForDeletion();
			programManager.runInBackground(programUid, false, false);
			requestManager.markSyncNeeded();
			requestManager.busy = false;
			NavigationManager.getInstance().resetAndGoToCustomTraining(uuid, false);
		}
	}

	/**
	 * Uses the same wait-and-retry pattern as deleteProgram. The reset itself is left to
	 * ReorderListener (code 1) once the user confirms the dialog.
	 */
	public final void resetScores() {
		if (requestManager.syncing) {
			requestManager.syncAndShow(activity, new SyncListener() {
				@Override
				public void onSuccess() {
					if (isAdded()) {
						resetScores();
					}
				}

				@Override
				public void onFailure() {
					if (isAdded()) {
						showRetrySnack();
						resetScores();
					}
				}
			});
		} else {
			DialogHelper.showConfirmDialog(
				activity,
				R.string.custom_program_reset_warning_title,
				R.string.custom_program_reset_warning_text,
				R.string.dialog_reset,
				R.string.dialog_cancel,
				new ReorderListener(this, 1),
				null
			);
		}
	}

	public final void openLeaderboard() {
		Bundle arguments = new Bundle();
		arguments.putString("customProgramUID", programUid);
		// The chapter UID is added only on chapter screens; otherwise the leaderboard receives
		// just the program UID.
		if (chapter != null) {
			arguments.putString("customProgramChapterUID", chapterUid);
		}
		NavigationManager.getInstance().goToScreen2(Screen.CUSTOM_PROGRAM_LEADERBOARD, uuid, arguments);
	}

	public final void openEditor() {
		// Uses the same wait-and-retry pattern as deleteProgram before opening the program editor
		// screen.
		if (requestManager.syncing) {
			requestManager.syncAndShow(activity, new SyncListener() {
				@Override
				public void onSuccess() {
					if (isAdded()) {
						openEditor();
					}
				}

				@Override
				public void onFailure() {
					if (isAdded()) {
						showRetrySnack();
						openEditor();
					}
				}
			});
		} else {
			Bundle arguments = new Bundle();
			arguments.putString("customProgramUID", programUid);
			NavigationManager.getInstance().goToScreen2(Screen.CUSTOM_PROGRAM, uuid, arguments);
		}
	}

	/**
	 * Builds one card for the drill at the given 1-based position. The card is inflated with
	 * cardsContainer as the parent for layout parameters but not attached, so callers add or
	 * insert it themselves. In order, it sets the number, title and description, type icon,
	 * listeners, owner action bar, score and stars, and finally the lock overlay.
	 */
	public final View createDrillCard(int drillNumber, CustomProgramDrill drill) {
		String drillUid = drill.getUID();
		CustomDrill customDrill = drill.getCustomDrill();
		View drillCard = layoutInflater.inflate(cardLayoutRes, cardsContainer, false);

		setDrillNumber(drillCard, drillNumber);

		// Drill title
		String title = CustomProgramManager.getDrillTitle(programUid, drill.getUID());
		// Titles come from a per-program cache. On a miss, cacheDrillText fills it for the app
		// language and the lookup is repeated.
		if (title == null) {
			CustomProgramManager.cacheDrillText(programUid, drill, app.appInfo.language, activity);
			title = CustomProgramManager.getDrillTitle(programUid, drill.getUID());
		}
		((TextView)drillCard.findViewById(R.id.card_title)).setText(title);

		// Drill description
		String desc = CustomProgramManager.getDrillDesc(programUid, drill.getUID());
		// Same cache-and-retry lookup as the title; a single cacheDrillText call fills whichever
		// of the two was missing.
		if (desc == null) {
			CustomProgramManager.cacheDrillText(programUid, drill, app.appInfo.language, activity);
			desc = CustomProgramManager.getDrillDesc(programUid, drill.getUID());
		}
		// The drill's description property, which defaults to 0, decides formatMarkup's second
		// argument: it is true only when the property is 0.
		int descriptionFlags = unnamed.StringFormatter.getIntProperty(0, customDrill, "description");
		((TextView)drillCard.findViewById(R.id.card_text)).setText(
			MultiTypeHolder.getInstance().formatMarkup(desc, descriptionFlags == 0)
		);

		// Image
		ImageView image = (ImageView)drillCard.findViewById(R.id.card_image);
		// Recognition drills get one icon, and every other type gets the spelling icon.
		image.setImageResource(
			ChainSolver.isRecognition(customDrill.type) ? R.drawable.drill_recognition : R.drawable.drill_spelling
		);
		// Tinting is skipped when the theme attribute resolves to 0.
		int tint = AppUtils.resolveThemeData(R.attr.App_CardDrillImageTint, activity);
		if (tint != 0) {
			AppUtils.tintImage(image, tint);
		}

		// On click listener
		DrillClickListener onClickListener = new DrillClickListener(this, drillUid, 4);
		// Long press is registered only for owners.
		FragmentLongClickListener longClickListener = isOwner ? new FragmentLongClickListener(this, 1) : null;
		drillCard.setOnClickListener(onClickListener);
		if (isOwner) {
			drillCard.setOnLongClickListener(longClickListener);
		}
		// The score area gets its own listener (code 5) only when both scoring and leaderboards
		// are on.
		if (program.isScoringEnabled() && program.areLeaderboardsEnabled()) {
			((LinearLayout)drillCard.findViewById(R.id.card_score_layout)).setOnClickListener(new DrillClickListener(this, drillUid, 5));
		}

		// Drill actions
		if (isOwner) {
			// The action bar is inflated from a stub only for owners, so other cards never create
			// these views. The stub's layout resource has to be set before inflate() is called.
			ViewStub stub = (ViewStub)drillCard.findViewById(R.id.card_action_bar_stub);
			stub.setLayoutResource(useCompactActions ? R.layout.editable_card_action_bar_alt : R.layout.editable_card_action_bar);
			View inflate = stub.inflate();
			inflate.findViewById(R.id.card_edit).setOnClickListener(new DrillClickListener(this, drillUid, 6));
			inflate.findViewById(R.id.card_delete).setOnClickListener(new DeleteItemClickListener(this, drillUid, 2));
			inflate.findViewById(R.id.card_cut).setOnClickListener(new DrillClickListener(this, drillUid, 7));
			inflate.findViewById(R.id.card_copy).setOnClickListener(new DrillClickListener(this, drillUid, 0));
			inflate.findViewById(R.id.card_paste).setOnClickListener(new DrillClickListener(this, drillUid, 1));
			inflate.findViewById(R.id.card_move_up).setOnClickListener(new DrillClickListener(this, drillUid, 2));
			inflate.findViewById(R.id.card_move_down).setOnClickListener(new DrillClickListener(this, drillUid, 3));
		}

		// Score
		if (program.isScoringEnabled()) {
			TextView scoreText = (TextView)drillCard.findViewById(R.id.card_score);
			int score = programManager.getDrillScore(programUid, drill.getUID());
			// A score of 0 or below shows the placeholder instead of a number.
			if (score > 0) {
				scoreText.setText("" + score);
			} else {
				scoreText.setText(R.string.no_score_placeholder);
			}

			// Stars
			if (program.areStarsEnabled()) {
				// Stars default to 0 when the program has no score entry or the drill has none.
				// The views card_star1 to card_star5 are looked up by name, and star i is filled
				// when stars >= i. Example: stars=3 fills stars 1–3 with starTint and leaves 4–5
				// empty, tinted from the theme or with the colour filter cleared when the theme
				// gives 0.
				int stars = 0;
				CustomProgramScores programScores = (CustomProgramScores) programManager.getScoresMap().get(programUid);
				CustomProgramDrillScore drillScore;
				if (programScores != null && (drillScore = programScores.getScore(drill.getUID())) != null) {
					stars = drillScore.getStars();
				}
				for (int i = 1; i <= 5; i++) {
					int resourceId = MultiTypeHolder.getResourceIdByName("card_star" + i, "id");
					ImageView star = (ImageView)drillCard.findViewById(resourceId);
					if (stars >= i) {
						star.setImageResource(R.drawable.ic_star_1);
						AppUtils.tintImage(star, starTint);
					} else {
						star.setImageResource(R.drawable.ic_star_0);

						tint = AppUtils.resolveThemeData(R.attr.App_CardDrillStarTint, activity);
						if (tint != 0) {
							AppUtils.tintImage(star, tint);
						} else {
							star.setColorFilter(null);
						}
					}
				}
			}
		}

		// Lock
		boolean drillLocked = (!(chapter == null || chapterUnlocked) || !(program.isFreeToPlay() || app.activityTracker.licenseStateKnown));

		FrameLayout selector = (FrameLayout)drillCard.findViewById(R.id.card_selector); // Selector
		ImageView lock = (ImageView)drillCard.findViewById(R.id.card_lock); // Lock icon

		int lockTint = AppUtils.resolveThemeData(R.attr.App_CardLockTint, activity);
		if (lockTint != 0) {
			AppUtils.tintImage(lock, lockTint);
		}

		// A drill is locked when its chapter is set and not unlocked, or when the program is not
		// free to play and the license state is not known. Locked cards show the hatched selector
		// and the lock outside edit mode. In edit mode the lock is INVISIBLE and keeps its space,
		// while unlocked cards use GONE.
		if (drillLocked) {
			if (isInEditMode()) {
				selector.setForeground(null);
				lock.setVisibility(View.INVISIBLE);
			} else {
				selector.setForeground(DrawableLoader.load(getResources(), AppUtils.resolveThemeResourceId(R.attr.App_HatchingLockedSelector, activity), null));
				lock.setVisibility(View.VISIBLE);
			}
		} else {
			selector.setForeground(null);
			lock.setVisibility(View.GONE);
		}

		return drillCard;
	}

	@Override
	public final void refreshCardActions(int index) {
		// Only owners have action bars to update. The third argument is true when the clipboard
		// holds any drill or drill list. The fourth is true only in edit mode, with a cut
		// selection that either names this drill or covers all drills of this same program and
		// chapter.
		if (isOwner) {
			ClipboardState drillSelection = programManager.selection;
			reorderHelper.updateCardActions(
				index,
				isInEditMode(),
				drillSelection != null && (drillSelection.isProgramDrill() || drillSelection.isCustomDrill() || drillSelection.isAllProgramDrills() || drillSelection.isAllCustomDrills()),
				isInEditMode() &&
					drillSelection != null && drillSelection.cut && (drillSelection.matchesDrill(programUid, drills.get(index).getUID()) ||
					(drillSelection.isAllProgramDrills() && drillSelection.programUID.equals(programUid) && Objects.equals(drillSelection.chapterUID, chapterUid)))
			);
		}
	}

	/**
	 * The formatted number is followed by a non-breaking space.
	 */
	public final void setDrillNumber(View cardView, int drillNumber) {
		((TextView)cardView.findViewById(R.id.card_drill_number)).setText(
			String.format(getResources().getString(R.string.drill_number), String.valueOf(drillNumber)) + "\u00A0"
		);
	}

	/**
	 * Pastes the clipboard drill relative to referenceUID, or at the end when it is null;
	 * whole-list selections are forwarded to pasteAllDrills. A cut from this same list becomes a
	 * move. A user custom drill becomes a new program drill. A drill from another list is copied,
	 * or moved as the same object when it is cut within this program.
	 */
	public final void pasteDrill(String referenceUID) {
		ClipboardState selection = programManager.selection;

		if (selection != null) {
			if (selection.isAllProgramDrills() || selection.isAllCustomDrills()) {
				pasteAllDrills(referenceUID);
				return;
			}

			boolean cut = selection.cut;
			String sourceChapterUID = selection.chapterUID;
			String sourceProgramUid = selection.programUID;
			String drillUid = selection.drillUID;

			if (selection.isProgramDrill() || selection.isCustomDrill()) {
				requestManager.busy = true;

				boolean moveInProgram = false;
				int oldIndex = -1, newIndex;
				if (cut) {
					// A cut from this exact program and chapter is handled as a reorder. oldIndex
					// turns the 1-based drill number into a list index.
					if (selection.isProgramDrill() && sourceProgramUid.equals(programUid) && Objects.equals(sourceChapterUID, chapterUid)) {
						oldIndex = (chapter != null ? chapter.getDrillNumber(drillUid) : program.getDrillNumber(drillUid)) - 1;
						moveInProgram = true;
					}
				}

				CustomProgramDrill drill = null;
				if (!moveInProgram) {
					// The 20-drill cap is checked only for insertions, because moves keep the
					// count unchanged.
					if (drills.size() >= 20) {
						MessageLogger.showMessage(
								String.format(getResources().getString(
										chapter != null ? R.string.error_snack_max_drills_chapters : R.string.error_snack_max_drills_no_chapters
									),
									20
								)
						);
						requestManager.busy = false;
						return;
					}

					// Insert
					newIndex = referenceUID == null ? drills.size() : (
						chapter != null ? chapter.getDrillNumber(referenceUID) : program.getDrillNumber(referenceUID)
					);

					// getDrillNumber is 1-based, as the subtraction for oldIndex shows, but
					// newIndex uses it without subtracting 1. The pasted drill therefore lands
					// right after the reference: referencing drill 2 gives newIndex 2, the third
					// position. A custom drill is serialized into a new program drill with a fresh
					// UID and version stamps and normalized for this program; when cut, it is
					// removed from the user's own list.
					if (selection.isCustomDrill()) {
						drill = new CustomProgramDrill();
						drill.setUID(CustomProgramManager.generateDrillId(program));
						drill.setCustomDrillString(DrillParser.loadCustomDrill(selection.customDrillUID).serialize());
						drill.setVersion();
						drill.setScoringVersion();
						CustomProgramManager.normalizeDrillSettings(program, drill);
						if (program.isWithChapters()) {
							chapter.getDrills().add(newIndex, drill);
						} else {
							program.getDrills().add(newIndex, drill);
						}
						program.setVersion();
						if (cut) {
							DrillParser.removeCustomDrill(selection.customDrillUID);
							DrillParser.updateLastSaveTime();
						}
					} else {
						// Finds the source drill in the source program or chapter. A missing
						// program, chapter or drill leaves drill null, and the check below then
						// ends the paste without changes.
						CustomProgram sourceProgram = programManager.getPrograms().get(sourceProgramUid);
						CustomProgramChapter sourceChapter = null;
						if (sourceProgram != null) {
							if (sourceProgram.isWithChapters()) {
								sourceChapter = sourceProgram.getChapter(sourceChapterUID);
								if (sourceChapter != null) {
									drill = sourceChapter.getDrill(drillUid);
								}
							} else {
								drill = sourceProgram.getDrill(drillUid);
							}
						}
						if (drill != null) {
							// A cut between lists of the same program moves the same object, so
							// the drill keeps its UID. Every other case pastes a copy with a new
							// UID.
							if (cut && sourceProgram.getUID().equals(program.getUID())) {
								if (program.isWithChapters()) {
									sourceChapter.getDrills().remove(drill);
									chapter.getDrills().add(newIndex, drill);
								} else {
									program.getDrills().remove(drill);
									program.getDrills().add(newIndex, drill);
								}
								program.setVersion();
							} else {
								CustomProgramDrill copiedDrill = new CustomProgramDrill();
								copiedDrill.setUID(CustomProgramManager.generateDrillId(program));
								copiedDrill.setCustomDrillString(drill.getCustomDrill().serialize());
								copiedDrill.setVersion();
								copiedDrill.setScoringVersion();
								// normalizeDrillSettings is applied only when the drill comes from a
								// different program.
								if (!program.getUID().equals(sourceProgramUid)) {
									CustomProgramManager.normalizeDrillSettings(program, copiedDrill);
								}
								if (program.isWithChapters()) {
									chapter.getDrills().add(newIndex, copiedDrill);
								} else {
									program.getDrills().add(newIndex, copiedDrill);
								}
								program.setVersion();
								// When cut, the original is removed from the source program. That
								// program is versioned and has its outdated scores pruned, and its
								// result is passed to runInBackground when it is saved separately.
								if (cut) {
									if (sourceProgram.isWithChapters()) {
										sourceChapter.getDrills().remove(drill);
									} else {
										sourceProgram.getDrills().remove(drill);
									}
									sourceProgram.setVersion();
									boolean onServer = programManager.pruneOutdatedScores(sourceProgram.getUID());
									programManager.runInBackground(sourceProgram.getUID(), false, onServer);
								}
								drill = copiedDrill;
							}
						}
					}
				} else {
					drill = drills.remove(oldIndex);
					newIndex = referenceUID == null ? drills.size() : (
						chapter != null ? chapter.getDrillNumber(referenceUID) : program.getDrillNumber(referenceUID)
					);
					drills.add(newIndex, drill);
					program.setVersion();
				}

				// drill is null here only when the source drill could not be found.
				if (drill == null) {
					requestManager.busy = false;
					return;
				}

				// The target program is saved and a sync is flagged before the views are updated.
				programManager.runInBackground(programUid, false, false);
				requestManager.markSyncNeeded();

				// A move only reorders existing views and renumbers from the lower of the two
				// indices onward. Example: moving index 4 to 1 relabels the cards from index 1 to
				// the end as 2, 3, and so on. An insert builds one new card and renumbers from its
				// position.
				if (moveInProgram) {
					reorderHelper.moveCard(oldIndex, newIndex);
					for (int i = Math.min(oldIndex, newIndex); i < drills.size(); i++) {
						View cardView = reorderHelper.getCardView(i);
						setDrillNumber(cardView, i + 1);
					}
				} else {
					View card = createDrillCard(newIndex + 1, drill);
					reorderHelper.insertCard(card, newIndex);
					refreshCardActions(newIndex);

					for (int i = newIndex; i < drills.size(); i++) {
						View cardView = reorderHelper.getCardView(i);
						setDrillNumber(cardView, i + 1);
					}
				}

				// A cut selection is cleared after the paste. A copy stays on the clipboard for
				// further pastes.
				if (cut) {
					programManager.selection = null;
				}

				activity.invalidateOptionsMenu();
				reorderHelper.notifyAllCards();

				requestManager.busy = false;
			}
		}
	}

	/**
	 * Inserts every drill of the selected list relative to referenceUID, or at the end. The
	 * selected list is a program or chapter, or all of the user's custom drills. Whatever the
	 * branch, the selection is cleared at the end.
	 */
	public final void pasteAllDrills(String referenceUID) {
		ClipboardState selection = programManager.selection;

		if (selection != null) {
			boolean cut = selection.cut;
			String sourceChapterUID = selection.chapterUID;
			String sourceProgramUid = selection.programUID;

			if (selection.isAllProgramDrills() || selection.isAllCustomDrills()) {
				requestManager.busy = true;

				// This condition is false only for a cut of all drills of this same program and
				// chapter; that case skips the insert.
				if ((!cut || !selection.isAllProgramDrills() || !sourceProgramUid.equals(programUid) || !Objects.equals(sourceChapterUID, chapterUid))) {
					// Insert

					int availableDrills = 0;
					// Counts the drills that would be added, so the 20-drill cap is checked before
					// anything changes. Example: 15 existing plus 6 available is 21 > 20, so
					// nothing is pasted; 15 plus 5 is allowed.
					if (selection.isAllCustomDrills()) {
						String[] customDrillIds = DrillParser.getCustomDrillIds();
						availableDrills = customDrillIds == null ? 0 : customDrillIds.length;
					} else {
						CustomProgram sourceProgram = programManager.getPrograms().get(sourceProgramUid);
						if (sourceProgram == null || (sourceProgram.isWithChapters() && sourceProgram.getChapter(sourceChapterUID) == null)) {
							requestManager.busy = false;
							return;
						}
						if (sourceProgram.isWithChapters()) {
							availableDrills = sourceProgram.getChapter(sourceChapterUID).getDrills().size();
						} else {
							availableDrills = sourceProgram.getDrills().size();
						}
					}

					if (drills.size() + availableDrills > 20) {
						MessageLogger.showMessage(
								String.format(getResources().getString(
										chapter != null ? R.string.error_snack_max_drills_chapters : R.string.error_snack_max_drills_no_chapters
									),
									20
								)
						);
						requestManager.busy = false;
						return;
					}

					// Uses the same position rule as pasteDrill: the reference's 1-based number,
					// used as an index, places the block after that drill.
					int newIndex = referenceUID == null ? drills.size() : (
						chapter != null ? chapter.getDrillNumber(referenceUID) : program.getDrillNumber(referenceUID)
					);

					List<CustomProgramDrill> added = new ArrayList<>();
					if (selection.isAllCustomDrills()) {
						String[] customDrillIds = DrillParser.getCustomDrillIds();
						if (customDrillIds != null) {
							for (int i = 0; i < customDrillIds.length; i++) {
								CustomProgramDrill newDrill = new CustomProgramDrill();
								newDrill.setUID(CustomProgramManager.generateUniqueDrillId(program, added));
								newDrill.setCustomDrillString(DrillParser.loadCustomDrill(customDrillIds[i]).serialize());
								newDrill.setVersion();
								newDrill.setScoringVersion();
								CustomProgramManager.normalizeDrillSettings(program, newDrill);
								if (program.isWithChapters()) {
									chapter.getDrills().add(newIndex + i, newDrill);
								} else {
									program.getDrills().add(newIndex + i, newDrill);
								}
								added.add(newDrill);
							}
							program.setVersion();
							if (cut) {
								// When cut, custom drills are removed one at a time, always the
								// first id, until getCustomDrillIds returns null.
								while (DrillParser.getCustomDrillIds() != null) {
									DrillParser.removeCustomDrill(DrillParser.getCustomDrillIds()[0]);
								}
								DrillParser.updateLastSaveTime();
							}
						}
					} else {
						CustomProgram sourceProgram = programManager.getPrograms().get(sourceProgramUid);
						CustomProgramChapter sourceChapter = null;
						List<CustomProgramDrill> sourceDrills = null;
						if (sourceProgram != null) {
							if (sourceProgram.isWithChapters()) {
								sourceChapter = sourceProgram.getChapter(sourceChapterUID);
								if (sourceChapter != null) {
									sourceDrills = sourceChapter.getDrills();
								}
							} else {
								sourceDrills = sourceProgram.getDrills();
							}
						}
						if (sourceDrills == null) {
							added = null;
						} else if (cut && sourceProgram.getUID().equals(program.getUID())) {
							if (program.isWithChapters()) {
								for (int i = 0; i < sourceChapter.getDrills().size(); i++) {
									CustomProgramDrill movedDrill = sourceChapter.getDrills().get(i);
									chapter.getDrills().add(newIndex + i, movedDrill);
									added.add(movedDrill);
								}
								sourceChapter.getDrills().clear();
								program.setVersion();
							}
						} else {
							// Copies are built first and then inserted in a second loop, each at
							// newIndex + i, so they keep the source order. Settings are normalized
							// only for drills from another program.
							for (int i = 0; i < sourceDrills.size(); i++) {
								CustomProgramDrill sourceDrill = sourceDrills.get(i);
								CustomProgramDrill newDrill = new CustomProgramDrill();
								newDrill.setUID(CustomProgramManager.generateUniqueDrillId(program, added));
								newDrill.setCustomDrillString(sourceDrill.getCustomDrill().serialize());
								newDrill.setVersion();
								newDrill.setScoringVersion();
								if (!program.getUID().equals(sourceProgramUid)) {
									CustomProgramManager.normalizeDrillSettings(program, newDrill);
								}
								added.add(newDrill);
							}
							for (int i = 0; i < added.size(); i++) {
								if (program.isWithChapters()) {
									chapter.getDrills().add(newIndex + i, added.get(i));
								} else {
									program.getDrills().add(newIndex + i, added.get(i));
								}
							}
							program.setVersion();
							// When cut, the source list is emptied, versioned, pruned of outdated
							// scores and saved separately.
							if (cut) {
								if (sourceProgram.isWithChapters()) {
									sourceChapter.getDrills().clear();
								} else {
									sourceProgram.getDrills().clear();
								}
								sourceProgram.setVersion();
								boolean onServer = programManager.pruneOutdatedScores(sourceProgram.getUID());
								programManager.runInBackground(sourceProgram.getUID(), false, onServer);
							}
						}
					}

					programManager.runInBackground(programUid, false, false);
					requestManager.markSyncNeeded();

					// New cards go in at consecutive positions. Every card from newIndex onward is
					// then renumbered, covering both the inserted cards and those shifted after
					// them.
					for (int i = 0; i < added.size(); i++) {
						View card = createDrillCard(newIndex + i + 1, added.get(i));
						reorderHelper.insertCard(card, newIndex + i);
						refreshCardActions(newIndex + i);
					}
					for (int i = newIndex; i < drills.size(); i++) {
						View cardView = reorderHelper.getCardView(i);
						setDrillNumber(cardView, i + 1);
					}
				}

				programManager.selection = null;
				activity.invalidateOptionsMenu();
				reorderHelper.notifyAllCards();
				requestManager.busy = false;
			}
		}
	}

	public final void updateScoreSubtitle() {
		// Nothing is set when scoring is off. Otherwise the header shows the chapter score on
		// chapter screens and the program score elsewhere, and it is clickable only with
		// leaderboards enabled.
		if (program.isScoringEnabled()) {
			String title = String.format(getResources().getString(R.string.score), String.valueOf(
				chapter != null ? programManager.getChapterScore(chapter, programUid) : programManager.getProgramScore(program)
			));
			setRightText(title, program.areLeaderboardsEnabled() ? this : null);
		}
	}

	public final void showRetrySnack() {
		// The snackbar's retry action is handled by ProgramActionClickListener with code 1.
		MessageLogger.showMessageWithAction(R.string.error_api_general_short, R.string.dialog_retry, new ProgramActionClickListener(this, 1));
	}

	public final void showOverlayHelpers() {
		// Collects at most two tips for owners outside edit mode: the edit-mode tip, and the share
		// tip when the list also has drills. Tips already shown are skipped. When any remain, the
		// saved scroll state is cleared and the tips are posted through TaskRunnable after 500 ms.
		if (isAdded()) {
			ArrayList<String> helpers = new ArrayList<String>();

			if (isOwner && !isInEditMode()) {
				if (!TipManager.isTipShown(1, "overlay_helper_custom_program_edit_mode")) {
					helpers.add("overlay_helper_custom_program_edit_mode");
				}
			}

			if (isOwner && !drills.isEmpty() && !isInEditMode()) {
				if (!TipManager.isTipShown(1, "overlay_helper_custom_program_share")) {
					helpers.add("overlay_helper_custom_program_share");
				}
			}

			if (!helpers.isEmpty()) {
				clearSavedScrollState();
				fragmentView.postDelayed(new TaskRunnable(17, this, helpers), 500L);
			}
		}
	}

	@Override
	public final void toggleEditMode() {
		// Entering edit mode waits for a running sync and retries; leaving edit mode does not
		// wait.
		if (!isInEditMode() && requestManager.syncing) {
			requestManager.syncAndShow(activity, new SyncListener() {
				@Override
				public void onSuccess() {
					if (isAdded()) {
						toggleEditMode();
					}
				}

				@Override
				public void onFailure() {
					if (isAdded()) {
						showRetrySnack();
						toggleEditMode();
					}
				}
			});
			return;
		}

		super.toggleEditMode();

		// dirty mirrors the edit state in programManager, so that onCreateView reopens this screen
		// in edit mode for the owner.
		programManager.dirty = isInEditMode();

		// The lock state is the same for every card, so the loop runs only when drills are locked.
		// It updates each card's lock views in place instead of rebuilding the cards.
		if ((!(chapter == null || chapterUnlocked) || !(program.isFreeToPlay() || app.activityTracker.licenseStateKnown)) && drills != null) {
			for (int i = 0; i < drills.size(); i++) {
				View drillCard = reorderHelper.getCardView(i);
				boolean isDrillLocked = !(chapter == null || chapterUnlocked) || !(program.isFreeToPlay() || app.activityTracker.licenseStateKnown);
				FrameLayout selector = (FrameLayout)drillCard.findViewById(R.id.card_selector); // Selector
				ImageView lock = (ImageView)drillCard.findViewById(R.id.card_lock); // Lock icon
				if (isDrillLocked) {
					if (isInEditMode() && lock.getVisibility() != View.INVISIBLE) {
						selector.setForeground(null);
						lock.setVisibility(View.INVISIBLE);
					} else if (lock.getVisibility() != View.VISIBLE) {
						selector.setForeground(DrawableLoader.load(getResources(), AppUtils.resolveThemeResourceId(R.attr.App_HatchingLockedSelector, activity), null));
						lock.setVisibility(View.VISIBLE);
					}
				} else if (lock.getVisibility() != View.GONE) {
					selector.setForeground(null);
					lock.setVisibility(View.GONE);
				}
			}
		}

		showOverlayHelpers();

		// After leaving edit mode, a sync is requested if stale, with 1000 passed as the delay
		// argument.
		if (!isInEditMode()) {
			requestManager.syncIfStale(9, activity, 1000);
		}
	}

}
