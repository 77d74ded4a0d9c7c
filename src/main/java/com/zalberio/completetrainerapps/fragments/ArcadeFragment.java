/*
 * Builds the arcade screen: one card per arcade drill, showing its number, type name, title,
 * image, best score and lock state. onCreateView picks one of two modes. In recycler mode the
 * cards become ArcadeCardItem objects for an ItemAdapter, and onContentReady is called at once.
 * Otherwise showContent(0) is called, and onContentReady inflates card views into one list or two
 * column lists. Afterwards, scrollTo2 refreshes the header's total score and rebinds each inflated
 * card through bindCardAt. bindCardAt calls bindArcadeCard in score-only mode, so only the score
 * and lock parts change. Tapping the header score submits a leaderboard score.
 */
package com.zalberio.completetrainerapps.fragments;

import android.content.Context;
import android.content.res.Resources;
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

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.AppHolder;
import unnamed.ArcadeCardItem;
import unnamed.ArcadeCardListener;
import unnamed.ArcadeDrill;
import unnamed.ChainSolver;
import unnamed.DrawableLoader;
import unnamed.ItemAdapter;
import unnamed.MultiTypeHolder;
import unnamed.Sampling;
import unnamed.TaskRunnable2;
import unnamed.TipManager;

public class ArcadeFragment extends FlexibleSpaceFragment {

    /**
     * Set once in onCreateView and then used by onContentReady and scrollTo2 to choose between
     * adapter items and inflated card views.
     */
    public boolean useRecyclerLayout;
    /**
     * Created and filled only in recycler mode; it stays null in column mode.
     */
    public ArrayList<ArcadeCardItem> cardItems;

    /**
     * leftList and rightList are non-null only in the two-column layout; currentList is the single
     * list, or the column currently being filled, and ends up pointing at rightList once the split
     * index is passed.
     */
    public LinearLayout leftList;
    public LinearLayout rightList;
    public LinearLayout currentList;

