/*
 * Shows the arcade drills as cards in one of two ways: in a RecyclerView through CardAdapter, or
 * as inflated card views placed into one LinearLayout or split across two columns. onCreateView
 * picks the mode. The card mode fills its list at once. The column mode calls setupColumns, and
 * populateCards then adds titles, descriptions, scores and lock state. refreshCards later rebinds
 * only the scores and lock state of the inflated views. A card tap goes through startDrill, which
 * launches the drill, starts or uses a trial while storing pendingDrillNumber for
 * retryPendingDrill, or shows a locked dialog.
 */
package com.zalberio.completeeartrainer.fragments;

import android.content.Context;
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

import trainer.app.core.ArcadeDrill;
import trainer.app.core.ColorUtils;
import trainer.app.core.cards.CardAdapter;
import trainer.app.core.cards.CardItem;
import trainer.app.core.overlay.HelperDialog;
import trainer.app.core.overlay.HelperPrefs;
import trainer.common.ui.util.ViewUtils;

import java.util.ArrayList;

public class ArcadeFragment extends FlexibleSpaceFragment {
	/**
	 * Fixed in onCreateView. When true, populateCards never sets leftColumn, rightColumn or
	 * cardsContainer, and refreshCards returns at once.
	 */
	public boolean isCardLayout;
	/**
	 * Set only when the layout has no single list_of_cards view. refreshCards uses leftColumn ==
	 * null to tell one column from two.
	 */
	public LinearLayout leftColumn, rightColumn;
	public LinearLayout cardsContainer;
	public ArrayList<CardItem> cardItems;
	/**
	 * Holds the drill chosen when an unlock was requested, for retryPendingDrill. It stays 0 until
	 * startDrill stores a number.
	 */
	public int pendingDrillNumber;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The card mode needs both a tablet and the cards setting. If either is missing, the
		// column layout is used.
		isCardLayout = activity.systemBars.isTablet() && ViewUtils.shouldUseCards();
		// The RecyclerView layout gets no inner layout (0), while the column layout nests
		// fragment_flexible_cards.
		rootView = inflateRootView(
			isCardLayout ? R.layout.fragment_base_flexiblespace_recycler : R.layout.fragment_base_flexiblespace,
			isCardLayout ? 0 : R.layout.fragment_flexible_cards,
			container,
			ViewUtils.resolveThemeColor(activity, R.attr.App_ActionBarArcadeColor)
		);

		setupFlexibleSpaceLayout("arcade", isCardLayout);
		updateScoreTitle();

		if (isCardLayout) {
			cardItems = new ArrayList<>();
			int padding = activity.getResources().getDimensionPixelSize(R.dimen.listOfCards_padding);
			// The recycler's existing top padding is kept and the list's top padding is added to
			// it. The other three sides are replaced outright.
			int paddingTop = recyclerView.getPaddingTop();
			recyclerView.setPadding(padding,
				activity.getResources().getDimensionPixelSize(R.dimen.listOfCards_paddingTop) + paddingTop,
				activity.getResources().getDimensionPixelSize(R.dimen.listOfCards_padding),
				activity.getResources().getDimensionPixelSize(R.dimen.listOfCards_paddingBottom));
			populateCards();
		} else {
			// The column path does not call populateCards here; it calls setupColumns(0) instead.
			setupColumns(0);
		}

