/*
 * Shows four level cards with their completion, lock and perfect state, and the DrillNumber total
 * score on the right of the flexible space. onCreateView inflates the screen, sets the score text
 * and calls showContent. onContentReady builds the cards in one column, or two levels per column
 * when the layout has two. It then preloads level images and may post a tip task. scrollTo2
 * refreshes the score and, once rendered, reruns updateCard on each card in level order.
 * updateCard derives all per-card state from DrillNumber and stored preferences, so it can safely
 * be reapplied to existing cards.
 */
package com.zalberio.completetrainerapps.fragments;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;

import unnamed.AppUtils;
import unnamed.CardClickListener;
import unnamed.DrillNumber;
import unnamed.SwitchRunnable;
import unnamed.TipManager;
import unnamed.ImageLoader;
import unnamed.MultiTypeHolder;
import unnamed.DrawableLoader;

public class LevelsFragment extends FlexibleSpaceFragment {
	
	public LinearLayout cardContainer, leftCardContainer, rightCardContainer;

	@Override
	public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

		super.onCreateView(layoutInflater, viewGroup, savedInstanceState);

		fragmentView = inflateFragment(R.layout.fragment_base_flexiblespace, R.layout.fragment_flexible_cards, viewGroup);

		initViews(false);

		String score = String.format(getResources().getString(R.string.score), String.valueOf(DrillNumber.getTotalScore())); 
		setRightText(score, this);
		
		showContent(0);
		
