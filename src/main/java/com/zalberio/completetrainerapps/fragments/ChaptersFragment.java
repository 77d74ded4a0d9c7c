/*
 * Shows the chapters of one level as cards, each with a completion bar, percentage, lock state and
 * a perfect badge, in one column or two. The level comes from the fragment arguments (default 1)
 * and drives everything else: action bar and bar colours, the name of the title array, the chapter
 * count, the header score and the page key. onContentReady inflates one card per chapter and fills
 * its static text. bindChapterCard draws the progress parts and is called again from scrollTo2 to
 * refresh every card in position order.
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
import unnamed.ChapterCardListener;
import unnamed.DrawableLoader;
import unnamed.DrillNumber;
import unnamed.MultiTypeHolder;
import unnamed.Sampling;
import unnamed.TaskRunnable2;
import unnamed.TipManager;

public class ChaptersFragment extends FlexibleSpaceFragment {

    /**
     * The 1-based level whose chapters are shown; it is read from arguments in onCreateView and is
     * 1 when no level is given.
     */
    public int level;

    /**
     * Set in onCreateView before any card is bound; it colours the completion fill and the perfect
     * badge.
     */
    public int barColor;

    public LinearLayout leftList;
    public LinearLayout rightList;
    public LinearLayout currentList;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (getArguments() != null) {
            level = getArguments().getInt("level", 1);
        } else {
            level = 1;
        }

        fragmentView = inflateFragment(R.layout.fragment_base_flexiblespace,
                R.layout.fragment_flexible_cards, container, MultiTypeHolder.getActionBarLevelColor(level, activity));

        barColor = MultiTypeHolder.getSecondaryLevelColor(level, activity);

        initViews(false);

        setRightText(String.format(getResources().getString(R.string.score),
                String.valueOf(DrillNumber.getChapterScore(level))), this);

        showContent(0);

        return fragmentView;
    }

    @Override
    public final void onContentReady() {
        currentList = fragmentView.findViewById(R.id.list_of_cards);
        if (currentList != null) {
            // Single-column layout
        } else {
            // Two-column layout
            leftList = fragmentView.findViewById(R.id.list_of_cards_left);
            rightList = fragmentView.findViewById(R.id.list_of_cards_right);

            currentList = leftList;
        }

        // Show cards
        String[] titles = null;
        String chapterNumbers = getResources().getString(R.string.chapter_number);

        // The titles array is looked up by a name built from the level; for example, level 3 looks
        // for an array named l3_chapters. If no such array exists, the id is 0, titles stay null
        // and every card gets an empty title.
        int id = MultiTypeHolder.getResourceIdByName(
                "l" + String.valueOf(level) + "_chapters",
                "array"
        );
        if (id != 0) {
            titles = getResources().getStringArray(id);
        }

        int chapters = DrillNumber.getLevelCount(level);
        for (int index = 0; index < chapters; index++) {
            // The split uses (chapters+1)/2, so an odd count puts the extra card on the left. For
            // example, 7 chapters give 4 left and 3 right.
            if (rightList != null && index == (chapters+1)/2) {
                // The second half of the cards goes into the right list
                currentList = rightList;
            }
            int chapter = index+1;

            String chapterNumber = String.format(chapterNumbers, String.valueOf(chapter));
            String title = "";
            if (titles != null && titles.length > index) {
                title = titles[index];
            }

            // The listener is given the 0-based index, whereas bindChapterCard takes the 1-based
            // chapter number.
            ChapterCardListener listener = new ChapterCardListener(this, index, 0);
            View card = layoutInflater.inflate(R.layout.card_chapter, currentList, false);
            TextView cardChapterNumberView = card.findViewById(R.id.card_chapter_number);
            cardChapterNumberView.setText(chapterNumber+"\u00A0");
            TextView cardTitleView = card.findViewById(R.id.card_title);
            cardTitleView.setText(title);
            card.setOnClickListener(listener);
            bindChapterCard(card, chapter);
            currentList.addView(card);
        }

        // Show the score overlay helper if it hasn't been shown yet
        if (isAdded()) {
            // The section score tip is posted only when the level has a positive score and the tip
            // has not yet been shown.
            if (DrillNumber.getChapterScore(level) > 0
                    && !TipManager.isTipShown(1, "overlay_helper_section_score")) {
                clearSavedScrollState();
                fragmentView.post(new TaskRunnable2(
                        11,
                        ChaptersFragment.this));
            }
        }
    }

    @Override
    public final void onClick(View v) {
        if (!isAdded()) {
            return;
        }

        switch (v.getId()) {
            case R.id.flexible_space_right_text:
                // Tapping the header score submits the level's score to the leaderboard.
                CETActivity.submitLeaderboardScore(1, uuid, level, 0);
                break;
        }
    }

    @Override
    public final String getPageKey() {
        // The key is built from createdArguments rather than the level field, with 1 as the
        // fallback when there are no arguments.
        return Sampling.concat("level", createdArguments != null ? createdArguments.getInt("level", 1) : 1);
    }

    @Override
    public final String getTitle() {
        return String.format(getResources().getString(R.string.level_number), level);
    }

    @Override
    public final String getExtraTitle() {
        return String.format(getResources().getString(R.string.share_score_level), level,
                String.valueOf(DrillNumber.getChapterScore(level)));
    }

    @Override
    public final void scrollTo2(int extra) {
        // Only extras 0 and 3 trigger a refresh, and only while the fragment is attached.
        if (!(extra == 0 || extra == 3) || !isAdded()) {
            return;
        }

        // Set the right text and refresh the view
        setRightText(String.format(getResources().getString(R.string.score),
                String.valueOf(DrillNumber.getChapterScore(level))), this);

        if (!rendered) {
            return;
        }

        if (leftList == null) {
            // Update scores
            for (int i = 0; i < currentList.getChildCount(); i++) {
                View card = currentList.getChildAt(i);
                bindChapterCard(card, i+1);
            }
        } else {
            // k runs on from the left column into the right one, so the right column's cards get
            // the following chapter numbers.
            int k = 0;
            for (int i = 0; i < leftList.getChildCount(); i++) {
                k++;
                View card = leftList.getChildAt(i);
                bindChapterCard(card, k);
            }

            for (int i = 0; i < rightList.getChildCount(); i++) {
                k++;
                View card = rightList.getChildAt(i);
                bindChapterCard(card, k);
            }
        }
    }

    public final void bindChapterCard(View cardView, int chapter) {
        ImageView completionBarView0 = cardView.findViewById(R.id.card_completion_bar_0);
        // The layout width of the background bar serves as 100% for the fill bar.
        int maxWidth = completionBarView0.getLayoutParams().width;

        // Completion bar
        int percent = DrillNumber.getCompletionPercent(level, chapter);
        ImageView completionBarView1 = cardView.findViewById(R.id.card_completion_bar_1);
        completionBarView1.setBackgroundColor(barColor);
        ViewGroup.LayoutParams layoutParams = completionBarView1.getLayoutParams();
        // The multiplication comes before the integer division so small values are not cut to
        // zero. For example, 40% of a 200 px bar gives 40*200/100 = 80 px.
        layoutParams.width = percent*maxWidth/100;
        completionBarView1.setLayoutParams(layoutParams);
        TextView completionTextView = cardView.findViewById(R.id.card_completion_text);
        completionTextView.setText(String.format("%s%%", percent));

        // Locked/unlocked card
        boolean unlocked = app.appInfo.freeProgression
                || DrillNumber.isUnlocked(level, chapter);
        FrameLayout selectorLayer = cardView.findViewById(R.id.card_selector);
        ImageView lock = cardView.findViewById(R.id.card_lock);
        // Both branches set the foreground and the lock visibility, because scrollTo2 rebinds the
        // same views and must undo an earlier locked state.
        if (!unlocked) {
            selectorLayer.setForeground(DrawableLoader.load(
                    getResources(),
                    AppUtils.resolveThemeResourceId(R.attr.App_HatchingLockedSelector, activity),
                    null
            ));
            lock.setVisibility(View.VISIBLE);
            int tintColor = AppUtils.resolveThemeData(R.attr.App_CardLockTint, activity);
            if (tintColor != 0) {
                AppUtils.tintImage(lock, tintColor);
            }
        } else {
            selectorLayer.setForeground(null);
            lock.setVisibility(View.GONE);
        }

        // 100% badge
        TextView perfectTextView = cardView.findViewById(R.id.card_perfect);
        int percent100 = DrillNumber.getFiveStarPercent(level, chapter);
        boolean showPerfectBadge = percent100 == 100;
        // The badge background is tinted with the level colour only when it is shown; otherwise
        // the badge is hidden.
        if (showPerfectBadge) {
            perfectTextView.getBackground().setColorFilter(
                    barColor, PorterDuff.Mode.SRC_IN);
        }
        perfectTextView.setVisibility(showPerfectBadge ? View.VISIBLE : View.GONE);
    }
}
