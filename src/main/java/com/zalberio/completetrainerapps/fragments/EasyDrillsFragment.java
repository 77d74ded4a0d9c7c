/*
 * Builds one chapter's easy-drill screen: a continue card first, then one card per drill, in
 * either a single column or split across left and right columns, depending on which list ids the
 * inflated layout contains. onContentReady creates the cards and binds each one's stars, score and
 * lock state through bindDrillCard. scrollTo2 later rebinds the same cards in place and works out
 * each drill position from the child index. It therefore depends on the column fields that
 * onContentReady sets. startDrill maps a 1-based card position to a drill id and opens either the
 * theory screen or the drill.
 */
package com.zalberio.completetrainerapps.fragments;

import android.content.res.Resources;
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
import unnamed.ChainSolver;
import unnamed.EasyDrill;
import unnamed.CardClickListener;
import unnamed.MultiTypeHolder;
import unnamed.NavigationManager;
import unnamed.Screen;
import unnamed.TaskRunnable;
import unnamed.TipManager;
import unnamed.TheoryCardClickListener;
import unnamed.DrawableLoader;

/**
 * The selection screen for easy drills.
 * Shows a list of cards.
 */
public class EasyDrillsFragment extends FlexibleSpaceFragment {

    /**
     * Taken from the "chapter" argument; it falls back to 1 when there are no arguments or the key
     * is missing.
     */
    public int chapter;
    /**
     * In a two-column layout leftColumn and rightColumn are both set. In a single-column layout
     * leftColumn stays null, which is the test scrollTo2 uses to choose how to walk the cards.
     */
    public LinearLayout leftColumn, rightColumn, currentColumn;
    /**
     * Secondary chapter colour, applied only to filled stars.
     */
    public int starTint;
    /**
     * Always the first child of the first column, so loops that rebind drill cards start at child
     * index 1.
     */
    public View continueCard;

    /**
     * Position 0 opens the theory screen with the chapter's drill id. Any other position is
     * shifted by EASY_DRILL_OFFSET before the drill is shown.
     */
    public final void startDrill(int drillPosition) {
        int drillNumber = EasyDrill.toDrillId(chapter, drillPosition);
        if(drillPosition == 0) {
            // Position 0 is the theory card
            Bundle bundle = new Bundle();
            bundle.putInt("drillNumber", drillNumber);
            bundle.putBoolean("isAnEasyDrill", true);
            NavigationManager.getInstance().goToScreen2(Screen.THEORY, uuid, bundle);
        } else
            MultiTypeHolder.showDrill(drillNumber + MultiTypeHolder.EASY_DRILL_OFFSET, 0, uuid);
    }