    /**
     * With scoreOnly true, the number, titles, image and both listeners are left untouched, so the
     * caller may pass null and 0 for them. Only the score text and lock state are rewritten.
     */
    public static void bindArcadeCard(View view, String drillNumber, String drillTypeName, String title, int score,
            int image, ArcadeCardListener cardClickListener, ArcadeCardListener scoreClickListener, boolean unlocked,
            boolean scoreOnly, Context context) {
        if (!scoreOnly) {
            ((TextView) view.findViewById(R.id.card_drill_number)).setText(drillNumber);
            ((TextView) view.findViewById(R.id.card_title)).setText(drillTypeName);
            ((TextView) view.findViewById(R.id.card_text))
                    .setText(MultiTypeHolder.getInstance().formatMarkup(title, false));
            ImageView imageView = (ImageView) view.findViewById(R.id.card_image);
            imageView.setImageResource(image);
            // A resolved theme value of 0 means the image keeps its own colours.
            int imageTint = AppUtils.resolveThemeData(R.attr.App_CardDrillImageTint, context);
            if (imageTint != 0) {
                AppUtils.tintImage(imageView, imageTint);
            }
            view.setOnClickListener(cardClickListener);
            ((LinearLayout) view.findViewById(R.id.card_score_layout)).setOnClickListener(scoreClickListener);
        }
        // A score of zero or below shows the placeholder string instead of a number.
        String scoreText = score > 0 ? Sampling.concat("", score)
                : context.getResources().getString(R.string.no_score_placeholder);
        ((TextView) view.findViewById(R.id.card_score)).setText(scoreText);
        FrameLayout selectorLayer = (FrameLayout) view.findViewById(R.id.card_selector);
        // Rebinding reuses views, so an unlocked card must actively clear any hatching foreground
        // and hide the lock. The early return keeps the locked styling below for locked cards
        // only.
        if (unlocked) {
            selectorLayer.setForeground(null);
            view.findViewById(R.id.card_lock).setVisibility(View.GONE);
            return;
        }
        Resources resources = context.getResources();
        // A locked card gets the theme's hatching selector as a foreground over its content.
        selectorLayer.setForeground(DrawableLoader.load(
                resources,
                AppUtils.resolveThemeResourceId(R.attr.App_HatchingLockedSelector, context),
                null
        ));
        ImageView lock = (ImageView) view.findViewById(R.id.card_lock);
        lock.setVisibility(View.VISIBLE);
        int tintColor = AppUtils.resolveThemeData(R.attr.App_CardLockTint, context);
        if (tintColor != 0) {
            AppUtils.tintImage(lock, tintColor);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The adapter-backed layout is used only when both easy mode is on and the device is on
        // the AppUtils list.
        useRecyclerLayout = activity.setupHelper.isEasyMode() && AppUtils.isBlacklistedDevice();

        // In recycler mode no inner cards layout is inflated (id 0), because the RecyclerView
        // supplies the cards.
        fragmentView = inflateFragment(useRecyclerLayout ? R.layout.fragment_base_flexiblespace_recycler :
                R.layout.fragment_base_flexiblespace, useRecyclerLayout ? 0 : R.layout.fragment_flexible_cards,
                container, AppUtils.resolveThemeData(R.attr.App_ActionBarArcadeColor, activity));

        initViews(useRecyclerLayout);

        setRightText(String.format(getResources().getString(R.string.score),
                String.valueOf(ArcadeDrill.getTotalScore())), this);

        if (useRecyclerLayout) {
            cardItems = new ArrayList<>();
            // The top padding adds the listOfCards_paddingTop dimension to the existing top
            // padding rather than replacing it, which keeps any offset the inflated layout already
            // set.
            recyclerView.setPadding(
                    activity.getResources().getDimensionPixelSize(R.dimen.listOfCards_padding),
                    recyclerView.getPaddingTop()+activity.getResources().getDimensionPixelSize(R.dimen.listOfCards_paddingTop),
                    activity.getResources().getDimensionPixelSize(R.dimen.listOfCards_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.listOfCards_paddingBottom)
            );
            AppHolder.applyInsets(recyclerView, "RecyclerView", true, false,
                    true, true);
            // Recycler mode fills its items immediately; column mode goes through showContent(0)
            // instead.
            onContentReady();
        } else {
            showContent(0);
        }

        return fragmentView;
    }

    @Override
    public final void onContentReady() {
        if (!useRecyclerLayout) {
            // A layout with a single list_of_cards view means one column. Without it, the left and
            // right column views are looked up.
            currentList = fragmentView.findViewById(R.id.list_of_cards);
            if (currentList != null) {
                // Single-column layout
            } else {
                // Two-column layout
                leftList = fragmentView.findViewById(R.id.list_of_cards_left);
                rightList = fragmentView.findViewById(R.id.list_of_cards_right);

                currentList = leftList;
            }
        }

        // Drill titles, type names and images
        String[] titles = getResources().getStringArray(R.array.arcade_drills);

        // The arrays are indexed from 0, while drill numbers start at 1. For example, typeNames[0]
        // holds the type name of drill 1.
        String[] typeNames = new String[ArcadeDrill.DRILL_COUNT];
        for (int i = 1; i <= ArcadeDrill.DRILL_COUNT; i++) {
            typeNames[i-1] = MultiTypeHolder.getStringByName("drill_type_" + ArcadeDrill.getDrillType(i));
        }

        int[] images = new int[ArcadeDrill.DRILL_COUNT];
        for (int i = 1; i <= ArcadeDrill.DRILL_COUNT; i++) {
            images[i-1] = ChainSolver.isRecognition(ArcadeDrill.getDrillType(i)) ? R.drawable.drill_recognition : R.drawable.drill_spelling;
        }

        for (int index = 0; index < ArcadeDrill.DRILL_COUNT; index++) {
            // The split point comes from the titles array length, not DRILL_COUNT. With 9 titles,
            // 9/2 = 4, so cards at indices 0 to 3 go left and the rest go right.
            if (rightList != null && index == titles.length/2) {
                // The second half of the cards goes into the right list
                currentList = rightList;
            }
            int chapter = index+1;

            String drillTypeName = typeNames[index];
            String title = "";
            // When the titles array is shorter than the drill count, the card shows an empty
            // title.
            if (titles.length > index) {
                title = titles[index];
            }
            int image = images[index];

            // Both listeners receive the 1-based drill number; the third argument, 0 or 1,
            // separates a tap on the card from a tap on its score area.
            ArcadeCardListener cardClickListener = new ArcadeCardListener(this, chapter, 0);
            ArcadeCardListener scoreClickListener = new ArcadeCardListener(this, chapter, 1);
            ViewGroup listOfCards = currentList;

            String drillNumber = String.format(getResources().getString(R.string.arcade_drill_number), chapter);
            // A non-breaking space is appended after the formatted drill number.
            drillNumber += "\u00A0";

            if (useRecyclerLayout) {
                ArcadeCardItem cardItem = new ArcadeCardItem();
                cardItem.drillNumber = drillNumber;
                cardItem.drillTypeName = drillTypeName;
                cardItem.title = title;
                cardItem.score = ArcadeDrill.getScore(chapter);
                cardItem.image = image;
                cardItem.cardClickListener = cardClickListener;
                cardItem.scoreClickListener = scoreClickListener;
                // Drill 1 is always unlocked; every other drill is unlocked only when
                // licenseStateKnown is set.
                cardItem.unlocked = chapter == 1 || app.activityTracker.licenseStateKnown;
                cardItems.add(cardItem);
            } else {
                // The card is inflated against its parent for layout params but is not attached;
                // addView below attaches it.
                View card = layoutInflater.inflate(R.layout.card_drill_score_leaderboard, listOfCards, false);
                bindArcadeCard(card,
                        drillNumber,
                        drillTypeName,
                        title,
                        ArcadeDrill.getScore(chapter),
                        image,
                        cardClickListener,
                        scoreClickListener,
                        chapter == 1 || app.activityTracker.licenseStateKnown,
                        false,
                        activity);
                listOfCards.addView(card);
            }
        }

        if (useRecyclerLayout) {
            ItemAdapter cardAdapter = new ItemAdapter(cardItems, 0);
            recyclerView.setAdapter(cardAdapter);
        }

        // Show the score overlay helper if it hasn't been shown yet
        if (isAdded()) {
            // The score overlay tip is queued with post only when some arcade score exists and the
            // tip has not been shown yet. The saved scroll state is cleared first.
            if (ArcadeDrill.getTotalScore() > 0
                    && !TipManager.isTipShown(1, "overlay_helper_arcade_score")) {
                clearSavedScrollState();
                fragmentView.post(new TaskRunnable2(9,
                        ArcadeFragment.this));
            }
        }
    }

    @Override
    public final void onClick(View v) {
        // Clicks arriving after the fragment is detached are ignored.
        if (!isAdded()) {
            return;
        }

        switch (v.getId()) {
            case R.id.flexible_space_right_text:
                CETActivity.submitLeaderboardScore(5, uuid, 0, 0);
                break;
        }
    }

    @Override
    public final String getExtraTitle() {
        return String.format(getResources().getString(R.string.share_arcade_score),
                String.valueOf(ArcadeDrill.getTotalScore()));
    }

    @Override
    public final void scrollTo2(int extra) {
        // Nothing happens in recycler mode, for an extra other than 0, 1 or 3, or when the
        // fragment is detached.
        if (useRecyclerLayout || !(extra == 0 || extra == 3 || extra == 1) || !isAdded()) {
            return;
        }

        // Set the right text and refresh the view
        setRightText(String.format(getResources().getString(R.string.score),
                String.valueOf(ArcadeDrill.getTotalScore())), this);

        // Before the cards exist, only the header score is refreshed.
        if (!rendered) {
            return;
        }

        // A null leftList means single-column mode, where a child's position plus one is its drill
        // number.
        if (leftList == null) {
            // Update scores
            for (int i = 0; i < currentList.getChildCount(); i++) {
                View card = currentList.getChildAt(i);
                bindCardAt(card, i+1);
            }
        } else {
            // k keeps counting across both columns, so the right column continues the numbering.
            // For example, with 4 cards on the left, the first right card is rebound as drill 5.
            int k = 0;
            for (int i = 0; i < leftList.getChildCount(); i++) {
                k++;
                View card = leftList.getChildAt(i);
                bindCardAt(card, k);
            }

            for (int i = 0; i < rightList.getChildCount(); i++) {
                k++;
                View card = rightList.getChildAt(i);
                bindCardAt(card, k);
            }
        }
    }

    /**
     * Rebinds only the score and lock state of an existing card for a 1-based drill number, using
     * the same unlock rule as onContentReady.
     */
    public final void bindCardAt(View cardView, int number) {
        bindArcadeCard(cardView, null, null, null, ArcadeDrill.getScore(number), 0, null, null,
                number == 1 || app.activityTracker.licenseStateKnown, true, activity);
    }
}
