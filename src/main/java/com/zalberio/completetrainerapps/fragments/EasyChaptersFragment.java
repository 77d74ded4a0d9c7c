/*
 * Lists the twelve chapters of the easy section as cards, each showing a completion percent, its
 * lock state and a perfect badge, with the total easy score as the header text. onContentReady
 * builds the cards into one list or splits them across two columns. bindChapterCard fills in the
 * progress and lock parts of a card, and scrollTo2 reuses it to refresh every card in place.
 * Clicking the score text submits it to a leaderboard.
 */
package com.zalberio.completetrainerapps.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;

import unnamed.AppUtils;
import unnamed.CardClickListener;
import unnamed.DrawableLoader;
import unnamed.EasyDrill;
import unnamed.TaskRunnable2;
import unnamed.MultiTypeHolder;
import unnamed.TipManager;

public class EasyChaptersFragment extends FlexibleSpaceFragment {

    /**
     * listContainer is the list that new cards go to; leftList and rightList stay null in the
     * one-column layout.
     */
    public LinearLayout listContainer, leftList, rightList;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Calls the super
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Inflate the layout
		fragmentView = inflateFragment(R.layout.fragment_base_flexiblespace, R.layout.fragment_flexible_cards, container);
		
		// Initialize views
		initViews(false);

        // Shows the total easy score, which onClick treats as the leaderboard button.
        setRightText(String.format(getResources().getString(R.string.score), String.valueOf(EasyDrill.getTotalScore())), this);

        showContent(0);