    /**
     * Star views are looked up by the names card_star1 to card_star5. For example, 3 stars gives
     * filled stars 1 to 3 and empty stars 4 and 5.
     */
    public final void bindDrillCard(View drillView, int drillPosition) {
        int drillNumber = EasyDrill.toDrillId(chapter, drillPosition);
        int stars = EasyDrill.getDrillStars(drillNumber);
        for(int i = 1; i <= 5; i++) {
            ImageView imageView = drillView.findViewById(MultiTypeHolder.getResourceIdByName("card_star" + i, "id"));
            if(stars >= i) {
                imageView.setImageResource(R.drawable.ic_star_1);
                AppUtils.tintImage(imageView, starTint);
            } else {
                imageView.setImageResource(R.drawable.ic_star_0);
                // A resolved value of 0 means the theme gives no tint, so any earlier colour
                // filter is cleared instead. This matters because the same views are rebound.
                int empytStarTint = AppUtils.resolveThemeData(R.attr.App_CardDrillStarTint, activity);
                if(empytStarTint != 0) {
                    AppUtils.tintImage(imageView, empytStarTint);
                } else {
                    imageView.setColorFilter(null);
                }
            }
        }
        TextView scoreText = drillView.findViewById(R.id.card_score);
        int score = EasyDrill.getDrillScore(drillNumber);
        // A score of 0 or less shows the placeholder string instead of a number.
        if(score > 0)
            scoreText.setText(score + "");
        else
            scoreText.setText(R.string.no_score_placeholder);

        // A drill counts as unlocked under free progression or when its chapter is unlocked.
        boolean unlocked = app.appInfo.freeProgression || EasyDrill.isChapterUnlocked(chapter);
        // True for every drill of chapter 1, and only for drill 1 of chapters 4 and 12.
        boolean isFirstOfEachChapter = chapter == 1 || ((chapter == 4 || chapter == 12) && drillPosition == 1);
        // An unlocked card still keeps its lock until the license state is known, unless
        // isFirstOfEachChapter holds. For example, chapter 4 position 2 stays hatched while the
        // license is unknown.
        if(unlocked && (app.activityTracker.licenseStateKnown || isFirstOfEachChapter)) {
            // Remove the hatched pattern and the lock
            FrameLayout cardSelector = drillView.findViewById(R.id.card_selector);
            cardSelector.setForeground(null);
            drillView.findViewById(R.id.card_lock).setVisibility(View.GONE);
        } else {
            // Restore the hatched pattern and the lock
            FrameLayout cardSelector = drillView.findViewById(R.id.card_selector);
            Resources resources = getResources();
            int hatchingResId = AppUtils.resolveThemeResourceId(R.attr.App_HatchingLockedSelector, activity);
            cardSelector.setForeground(DrawableLoader.load(resources, hatchingResId, null));
            ImageView lockView = drillView.findViewById(R.id.card_lock);
            lockView.setVisibility(View.VISIBLE);
            int tint = AppUtils.resolveThemeData(R.attr.App_CardLockTint, activity);
            if(tint != 0) {
                AppUtils.tintImage(lockView, tint);
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if(getArguments() != null)
            chapter = getArguments().getInt("chapter", 1);
        else
            chapter = 1;
        int headerTint = MultiTypeHolder.getEasyChapterColor(chapter, activity);
        fragmentView = inflateFragment(R.layout.fragment_base_flexiblespace, R.layout.fragment_flexible_cards, container, headerTint);
        starTint = MultiTypeHolder.getSecondaryEasyChapterColor(chapter, activity);
        initViews(false);
        // The header's right text shows the chapter score, and this fragment is its click
        // listener, so a tap reaches onClick.
        setRightText(String.format(getResources().getString(R.string.score), String.valueOf(EasyDrill.getChapterScore(chapter))), this);
        showContent(0);
        return fragmentView;
    }

    @Override
    public final String getTitle() {
        return String.format(getResources().getString(R.string.chapter_number), String.valueOf(chapter));
    }

    @Override
    public final String getSubtitle() {
        return getResources().getString(R.string.title_easychapters);
    }

    @Override
    public final String getPageKey() {
        return "easy";
    }

    @Override
    public final String getExtraTitle() {
        return String.format(getResources().getString(R.string.share_easy_score_chapter), chapter, String.valueOf(EasyDrill.getChapterScore(chapter)));
    }

    @Override
    public final void onClick(View view) {
        if(isAdded() && view.getId() == R.id.flexible_space_right_text) {
            // Submits to the leaderboard for this chapter, only while the fragment is attached.
            CETActivity.submitLeaderboardScore(2, uuid, chapter, 0);
        }
    }

    @Override
    public final void scrollTo2(int reason) {
        // Only reasons 0, 1 and 3 refresh the score and cards; every other reason is ignored.
        if(reason == 0 || reason == 3 || reason == 1) {
            if(isAdded()) {
                setRightText(String.format(getResources().getString(R.string.score), String.valueOf(EasyDrill.getChapterScore(chapter))), this);
                // The cards and column fields exist only after onContentReady, so the rebind is
                // skipped until the view has rendered.
                if(rendered) {
                    if(leftColumn == null) {
                        // Single column: child i is drill position i, because index 0 holds the
                        // continue card.
                        for (int i = 1; i < currentColumn.getChildCount(); i++) {
                            View drillView = currentColumn.getChildAt(i);
                            bindDrillCard(drillView, i);
                        }
                    } else {
                        // Two columns: the position keeps counting across both columns. Left
                        // starts at index 1 to skip the continue card, and right starts at 0. For
                        // example, with 7 drills, left holds drills 1 to 3 and right holds drills
                        // 4 to 7.
                        int position = 0;
                        for (int i = 1; i < leftColumn.getChildCount(); i++) {
                            position++;
                            View drillView = leftColumn.getChildAt(i);
                            bindDrillCard(drillView, position);
                        }
                        for (int i = 0; i < rightColumn.getChildCount(); i++) {
                            position++;
                            View drillView = rightColumn.getChildAt(i);
                            bindDrillCard(drillView, position);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onContentReady() {
        View cardsView = fragmentView.findViewById(R.id.list_of_cards);
        if(cardsView != null) {
            currentColumn = (LinearLayout) cardsView;
        } else {
            leftColumn = fragmentView.findViewById(R.id.list_of_cards_left);
            rightColumn = fragmentView.findViewById(R.id.list_of_cards_right);
            currentColumn = leftColumn;
        }

        int size = EasyDrill.getChapterSize(chapter);
        // Descriptions come from the array resource "easy_c<chapter>_drills" and must have at
        // least one entry per drill.
        int arrayId = MultiTypeHolder.getResourceIdByName("easy_c" + chapter + "_drills", "array");
        String[] descriptions = getResources().getStringArray(arrayId);
        String[] types = new String[size];
        for(int i = 0; i < size; i++) {
            // Drill ids are 1-based positions, so entry i is the label for drill i + 1.
            types[i] = MultiTypeHolder.getStringByName("drill_type_" + EasyDrill.getDrillType(EasyDrill.toDrillId(chapter, i + 1)));
        }
        // The continue card opens theory through a listener created with code 6.
        View.OnClickListener onClickListener = new TheoryCardClickListener(6, this);
        continueCard = layoutInflater.inflate(R.layout.card_theory, currentColumn, false);
        continueCard.setOnClickListener(onClickListener);
        int backgroundIconTintTint = AppUtils.resolveThemeData(R.attr.App_CardBackgroundIconTint, activity);
        if(backgroundIconTintTint != 0) {
            ImageView background = continueCard.findViewById(R.id.continue_card_background);
            AppUtils.tintImage(background, backgroundIconTintTint);
        }
        // Once laid out, resize the background to the height of the content
        final View finalContinueCard = continueCard;
        final View finalContentView = continueCard.findViewById(R.id.card_content);
        finalContentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // While the content has no height yet, wait for a later layout pass
                if(finalContentView.getHeight() != 0) {
                    View background = finalContinueCard.findViewById(R.id.continue_card_background);
                    ViewGroup.LayoutParams params = background.getLayoutParams();
                    params.height = finalContentView.getHeight();
                    background.setLayoutParams(params);
                    continueCard.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        // The continue card is added before any drill card, which is what the index offsets in
        // scrollTo2 rely on.
        currentColumn.addView(continueCard);
        for(int i = 0; i < size; i++) {
            // The switch happens at size / 2 using integer division, so with an odd count the
            // right column gets the extra card. For example, 7 drills puts 3 on the left and 4 on
            // the right.
            if(rightColumn != null && i == size / 2)
                currentColumn = rightColumn;

            int drillNumber = i + 1;
            String drillName = types[i];
            String drillGoal = descriptions[i];
            int drillType = EasyDrill.getDrillType(EasyDrill.toDrillId(chapter, drillNumber));
            int graphicsDrillTypeResId;
            // Recognition drills get the recognition image; every other drill type gets the
            // spelling image.
            if(ChainSolver.isRecognition(drillType)) {
                graphicsDrillTypeResId = R.drawable.drill_recognition;
            } else {
                graphicsDrillTypeResId = R.drawable.drill_spelling;
            }
            onClickListener = new CardClickListener(this, drillNumber, 5);
            View card = layoutInflater.inflate(R.layout.card_drill_score_stars, currentColumn, false);
            ((TextView) card.findViewById(R.id.card_drill_number)).setText(String.format(getResources().getString(R.string.drill_number), String.valueOf(drillNumber)).concat("\u00a0"));
            ((TextView) card.findViewById(R.id.card_title)).setText(drillName);
            ((TextView) card.findViewById(R.id.card_text)).setText(MultiTypeHolder.getInstance().formatMarkup(drillGoal, false));
            ImageView imageView = card.findViewById(R.id.card_image);
            imageView.setImageResource(graphicsDrillTypeResId);
            int drillImageTint = AppUtils.resolveThemeData(R.attr.App_CardDrillImageTint, activity);
            if(drillImageTint != 0) {
                AppUtils.tintImage(imageView, drillImageTint);
            }
            card.setOnClickListener(onClickListener);
            // Binding uses the same 1-based position that scrollTo2 recomputes, so both paths
            // resolve the same drill id.
            bindDrillCard(card, drillNumber);
            currentColumn.addView(card);
        }

        // Each helper tip is queued only if it has not been shown. The section-score tip also
        // needs a chapter score above 0.
        if(isAdded()) {
            ArrayList<String> tips = new ArrayList<>();
            if(!TipManager.isTipShown(1, "overlay_helper_drills_theory")) {
                tips.add("overlay_helper_drills_theory");
            }
            if(!TipManager.isTipShown(1, "overlay_helper_drills_stars")) {
                tips.add("overlay_helper_drills_stars");
            }
            if(EasyDrill.getChapterScore(chapter) > 0 && !TipManager.isTipShown(1, "overlay_helper_section_score")) {
                tips.add("overlay_helper_section_score");
            }
            if(!tips.isEmpty()) {
                clearSavedScrollState();
                // Posting runs the tip task later on the UI thread, after the cards just added.
                fragmentView.post(new TaskRunnable(21, this, tips));
            }
        }
    }
}
