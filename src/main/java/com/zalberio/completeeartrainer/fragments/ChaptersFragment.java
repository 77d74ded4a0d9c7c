/*
 * Lists the chapters of one level as cards, in one container or two columns. Each card shows
 * completion, lock state and a perfect badge, and a tap opens DrillsFragment for that chapter.
 * onCreateView reads the level, inflates a layout colored for that level and calls setupColumns.
 * populateCards creates the cards, and refreshCards later re-runs updateChapterCard on them in the
 * same order. The right-hand text shows the level score and opens that level's leaderboard.
 */
package com.zalberio.completeeartrainer.fragments;

import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;

import trainer.app.core.ColorUtils;
import trainer.app.core.LevelDrill;
import trainer.app.core.overlay.HelperDialog;
import trainer.app.core.overlay.HelperPrefs;
import trainer.common.ui.util.ViewUtils;

public class ChaptersFragment extends FlexibleSpaceFragment {

	/**
	 * Passed to setupColumns, and as the selected drill in showDrillsInChapter.
	 */
	public static final int DEFAULT_CHAPTER_ARG = 0;

	public int level;
	public String packageName;
	public int accentColor;
	public LinearLayout leftColumn, rightColumn;
	public LinearLayout cardsContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			// Both missing arguments and a missing level key fall back to level 1.
			level = args.getInt("level", 1);
		} else {
			level = 1;
		}

		// Kept for the name-based lookups of the per-level chapter array and leaderboard.
		packageName = activity.getApplicationContext().getPackageName();

		rootView = inflateRootView(
			R.layout.fragment_base_flexiblespace,
			R.layout.fragment_flexible_cards,
			container,
			ColorUtils.getBackgroundColor(activity, level)
		);

		// Set before setupColumns because updateChapterCard uses it for the progress bar and the
		// perfect badge.
		accentColor = ColorUtils.getAccentColor(activity, level);
		setupFlexibleSpaceLayout("level" + level, false);
		updateScoreTitle();

		setupColumns(DEFAULT_CHAPTER_ARG);

		return rootView;
	}

	@Override
	public void populateCards() {
		View cardsElement = rootView.findViewById(R.id.list_of_cards);
		if (cardsElement != null) {
			cardsContainer = (LinearLayout) cardsElement;
		} else {
			leftColumn = (LinearLayout) rootView.findViewById(R.id.list_of_cards_left);
			rightColumn = (LinearLayout) rootView.findViewById(R.id.list_of_cards_right);
			cardsContainer = leftColumn;
		}

		// Titles come from l<level>_chapters, for example l2_chapters. The array must hold at
		// least getChapterCount(level) entries, or titles[i] throws.
		int titleArrayId = getResources().getIdentifier(
			"l" + level + "_chapters", "array", packageName);
		String chapterNumberTemplate = getResources().getString(R.string.chapter_number);
		String[] titles = getResources().getStringArray(titleArrayId);

		int chapters = LevelDrill.getChapterCount(level);
		for (int i = 0; i < chapters; i++) {
			// (chapters + 1) / 2 gives the left column the extra card when the count is odd. With
			// 5 chapters, 1–3 go left and 4–5 go right.
			if (rightColumn != null && i == (chapters + 1) / 2) {
				cardsContainer = rightColumn;
			}
			final int chapterNumber = i + 1;
			String chapterLabel = String.format(chapterNumberTemplate, chapterNumber);
			String title = titles[i];
			View.OnClickListener chapterClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDrillsInChapter(chapterNumber, DEFAULT_CHAPTER_ARG);
				}
			};

			View chapterCard = layoutInflater.inflate(R.layout.card_chapter, cardsContainer, false);
			((TextView) chapterCard.findViewById(R.id.card_chapter_number)).setText(chapterLabel + "\u00a0");
			((TextView) chapterCard.findViewById(R.id.card_title)).setText(title);
			if (Build.VERSION.SDK_INT >= 21) {
				chapterCard.setOnClickListener(chapterClickListener);
			} else {
				chapterCard.findViewById(R.id.card_selector).setOnClickListener(chapterClickListener);
			}
			// The changing parts are filled by the same routine that refreshCards uses.
			updateChapterCard(chapterCard, chapterNumber);
			cardsContainer.addView(chapterCard);
		}

		if (isAdded()) {
			// First time entering the chapters screen of a certain level,
			// and the user has some score for that level
			if (LevelDrill.getLevelScore(level) > 0 && !HelperPrefs.isShown("overlay_helper_section_score")) {
				prepareOverlay();
				rootView.post(new Runnable() {
					@Override
					public void run() {
						// Check again to be sure
						if (!isAdded()) {
							return;
						}
						if (activity.overlayHelper == null) {
							activity.overlayHelper = new HelperDialog(activity, -1, new String[]{"overlay_helper_section_score"});
						}
					}
				});
			}
		}
	}

	@Override
	public void onNavigateUp() {
		super.onNavigateUp();
		activity.showFragment(LevelsFragment.class, null, null);
	}

	@Override
	public void refreshCards() {
		if (!isAdded()) return;

		updateScoreTitle();

		// The score title still updates when the cards are not refreshable.
		if (!isRefreshable) return;

		if (leftColumn == null) {
			for (int i = 0; i < cardsContainer.getChildCount(); i++) {
				updateChapterCard(cardsContainer.getChildAt(i), i + 1);
			}
		} else {
			// Chapter numbers are counted across the left column and then the right, the same
			// order populateCards used.
			int chapterNumber = 0;
			for (int i = 0; i < leftColumn.getChildCount(); i++) {
				updateChapterCard(leftColumn.getChildAt(i), ++chapterNumber);
			}
			for (int i = 0; i < rightColumn.getChildCount(); i++) {
				updateChapterCard(rightColumn.getChildAt(i), ++chapterNumber);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Do nothing if fragment is not added
		if (!isAdded()) return;

		switch(view.getId()) {
			case R.id.flexible_space_right_text:
				// The leaderboard is resolved by name, so level 2 uses leaderboard_level2.
				activity.showLeaderboard(getResources().getIdentifier("leaderboard_level" + level, "string", packageName));
				break;
		}
	}

	public final void updateScoreTitle() {
		setRightText(String.format(getResources().getString(R.string.score), LevelDrill.getLevelScore(level)),
			R.drawable.ic_score, this);
	}

	private void showDrillsInChapter(int chapterNumber, int selectedDrill) {
		Bundle drillsArgs = new Bundle();
		drillsArgs.putInt("level", level);
		drillsArgs.putInt("chapter", chapterNumber);
		activity.showFragment(DrillsFragment.class, drillsArgs, null);
	}

	public final void updateChapterCard(View card, int chapterNumber) {
		ImageView outerProgressBar = (ImageView) card.findViewById(R.id.card_completion_bar_0);
		// The inner width is the outer layout width scaled by percent: an outer width of 200 px at
		// 45% gives 90 px. This relies on the outer bar having an explicit pixel width in its
		// layout params.
		int outerWidth = outerProgressBar.getLayoutParams().width;

		int completion = LevelDrill.getChapterCompletion(level, chapterNumber);
		ImageView innerProgressBar = (ImageView) card.findViewById(R.id.card_completion_bar_1);
		innerProgressBar.setBackgroundColor(accentColor);
		ViewGroup.LayoutParams innerParams = innerProgressBar.getLayoutParams();
		innerParams.width = (outerWidth * completion) / 100;
		innerProgressBar.setLayoutParams(innerParams);

		TextView completionLabel = (TextView) card.findViewById(R.id.card_completion_text);
		completionLabel.setText(completion + "%");

		// A premium store flag unlocks every chapter, whatever LevelDrill reports.
		boolean isUnlocked = app.store.isPremium || LevelDrill.isChapterUnlocked(level, chapterNumber);
		FrameLayout selector = (FrameLayout) card.findViewById(R.id.card_selector);
		ImageView lockIcon = (ImageView) card.findViewById(R.id.card_lock);
		if (!isUnlocked) {
			selector.setForeground(getResources().getDrawable(
				ViewUtils.resolveThemeResource(activity, R.attr.App_HatchingLockedSelector)));
			lockIcon.setVisibility(View.VISIBLE);
			int lockColor = ViewUtils.resolveThemeColor(activity, R.attr.App_CardLockTint);
			if (lockColor != 0) {
				lockIcon.setColorFilter(lockColor, PorterDuff.Mode.SRC_IN);
			}
		} else {
			// Unlocked cards get the plain hatching selector only below API 21; from API 21 they
			// get no foreground.
			selector.setForeground(Build.VERSION.SDK_INT >= 21 ? null : getResources().getDrawable(
				ViewUtils.resolveThemeResource(activity, R.attr.App_HatchingSelector)));
			lockIcon.setVisibility(View.GONE);
		}

		TextView perfectLabel = (TextView) card.findViewById(R.id.card_perfect);
		// The badge appears only when the chapter score is exactly 100, and it is tinted before it
		// is shown.
		boolean isPerfect = LevelDrill.getChapterScore(level, chapterNumber) == 100;
		if (isPerfect) {
			perfectLabel.getBackground().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		perfectLabel.setVisibility(isPerfect ? View.VISIBLE : View.GONE);
	}

	@Override
	public String getShareText() {
		return String.format(getResources().getString(R.string.share_score_level),
			level, LevelDrill.getLevelScore(level));
	}

	@Override
	public String getChapterTitle() {
		return String.format(getResources().getString(R.string.level_number), level);
	}
}
