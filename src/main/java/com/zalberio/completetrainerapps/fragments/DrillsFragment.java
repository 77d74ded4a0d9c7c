/*
 * Shows one chapter of a level as a list of drill cards, led by a theory card, with each drill
 * card showing its stars, score and lock state. onCreateView reads level and chapter from the
 * arguments. onContentReady then builds the cards into one list, or splits them between a left and
 * a right list when the layout has two columns. bindCard fills a card in full when it is built,
 * and updateDrillCard reuses it to refresh only the parts that change. scrollTo2 calls
 * updateDrillCard for every card. startDrill turns a position in the chapter into either the
 * theory page or a drill.
 */
package com.zalberio.completetrainerapps.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.CardClickListener;
import unnamed.ChainSolver;
import unnamed.DrawableLoader;
import unnamed.DrillNumber;
import unnamed.MultiTypeHolder;
import unnamed.NavigationManager;
import unnamed.Screen;
import unnamed.TaskRunnable;
import unnamed.TheoryCardClickListener;
import unnamed.TipManager;

public class DrillsFragment extends FlexibleSpaceFragment {

	/**
	 * Level and chapter on show, both 1 when no arguments are given; they are combined with a
	 * position to form each drill id.
	 */
	public int level, chapter;
    /**
     * listContainer is the list that new cards are added to. leftList and rightList stay null
     * unless the layout has two columns, and scrollTo2 checks leftList for null to tell the two
     * layouts apart.
     */
    public LinearLayout listContainer, leftList, rightList;
    /**
     * Tint for filled stars, taken from the level's secondary color in onCreateView.
     */
    public int starTint;
    /**
     * Theory card at the head of the list; the layout listener set in onContentReady removes
     * itself through this view's tree observer.
     */
    public View continueCard;

    // Binds a drill card; when updateOnly is set, only stars, score and lock state are refreshed
    public static void bindCard(View card, String number, String title, String description, int stars, int score,
            int icon, int starTint, CardClickListener onClickListener, boolean available, boolean updateOnly,
            Context context) {
        // A full bind sets the texts, icon, tint and click listener. An update skips this block,
        // so its null texts, zero icon and null listener are never applied.
        if (!updateOnly) {
            ((TextView) card.findViewById(R.id.card_drill_number)).setText(number);
            ((TextView) card.findViewById(R.id.card_title)).setText(title);
            ((TextView) card.findViewById(R.id.card_text))
                    .setText(MultiTypeHolder.getInstance().formatMarkup(description, false));
            ImageView image = (ImageView) card.findViewById(R.id.card_image);
            image.setImageResource(icon);
            int imageTint = AppUtils.resolveThemeData(R.attr.App_CardDrillImageTint, context);
            if (imageTint != 0) {
                AppUtils.tintImage(image, imageTint);
            }
            card.setOnClickListener(onClickListener);
        }
        // Stars 1 up to the stars value are filled and the rest are empty. With stars 3,
        // card_star1 to card_star3 get ic_star_1 and the level tint, and 4 and 5 get ic_star_0. A
        // value of 0 or less leaves all five empty, and a value of 5 or more fills all five.
        for (int i = 1; i <= 5; i++) {
            ImageView star = (ImageView) card.findViewById(MultiTypeHolder.getResourceIdByName("card_star" + i, "id"));
            if (stars >= i) {
                star.setImageResource(R.drawable.ic_star_1);
                AppUtils.tintImage(star, starTint);
            } else {
                star.setImageResource(R.drawable.ic_star_0);
                int emptyStarTint = AppUtils.resolveThemeData(R.attr.App_CardDrillStarTint, context);
                if (emptyStarTint != 0) {
                    AppUtils.tintImage(star, emptyStarTint);
                } else {
                    // Without an empty-star theme tint the filter is cleared, so a star tinted as
                    // filled in an earlier bind does not keep that tint.
                    star.setColorFilter(null);
                }
            }
        }
        // A score of zero or less shows the placeholder string instead of a number.
        String scoreText = score > 0 ? String.valueOf(score)
                : context.getResources().getString(R.string.no_score_placeholder);
        ((TextView) card.findViewById(R.id.card_score)).setText(scoreText);
        FrameLayout selector = (FrameLayout) card.findViewById(R.id.card_selector);
        // Open cards drop the hatching overlay, hide the lock and return before any locked
        // styling. Each branch sets both the overlay and the lock visibility, so a refreshed card
        // follows a change in either direction.
        if (available) {
            selector.setForeground(null);
            card.findViewById(R.id.card_lock).setVisibility(View.GONE);
            return;
        }
        selector.setForeground(DrawableLoader.load(context.getResources(),
                AppUtils.resolveThemeResourceId(R.attr.App_HatchingLockedSelector, context), null));
        ImageView lockImage = (ImageView) card.findViewById(R.id.card_lock);
        lockImage.setVisibility(View.VISIBLE);
        int lockTint = AppUtils.resolveThemeData(R.attr.App_CardLockTint, context);
        if (lockTint != 0) {
            AppUtils.tintImage(lockImage, lockTint);
        }
    }

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Calls the super
		super.onCreateView(inflater, container, savedInstanceState);