		return rootView;
	}

	@Override
	public void populateCards() {
		// In column mode, a layout that has list_of_cards uses that one container. Otherwise cards
		// start in the left column.
		if (!isCardLayout) {
			View cardElement = rootView.findViewById(R.id.list_of_cards);
			if (cardElement != null) {
				cardsContainer = (LinearLayout) cardElement;
			} else {
				leftColumn = (LinearLayout) rootView.findViewById(R.id.list_of_cards_left);
				rightColumn = (LinearLayout) rootView.findViewById(R.id.list_of_cards_right);
				cardsContainer = leftColumn;
			}
		}

		// The drill count comes from the arcade_drills description array. Each title is found by
		// name from the type of drill i + 1, so a drill_type_<type> string must exist for every
		// type used.
		String[] cardDescriptions = getResources().getStringArray(R.array.arcade_drills);
		String[] cardTitles = new String[cardDescriptions.length];
		for (int i = 0; i < cardTitles.length; i++)
			cardTitles[i] = getResources().getString(getResources().getIdentifier(
				"drill_type_" + ArcadeDrill.getDrillType(i + 1), "string", activity.getApplicationContext().getPackageName()));

		for (int i = 0; i < cardTitles.length; i++) {
			// The switch index is length / 2, rounded down. With 7 drills, drills 1–3 go left and
			// 4–7 go right.
			if (rightColumn != null && i == cardTitles.length / 2)
				cardsContainer = rightColumn;
			final int drillNumber = i + 1;
			final String title = cardTitles[i];
			String text = cardDescriptions[i];
			final int imageResource = ViewUtils.isRecognitionType(ArcadeDrill.getDrillType(drillNumber))
				? R.drawable.drill_recognition : R.drawable.drill_spelling;

			View.OnClickListener onCardClick = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Clicks that arrive while the fragment is not attached are ignored.
					if (!isAdded())
						return;
					startDrill(drillNumber);
				}
			};

			View.OnClickListener onScoreClick = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!isAdded())
						return;
					// The leaderboard is looked up by name, so drill 3 resolves
					// leaderboard_arcade_3.
					int leaderboardId = getResources().getIdentifier(
						"leaderboard_arcade_" + drillNumber, "string",
						activity.getApplicationContext().getPackageName());
					activity.showLeaderboard(leaderboardId);
				}
			};

			String chapterNumber = String.format(getResources().getString(R.string.arcade_drill_number), drillNumber) + "\u00a0";
			if (isCardLayout) {
				cardItems.add(new CardItem(
					chapterNumber, title, text,
					ArcadeDrill.getScore(drillNumber),
					imageResource, onCardClick,
					isDrillLocked(drillNumber)));
			} else {
				View card = layoutInflater.inflate(R.layout.card_drill_score_leaderboard, cardsContainer, false);
				bindCardView(card, chapterNumber, title, text,
					ArcadeDrill.getScore(drillNumber),
					imageResource, onCardClick, onScoreClick,
					isDrillLocked(drillNumber), false, getContext());
				cardsContainer.addView(card);
			}
		}

		// The adapter is created once, after every item has been added.
		if (isCardLayout && isCardLayout) {
			CardAdapter adapter = new CardAdapter(cardItems);
			recyclerView.setAdapter(adapter);
		}

		if (isAdded()) {
			// First time in arcade, if they have some score
			if (ArcadeDrill.getTotalScore() > 0 && !HelperPrefs.isShown("overlay_helper_arcade_score")) {
				prepareOverlay();
				rootView.post(new Runnable() {
					@Override
					public void run() {
						if (activity.overlayHelper == null) {
							activity.overlayHelper = new HelperDialog(activity, -1, new String[]{"overlay_helper_arcade_score"});
						}
					}
				});
			}
		}
	}

	@Override
	public void onNavigateUp() {
		super.onNavigateUp();
		activity.showFragment(MainFragment.class, null, null);
	}

	@Override
	public void refreshCards() {
		// The RecyclerView mode has no inflated views to rebind, so even the score title is not
		// updated here.
		if (isCardLayout)
			return;
		if (!isAdded())
			return;

		updateScoreTitle();

		// The title is updated before this check, so it changes even when the cards are not
		// rebound.
		if (!isRefreshable)
			return;

		if (leftColumn == null) {
			for (int i = 0; i < cardsContainer.getChildCount(); i++) {
				refreshCard(cardsContainer.getChildAt(i), i + 1);
			}
		} else {
			// Drill numbers follow the fill order of populateCards: the left column top to bottom,
			// then the right column.
			int cardNumber = 0;
			for (int i = 0; i < leftColumn.getChildCount(); i++) {
				refreshCard(leftColumn.getChildAt(i), ++cardNumber);
			}
			for (int i = 0; i < rightColumn.getChildCount(); i++) {
				refreshCard(rightColumn.getChildAt(i), ++cardNumber);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Do nothing if fragment is not added
		if (!isAdded())
			return;

		switch(view.getId()) {
			case R.id.flexible_space_right_text:
				activity.showLeaderboard(R.string.leaderboard_arcade);
				break;
		}
	}

	@Override
	public String getShareText() {
		return String.format(getResources().getString(R.string.share_arcade_score), ArcadeDrill.getTotalScore());
	}

	@Override
	public void retryPendingDrill() {
		// Retries with the stored number only when the app is purchased or a trial can no longer
		// be started. startDrill then runs its checks again.
		if (app.isPurchased || !app.access.canStartTrial()) {
			startDrill(pendingDrillNumber);
		}
	}

	public final void startDrill(int drillNumber) {
		Bundle drillArgs = new Bundle();
		drillArgs.putInt("drillNumber", drillNumber);
		if (ArcadeDrill.isFree(drillNumber) || app.isPurchased) {
			int drillType = ArcadeDrill.getDrillType(drillNumber);
			// Because && binds tighter than ||, a recognition drill is harmonic if it is even and
			// at most 10, or if it is 18 or more. Drill 4 gives true, and drill 12 gives false.
			boolean harmonicRecognition =
				ViewUtils.isRecognitionType(drillType) &&
					(drillNumber <= 10 && drillNumber % 2 == 0 || drillNumber >= 18);

			ColorUtils.launchDrill(drillType, harmonicRecognition, drillArgs, activity);
		} else {
			// With a trial already running, the drill number is kept and an unlock is requested.
			if (app.access.trialActive) {
				// Trial is active, no need to start it
				pendingDrillNumber = drillNumber;
				requestUnlock();
			} else {
				if (app.access.canStartTrial()) {
					app.access.pendingTrial = true;
					app.access.startTrial();

					pendingDrillNumber = drillNumber;
					requestUnlock();
				} else {
					ColorUtils.showDialog(activity, R.string.dialog_locked_arcade_drill_title, R.string.dialog_locked_arcade_drill);
				}
			}
		}
	}

	public final void updateScoreTitle() {
		setRightText(String.format(getResources().getString(R.string.score), ArcadeDrill.getTotalScore()),
			R.drawable.ic_score, this);
	}

	/**
	 * Returns true when the drill is free or the app is purchased. bindCardView hides the lock
	 * icon for true.
	 */
	public final boolean isDrillLocked(int drillNumber) {
		return ArcadeDrill.isFree(drillNumber) || app.isPurchased;
	}

	/**
	 * Passes isRefresh = true, so bindCardView skips the text, image and listeners, and the null
	 * arguments are never read.
	 */
	public final void refreshCard(View card, int drillNumber) {
		bindCardView(card, null, null, null,
			ArcadeDrill.getScore(drillNumber),
			0, null, null,
			isDrillLocked(drillNumber), true, getContext());
	}

	/**
	 * Static, so it uses only its arguments and context. Text, image and listeners are bound only
	 * when isRefresh is false; the score and lock state are bound on every call.
	 */
	public static void bindCardView(final View cardView, final String chapterNumber, final String title,
									 String text, int score, int imageResource,
									 final View.OnClickListener onCardClick, final View.OnClickListener onScoreClick,
									 boolean isLocked, boolean isRefresh, final Context context) {
		if (!isRefresh) {
			((TextView) cardView.findViewById(R.id.card_drill_number)).setText(chapterNumber);
			((TextView) cardView.findViewById(R.id.card_title)).setText(title);
			((TextView) cardView.findViewById(R.id.card_text)).setText(ColorUtils.getTextFormatter().format(text, false));

			ImageView imageView = (ImageView) cardView.findViewById(R.id.card_image);
			imageView.setImageResource(imageResource);
			int tintColor = ViewUtils.resolveThemeColor(context, R.attr.App_CardDrillImageTint);
			// A zero tint from the theme means no color filter is set.
			if (tintColor != 0) {
				imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			}

			// From API 21 the whole card takes clicks; below that, the card_selector frame takes
			// them.
			if (Build.VERSION.SDK_INT >= 21) {
				cardView.setOnClickListener(onCardClick);
			} else {
				((FrameLayout) cardView.findViewById(R.id.card_selector)).setOnClickListener(onCardClick);
			}

			((LinearLayout) cardView.findViewById(R.id.card_score_layout)).setOnClickListener(onScoreClick);
		}

		// A score of 0 or less shows the placeholder string instead of a number.
		String scoreLabel = score > 0
			? "" + score
			: context.getResources().getString(R.string.no_score_placeholder);
		((TextView) cardView.findViewById(R.id.card_score)).setText(scoreLabel);

		FrameLayout cardSelector = (FrameLayout) cardView.findViewById(R.id.card_selector);
		// When true, the lock icon is hidden, and the hatching foreground is applied only below
		// API 21. When false, the locked hatching is applied and the lock icon is shown and
		// tinted.
		if (isLocked) {
			cardSelector.setForeground(Build.VERSION.SDK_INT >= 21 ? null : context.getResources().getDrawable(
				ViewUtils.resolveThemeResource(context, R.attr.App_HatchingSelector)));
			cardView.findViewById(R.id.card_lock).setVisibility(View.GONE);
		} else {
			cardSelector.setForeground(context.getResources().getDrawable(
				ViewUtils.resolveThemeResource(context, R.attr.App_HatchingLockedSelector)));
			ImageView lock = (ImageView) cardView.findViewById(R.id.card_lock);
			lock.setVisibility(View.VISIBLE);
			int lockColor = ViewUtils.resolveThemeColor(context, R.attr.App_CardLockTint);
			if (lockColor != 0) {
				lock.setColorFilter(lockColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}
}