		return fragmentView;
	}

    @Override
    public final String getPageKey() {
        // One fixed key shared by the whole easy section.
        return "easy";
    }

	@Override
	public final void onContentReady() {
        // Load categories
        View listOfCards = fragmentView.findViewById(R.id.list_of_cards);
        // The layout has one column when list_of_cards exists; otherwise cards go into the left
        // list first.
        if (listOfCards != null) {
            listContainer = (LinearLayout) listOfCards;
        } else {
            this.leftList = (LinearLayout) fragmentView.findViewById(R.id.list_of_cards_left);
            this.rightList = (LinearLayout) fragmentView.findViewById(R.id.list_of_cards_right);
            listContainer = this.leftList;
        }

        String chapterTitle = getResources().getString(R.string.chapter_number);
        // The subtitle array needs at least 12 entries, one per chapter, or the indexing below
        // throws.
        String[] chapterSubtitles = getResources().getStringArray(R.array.easy_chapters);
        for (int i = 0; i < 12; i++) {
            int chapter = i + 1;
            // In two columns, chapters 1 to 6 go left and chapters 7 to 12 go right.
            if (this.rightList != null && i == 6) {
                listContainer = this.rightList;
            }
            String number = String.format(chapterTitle, String.valueOf(chapter));
            String subtitle = chapterSubtitles[i];
            // The listener gets the zero-based index i, while bindChapterCard gets the one-based
            // chapter number.
            CardClickListener onClickListener = new CardClickListener(this, i, 4);
            View card = layoutInflater.inflate(R.layout.card_chapter, listContainer, false);
            ((TextView) card.findViewById(R.id.card_chapter_number)).setText(number.concat("\u00a0"));
            ((TextView) card.findViewById(R.id.card_title)).setText(subtitle);
            card.setOnClickListener(onClickListener);
            bindChapterCard(card, chapter);
            listContainer.addView(card);
        }

        // Add helper overlays, if needed
        if (isAdded() && EasyDrill.getTotalScore() > 0 && !TipManager.isTipShown(1, "overlay_helper_section_score")) {
            // The overlay is offered only when some easy score exists and the tip has not been
            // shown. Saved scroll state is cleared before it is posted.
            this.clearSavedScrollState();
            fragmentView.post(new TaskRunnable2(22, this));
        }
	}

    public final void bindChapterCard(View card, int chapter) {
        int chapterColor = MultiTypeHolder.getEasyChapterColor(1, activity);
        ImageView completionBar0 = (ImageView) card.findViewById(R.id.card_completion_bar_0);
        // The width from the empty bar's layout params serves as the full length of the progress
        // bar.
        int completionBarWidth = completionBar0.getLayoutParams().width;

        int percent = EasyDrill.getChapterCompletionPercent(chapter);

        ImageView completionBar = (ImageView) card.findViewById(R.id.card_completion_bar_1);
        completionBar.setBackgroundColor(chapterColor);
        ViewGroup.LayoutParams params = completionBar.getLayoutParams();
        // Multiplying before dividing keeps more precision in integer math. A 250-pixel bar at 45%
        // gives 250 * 45 / 100 = 112, where dividing first would give 90.
        params.width = completionBarWidth * percent / 100;
        completionBar.setLayoutParams(params);

        ((TextView) card.findViewById(R.id.card_completion_text)).setText(percent + "%");

        // A chapter is open when progression is free or the chapter is unlocked. Each branch below
        // sets both the overlay and the lock visibility, so a rebound card follows a change in
        // either direction.
        boolean available = app.appInfo.freeProgression || EasyDrill.isChapterUnlocked(chapter);

        FrameLayout selector = (FrameLayout) card.findViewById(R.id.card_selector);
        if(!available) {
            selector.setForeground(DrawableLoader.load(getResources(), AppUtils.resolveThemeResourceId(R.attr.App_HatchingLockedSelector, activity), null));
            ImageView lockImage = (ImageView) card.findViewById(R.id.card_lock);
            lockImage.setVisibility(View.VISIBLE);
            int tint = AppUtils.resolveThemeData(R.attr.App_CardLockTint, activity);
            if(tint != 0) {
                AppUtils.tintImage(lockImage, tint);
            }
        } else {
            selector.setForeground(null);
            card.findViewById(R.id.card_lock).setVisibility(View.GONE);
        }

        // The badge shows only for an open chapter whose 5-star percent is exactly 100, and its
        // background is then tinted with the chapter color.
        boolean isPerfect = available && EasyDrill.getChapter5StarPercent(chapter) == 100;
        TextView perfect = (TextView) card.findViewById(R.id.card_perfect);
        if(isPerfect) {
            perfect.getBackground().setColorFilter(chapterColor, PorterDuff.Mode.SRC_IN);
        }
        perfect.setVisibility(isPerfect ? View.VISIBLE : View.GONE);
    }

    @Override
    public final String getExtraTitle() {
        return String.format(getResources().getString(R.string.share_easy_score), String.valueOf(EasyDrill.getTotalScore()));
    }

    @Override
    public final void onClick(View v) {
        if(!isAdded())
            return;
        // Only the score text reacts, submitting the total with zero for level and chapter.
        if(v.getId() == R.id.flexible_space_right_text) {
            // Submit the leaderboard score
            CETActivity.submitLeaderboardScore(2, uuid, 0, 0);
        }
    }

    @Override
    public final void scrollTo2(int count) {
        // Refreshes only for counts 0 and 3 while the fragment is added; count 1, which
        // DrillsFragment also handles, is ignored here.
        if((count == 0 || count == 3) && isAdded()) {
            setRightText(String.format(getResources().getString(R.string.score), String.valueOf(EasyDrill.getTotalScore())), this);
            if(rendered) {
                if (this.leftList == null) {
                    // There is no theory card here, so child i of the single list is chapter i +
                    // 1.
                    for (int i = 0; i < this.listContainer.getChildCount(); i++) {
                        bindChapterCard(this.listContainer.getChildAt(i), i + 1);
                    }
                } else {
                    // In two columns the chapter counter carries on from the left list into the
                    // right one, giving chapters 1 to 6 and then 7 to 12.
                    int chapter = 0;
                    for (int i = 0; i < this.leftList.getChildCount(); i++) {
                        bindChapterCard(this.leftList.getChildAt(i), ++chapter);
                    }
                    for (int i = 0; i < this.rightList.getChildCount(); i++) {
                        bindChapterCard(this.rightList.getChildAt(i), ++chapter);
                    }
                }
            }
        }
    }

}