		// Get the args and set level and chapter
		Bundle args = getArguments();
		// Missing arguments, or missing keys, fall back to level 1 and chapter 1.
		if(args != null) {
			this.level = args.getInt("level", 1);
			this.chapter = args.getInt("chapter", 1);
		} else {
			this.level = 1;
			this.chapter = 1;
		}
		
		// Inflate the layout
        fragmentView = inflateFragment(R.layout.fragment_base_flexiblespace, R.layout.fragment_flexible_cards, container, MultiTypeHolder.getActionBarLevelColor(level, activity));

		// Initialize views
        starTint = MultiTypeHolder.getSecondaryLevelColor(level, activity);
		initViews(false);
        // Puts the chapter score in the right-hand header text, which onClick treats as the
        // leaderboard button.
        updateScore();

		showContent(0);

		return fragmentView;
	}

    @Override
    public final String getPageKey() {
        // Reads the level straight from the arguments, so the key does not depend on the fields
        // set in onCreateView. The chapter is ignored, so every chapter of one level shares a key,
        // e.g. "level2".
        Bundle args = getArguments();
        int level = args != null ? args.getInt("level", 1) : 1;
        return "level" + level;
    }

	public final void startDrill(int drill) {
		// Position 0 means the theory page and positions from 1 up are drills; each is combined
		// with level and chapter into one drill id.
		int drillNumber = DrillNumber.makeDrillId(this.level, this.chapter, drill);
		if(drill == 0) {
			// Open the theory page
			Bundle data = new Bundle();
			data.putInt("drillNumber", drillNumber);
			NavigationManager.getInstance().goToScreen2(Screen.THEORY, this.uuid, data);
			return;
		}
		// Show the drill
		MultiTypeHolder.showDrill(drillNumber, 0, this.uuid);
	}

    public final boolean isDrillAvailable(int drillNumber) {
        // Both parts must hold: the chapter is unlocked or progression is free, and either the
        // license state is known or the drill is special. An unlocked chapter with an unknown
        // license state therefore opens only its special drills.
        return (app.appInfo.freeProgression || DrillNumber.isUnlocked(this.level, this.chapter)) &&
                (app.activityTracker.licenseStateKnown || DrillNumber.isSpecialDrill(drillNumber));
    }

	public final void updateScore() {
		setRightText(String.format(getResources().getString(R.string.score), String.valueOf(DrillNumber.getLevelScore(this.level, this.chapter))), this);
	}

    public final void updateDrillCard(View card, int drillPosition) {
        int drillNumber = DrillNumber.makeDrillId(this.level, this.chapter, drillPosition);
        // Refreshes only stars, score and lock; the null texts, zero icon and null listener are
        // ignored because updateOnly is true.
        bindCard(card, null, null, null, DrillNumber.getStars(drillNumber), DrillNumber.getScore(drillNumber), 0, starTint, null, isDrillAvailable(drillNumber), true, getContext());
    }

    @Override
    public final String getExtraTitle() {
        return String.format(getResources().getString(R.string.share_score_chapter), this.level, this.chapter, String.valueOf(DrillNumber.getLevelScore(this.level, this.chapter)));
    }

    @Override
    public final String getSubtitle() {
        return String.format(getResources().getString(R.string.level_number), this.level);
    }

    @Override
    public final String getTitle() {
        return String.format(getResources().getString(R.string.chapter_number), String.valueOf(this.chapter));
    }

    @Override
    public final void onClick(View v) {
        // Clicks that arrive while the fragment is not added are dropped.
        if(!isAdded())
            return;
        // Only the score text reacts, submitting a leaderboard score for this level and chapter.
        if(v.getId() == R.id.flexible_space_right_text) {
            // Submit the leaderboard score
            CETActivity.submitLeaderboardScore(1, uuid, this.level, this.chapter);
        }
    }

    @Override
	public final void onContentReady() {
        // Load exercises
        View listOfCards = fragmentView.findViewById(R.id.list_of_cards);
        // A layout that contains list_of_cards has one column. Otherwise the left and right lists
        // are used, and cards go into the left one first.
        if (listOfCards != null) {
            this.listContainer = (LinearLayout) listOfCards;
        } else {
            this.leftList = (LinearLayout) fragmentView.findViewById(R.id.list_of_cards_left);
            this.rightList = (LinearLayout) fragmentView.findViewById(R.id.list_of_cards_right);
            this.listContainer = this.leftList;
        }

        final int exerciseCount = DrillNumber.getExerciseCount(this.level, this.chapter);
        String[] titles = null;
        // Descriptions come from an array resource named after level and chapter, e.g.
        // l2_c3_drills for level 2, chapter 3. If no such array exists the id is 0 and titles
        // stays null.
        int titlesId = MultiTypeHolder.getResourceIdByName("l" + this.level + "_c"+ this.chapter + "_drills", "array");
        if (titlesId != 0) {
            titles = getResources().getStringArray(titlesId);
        }
        String[] topics = new String[exerciseCount];
        // Card titles are drill-type names, looked up as drill_type_ plus the type of the drill at
        // position i + 1.
        for (int i = 0; i < exerciseCount; i++) {
            topics[i] = MultiTypeHolder.getStringByName("drill_type_" + DrillNumber.getDrillType(DrillNumber.makeDrillId(this.level, this.chapter, i + 1)));
        }
        int[] icons = new int[exerciseCount];
        for (int i = 0; i < exerciseCount; i++) {
            // Recognition drill types get the recognition icon; every other type gets the spelling
            // icon.
            boolean isRecognition = ChainSolver.isRecognition(DrillNumber.getDrillType(DrillNumber.makeDrillId(this.level, this.chapter, i + 1)));
            icons[i] = isRecognition ? R.drawable.drill_recognition : R.drawable.drill_spelling;
        }

        // The theory card always comes first in the single or left list, so drill cards in that
        // list start at child 1.
        TheoryCardClickListener onClickListener = new TheoryCardClickListener(4, this);
        View card = layoutInflater.inflate(R.layout.card_theory, this.listContainer, false);
        card.setOnClickListener(onClickListener);
        int tint = AppUtils.resolveThemeData(R.attr.App_CardBackgroundIconTint, activity);
        if(tint != 0) {
            AppUtils.tintImage((ImageView) card.findViewById(R.id.continue_card_background), tint);
        }
        final View cardCopyContent = card.findViewById(R.id.card_content);
        // Sizes the background image to the content height once layout has given the content a
        // height. Passes that report a height of 0 are skipped, and the listener stays registered
        // until a later pass.
        cardCopyContent.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (cardCopyContent.getHeight() == 0) {
                            // not yet laid out
                            return;
                        }
                        View blurredBackground = card.findViewById(R.id.continue_card_background);
                        ViewGroup.LayoutParams params = blurredBackground.getLayoutParams();
                        params.height = cardCopyContent.getHeight();
                        blurredBackground.setLayoutParams(params);
                        // Removed after its first sized pass so later layouts do not redo the
                        // work. continueCard is assigned below before the card is added, so it is
                        // already set when this runs.
                        continueCard.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
        continueCard = card;
        this.listContainer.addView(card);

        for (int i = 0; i < exerciseCount; i++) {
            // In two columns the first exerciseCount / 2 drills go left. With 7 drills, 7 / 2 = 3,
            // so drills 1 to 3 sit under the theory card and drills 4 to 7 go right.
            if (this.rightList != null && i == exerciseCount / 2) {
                this.listContainer = this.rightList;
            }
            int position = i + 1;
            String title = topics[i];
            // A missing array, or one shorter than the drill count, gives an empty description
            // instead of an index error.
            String description = titles != null && titles.length > i ? titles[i] : "";
            int icon = icons[i];
            CardClickListener onCardClickListener = new CardClickListener(this, position, 3);
            int drillNumber = DrillNumber.makeDrillId(this.level, this.chapter, position);
            int stars = DrillNumber.getStars(drillNumber);
            int score = DrillNumber.getScore(drillNumber);
            String number = String.format(getResources().getString(R.string.drill_number),
                    String.valueOf(position)).concat("\u00a0");
            View drillCard = layoutInflater.inflate(R.layout.card_drill_score_stars, this.listContainer, false);
            bindCard(drillCard, number, title, description, stars, score, icon, starTint, onCardClickListener, isDrillAvailable(drillNumber), false, getContext());
            this.listContainer.addView(drillCard);
        }

        // Add helper overlays, if needed
        if(isAdded()) {
            // Collects the helper overlays that have not been shown yet. The section-score overlay
            // is added only once the chapter score is above zero.
            ArrayList<String> toShow = new ArrayList<String>();
            if(!TipManager.isTipShown(1, "overlay_helper_drills_theory")) {
                toShow.add("overlay_helper_drills_theory");
            }
            if(!TipManager.isTipShown(1, "overlay_helper_drills_stars")) {
                toShow.add("overlay_helper_drills_stars");
            }
            if (DrillNumber.getLevelScore(this.level, this.chapter) > 0 && !TipManager.isTipShown(1, "overlay_helper_section_score")) {
                toShow.add("overlay_helper_section_score");
            }
            if(!toShow.isEmpty()) {
                // Clears the saved scroll position, then posts the overlays to run later on the
                // view's message queue.
                this.clearSavedScrollState();
                fragmentView.post(new TaskRunnable(20, this, toShow));
            }

        }
	}

    @Override
    public final void scrollTo2(int count) {
        // Only counts 0, 1 and 3 trigger a refresh; any other count is ignored, as is a call made
        // while the fragment is not added.
        if((count == 0 || count == 3 || count == 1) && isAdded()) {
            updateScore();
            if(rendered) {
                if (this.leftList == null) {
                    // In one column, child 0 is the theory card, so child i is drill position i.
                    for (int i = 1; i < this.listContainer.getChildCount(); i++) {
                        updateDrillCard(this.listContainer.getChildAt(i), i);
                    }
                } else {
                    // In two columns the position counter runs on from the left list, where child
                    // 0 is skipped as the theory card, into the right list. With 7 drills, left
                    // children 1 to 3 become positions 1 to 3, and right children 0 to 3 become
                    // positions 4 to 7.
                    int cardPosition = 0;
                    for (int i = 1; i < this.leftList.getChildCount(); i++) {
                        updateDrillCard(this.leftList.getChildAt(i), ++cardPosition);
                    }
                    for (int i = 0; i < this.rightList.getChildCount(); i++) {
                        updateDrillCard(this.rightList.getChildAt(i), ++cardPosition);
                    }
                }
            }
        }
    }

}