		return fragmentView;
	}
	
	@Override
	public final String getPageKey() {
		return "completeeartrainer";
	}
	
	public final void updateCard(View card, int level) {

		int levelColor = MultiTypeHolder.getSecondaryLevelColor(level, activity);
		int width = ((ImageView)card.findViewById(R.id.card_completion_bar_0)).getLayoutParams().width;
		int completion = DrillNumber.getChapterCompletionPercent(level);

		ImageView completionBar = (ImageView)card.findViewById(R.id.card_completion_bar_1);
		completionBar.setBackgroundColor(levelColor);
		ViewGroup.LayoutParams completionBarParams = completionBar.getLayoutParams();
		// The bar width is scaled from the track width using integer math. For example, a width of
		// 200 at 37% gives 200*37/100 = 74.
		completionBarParams.width = width * completion / 100;
		completionBar.setLayoutParams(completionBarParams);
		((TextView)card.findViewById(R.id.card_completion_text)).setText(completion + "%");

		// A level is unlocked by free progression or by being level 1. Otherwise it needs a stored
		// "<first drill id>_unlocked" value above 0.
		boolean levelUnlocked = app.appInfo.freeProgression || level == 1;

		if (!levelUnlocked) {
			levelUnlocked = (App.getEncryptedIntPref(DrillNumber.getLevelId(level, 1) + "_unlocked", 0) > 0);
		}
		FrameLayout cardLocked = (FrameLayout)card.findViewById(R.id.card_locked);
		ImageView cardLock = (ImageView)card.findViewById(R.id.card_lock);
		if (levelUnlocked) {
			cardLocked.setForeground(null);
			cardLock.setVisibility(View.GONE);
		} else {
			Resources resources = getResources();
			cardLocked.setForeground(DrawableLoader.load(resources,
					AppUtils.resolveThemeResourceId(R.attr.App_HatchingLockedSelector, activity), null));
			cardLock.setVisibility(View.VISIBLE);

			int colorFilter = AppUtils.resolveThemeData(R.attr.App_CardLockTint, activity);
			// A tint of 0 is taken to mean no tint, and the lock icon is left as drawn.
			if (colorFilter != 0) {
				AppUtils.tintImage(cardLock, colorFilter);
			}
		}

		TextView celebration = (TextView)card.findViewById(R.id.card_perfect);
		// The perfect badge appears only when the five-star percent is exactly 100.
		boolean perfect = DrillNumber.getChapterFiveStarPercent(level) == 100;
		if(perfect)
			celebration.getBackground().setColorFilter(levelColor, PorterDuff.Mode.SRC_IN);
		celebration.setVisibility(perfect ? View.VISIBLE : View.GONE);
	}

	@Override
	public final String getExtraTitle() {
		String message = String.format(getResources().getString(R.string.share_score), String.valueOf(DrillNumber.getTotalScore()));
		return message;
	}

	@Override
	public final void onClick(View v) {
		if(!isAdded())
			return;
		if(v.getId() == R.id.flexible_space_right_text) {
			// setRightText registered this fragment as the listener for the score text, so tapping
			// the score is the only path to a submit here.
			activity.submitLeaderboardScore(1, uuid, 0, 0);
		}
	}

	@Override
	public final void onContentReady() {
		
		// A single-column layout has list_of_cards. Otherwise cards are split between a left and a
		// right column.
		View tmpView = fragmentView.findViewById(R.id.list_of_cards);
		if(tmpView != null) {
			cardContainer = (LinearLayout)tmpView;
		} else {
			leftCardContainer = (LinearLayout)fragmentView.findViewById(R.id.list_of_cards_left);
			rightCardContainer = (LinearLayout)fragmentView.findViewById(R.id.list_of_cards_right);
			cardContainer = leftCardContainer;
		}

		String levelNameFormat = getResources().getString(R.string.level_number);
		String[] levelTexts = getResources().getStringArray(R.array.levels);
		for(int i = 0; i < 4; i++) {
			// With two columns, levels 1 and 2 go left and levels 3 and 4 go right. scrollTo2
			// depends on this order when it numbers the cards.
			if(rightCardContainer != null && i == 2) {
				cardContainer = rightCardContainer;
			}
			
			String levelName = String.format(levelNameFormat, i+1);
			String text = "";
			// A missing array entry leaves the card text empty rather than failing.
			if(levelTexts.length > i) {
				text = levelTexts[i];
			}
			int imageResId = MultiTypeHolder.getResourceIdByName("level" + (i+1), "drawable");
			
			CardClickListener clickListener = new CardClickListener(this, i, 6);

			View card = layoutInflater.inflate(R.layout.card_level, cardContainer, false);
			((TextView)card.findViewById(R.id.card_title)).setText(levelName);
			((TextView)card.findViewById(R.id.card_text)).setText(text);
			((ImageView)card.findViewById(R.id.card_image)).setImageResource(imageResId);
			card.setOnClickListener(clickListener);

			updateCard(card, i+1);
			cardContainer.addView(card);
		}

		ImageLoader.preload(activity, "level1");
		int lastDrillId = DrillNumber.getLastDrill();
		// Dividing by 100 gives the level; for example, drill 305 preloads "level3". Level 1 is
		// already preloaded, and ids at or above EASY_DRILL_OFFSET are ignored.
		if (lastDrillId > 0 && lastDrillId < MultiTypeHolder.EASY_DRILL_OFFSET) {
			int lastDrillLevel = lastDrillId / 100;
			if (lastDrillLevel > 1) {
				String imageId = "level" + lastDrillLevel;
				ImageLoader.preload(activity, imageId);
			}
		}
		
		// Once there is a score and the score tip has not been shown, the saved scroll is cleared
		// and a SwitchRunnable tagged 0 is posted.
		if(isAdded() && DrillNumber.getTotalScore() > 0 && !TipManager.isTipShown(1, "overlay_helper_section_score")) {
			clearSavedScrollState();
			fragmentView.post(new SwitchRunnable(0, this));
		}
	}

	@Override
	public final void scrollTo2(int nodeToUpdate) {
		// Only update nodes 0 and 3 affect this screen. Any other value returns without touching
		// the views.
		if(nodeToUpdate != 0 && nodeToUpdate != 3) {
			return;
		}
		if(!isAdded()) {
			return;
		}
		
		String score = String.format(getResources().getString(R.string.score), String.valueOf(DrillNumber.getTotalScore())); 
		setRightText(score, this);
		
		// The score text is refreshed even before rendering, but the cards are refreshed only once
		// rendered is set.
		if(!rendered) {
			return;
		}
		
		int counter;
		// The counter carries over between the columns, so the first right-hand card is updated as
		// level 3.
		if(leftCardContainer == null) {
			counter = 0;
			for(int i = 0; i < cardContainer.getChildCount(); i++) {
				View child = cardContainer.getChildAt(i);
				updateCard(child, counter + 1);
				counter++;
			}
		}
		else {
			counter = 0;
			for(int i = 0; i < leftCardContainer.getChildCount(); i++) {
				View child = leftCardContainer.getChildAt(i);
				updateCard(child, counter + 1);		
				counter++;
			}
			for(int i = 0; i < rightCardContainer.getChildCount(); i++) {
				View child = rightCardContainer.getChildAt(i);
				updateCard(child, counter + 1);
				counter++;
			}
		}
	}
}
