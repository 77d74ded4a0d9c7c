/*
 * Builds the easy section's chapter list: onCreateView inflates the flexible-space layout and
 * score header, then onViewCreated adds one card per EasyDrill chapter, either into one list or
 * split across left and right columns, depending on which list ids the inflated layout has. Card
 * clicks open EasyDrillsFragment with the 1-based chapter number. refreshCards walks the cards in
 * the order they were added and recomputes each completion bar, lock and perfect badge through
 * updateChapterCard, so its numbering must stay in step with the split made in onViewCreated.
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

import trainer.ColorUtils;
import trainer.EasyDrill;
import trainer.helper.HelperPrefs;
import ui.ViewUtils;

public class EasyChaptersFragment extends FlexibleSpaceFragment {

  public static final int defaultChapter = 0;

  /**
   * Target for newly inflated cards; in the two-column layout it starts as leftCardList and is
   * switched to rightCardList partway through the loop.
   */
  public LinearLayout cardList;

  /**
   * Stays null in the single-column layout, which is how refreshCards tells the two layouts apart.
   */
  public LinearLayout leftCardList;
  public LinearLayout rightCardList;

  @Override
  public String getShareText() {
    return String.format(getResources().getString(R.string.share_easy_score), EasyDrill.getTotalScore());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    rootView = inflateLayout(R.layout.fragment_base_flexiblespace, R.layout.fragment_flexible_cards, container);

    setupFlexibleSpaceLayout("easy", false);

    updateScoreHeader();

    scrollTo(0);

    return rootView;
  }

  @Override
  public void onViewCreated() {
    View listOfCards = rootView.findViewById(R.id.list_of_cards);
    if (listOfCards != null) {
      cardList = (LinearLayout)listOfCards;
    } else {
      leftCardList = (LinearLayout)rootView.findViewById(R.id.list_of_cards_left);
      rightCardList = (LinearLayout)rootView.findViewById(R.id.list_of_cards_right);
      cardList = leftCardList;
    }

    String number_template = getResources().getString(R.string.chapter_number);
    String[] chapter_names = getResources().getStringArray(R.array.easy_chapters);
    // The count comes from EasyDrill.chapters, so the easy_chapters name array needs at least that
    // many entries or chapter_names[i] throws.
    int numberOfChapters = EasyDrill.chapters.length;

    for (int i = 0; i < numberOfChapters; i++) {

      // The left column gets the rounded-up half: with 7 chapters the switch happens at i = 4, so
      // chapters 1–4 go left and 5–7 go right.
      if (rightCardList != null && i == (numberOfChapters + 1) / 2) {
        cardList = rightCardList;
      }

      // Get the chapter number and its title
      String chapterNumberText = String.format(number_template, i + 1);
      String chapterNameText = chapter_names[i];

      final int chapterNumber = i + 1;

      View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          BaseFragment fragment = EasyChaptersFragment.this;
          Bundle arguments = new Bundle();
          // EasyDrillsFragment reads this key and falls back to chapter 1 without it.
          arguments.putInt("chapter", chapterNumber);
          fragment.activity.openFragment(EasyDrillsFragment.class, arguments, null);
        }
      };

      // Inflated against cardList to get its layout params but not attached; addView below
      // attaches it once its contents are set.
      View chapterCard = layoutInflater.inflate(R.layout.card_chapter, cardList, false);

      // Set the chapter number and name in the card
      ((TextView)chapterCard.findViewById(R.id.card_chapter_number)).setText(chapterNumberText + "\u00A0");
      ((TextView)chapterCard.findViewById(R.id.card_title)).setText(chapterNameText);

      if (Build.VERSION.SDK_INT < 21) {
        // Attach the onClickListener to the card
        chapterCard.findViewById(R.id.card_selector).setOnClickListener(onClickListener);
      } else {
        chapterCard.setOnClickListener(onClickListener);
      }

      updateChapterCard(chapterCard, i + 1);
      cardList.addView(chapterCard);
    }

    // The helper appears only after some easy score exists and only until HelperPrefs records it
    // as shown.
    if (isAdded() && EasyDrill.getTotalScore() > 0 && !HelperPrefs.isShown("overlay_helper_section_score")) {
      // Show overlay helper for the section score
      prepareOverlay();

      // Posting defers the dialog until after the current view setup; the runnable checks isAdded
      // again because the fragment may be detached by then.
      rootView.post(new EasyChaptersFragment$2(this));
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    activity.openFragment(MainFragment.class, null, null);
  }

  @Override
  public void refreshCards() {

    if (isAdded()) {
      updateScoreHeader();
      if (resumed) {
        if (leftCardList == null) {
          for (int i = 0; i < cardList.getChildCount(); i++) {
            View chapterCard = cardList.getChildAt(i);
            updateChapterCard(chapterCard, i + 1);
          }
        } else {
          // The counter runs on across both columns, so the first right-column card gets the
          // number after the last left one, matching the split made in onViewCreated.
          int i = 0;
          for (int j = 0; j < leftCardList.getChildCount(); j++) {
            View chapterCard = leftCardList.getChildAt(j);
            i++;
            updateChapterCard(chapterCard, i);
          }
          for (int j = 0; j < rightCardList.getChildCount(); j++) {
            View chapterCard = rightCardList.getChildAt(j);
            i++;
            updateChapterCard(chapterCard, i);
          }
        }
      }
    }
  }

  @Override
  public void onClick(View v) {
    if (isAdded() && v.getId() == R.id.flexible_space_right_text) {
      activity.showLeaderboard(R.string.leaderboard_easy_global);
    }
  }

  public final void updateScoreHeader() {
    setRightText(String.format(getResources().getString(R.string.score),
        EasyDrill.getTotalScore()), R.drawable.ic_score, this);
  }

  public final void updateChapterCard(View chapterCard, int chapterNumber) {
    
    int color = ColorUtils.getColor(activity, 1);

    // Get a reference to the completion bar, so we can get the maximum width
    ImageView completionBar0 = (ImageView)chapterCard.findViewById(R.id.card_completion_bar_0);
    // The layout-param width serves as the full bar length, so card_completion_bar_0 must have a
    // fixed pixel width in the layout rather than a match or wrap constant.
    int maxWidth = completionBar0.getLayoutParams().width;

    // Find out the percentage of completion
    int percentage = EasyDrill.getChapterCompletion(chapterNumber);

    // Update the completion bar
    ImageView completionBar1 = (ImageView)chapterCard.findViewById(R.id.card_completion_bar_1);
    completionBar1.setBackgroundColor(color);
    ViewGroup.LayoutParams layoutParams = completionBar1.getLayoutParams();
    // Multiplying before dividing keeps integer precision: maxWidth 300 at 45% gives 13500 / 100 =
    // 135 pixels, whereas 45 / 100 first would give 0.
    layoutParams.width = maxWidth * percentage / 100;
    completionBar1.setLayoutParams(layoutParams);

    // Update the completion text
    ((TextView)chapterCard.findViewById(R.id.card_completion_text)).setText(percentage + "%");

    // True if the full version is owned or if the chapter is free
    boolean isUnlocked = app.settings.fullVersion || EasyDrill.isFreeChapter(chapterNumber);

    FrameLayout selector = (FrameLayout)chapterCard.findViewById(R.id.card_selector);

    // Update the view for locked chapters
    if (!isUnlocked) {
      // Locked chapters get the locked hatching foreground and a visible lock, tinted only when
      // the theme supplies a non-zero color.
      selector.setForeground(
        getResources().getDrawable(ViewUtils.getThemeDrawableId(
          activity, R.attr.App_HatchingLockedSelector))
      );
      ImageView lock = (ImageView)chapterCard.findViewById(R.id.card_lock);
      lock.setVisibility(View.VISIBLE);
      int color_ = ViewUtils.getThemeColor(activity, R.attr.App_CardLockTint);
      if (color_ != 0) {
        lock.setColorFilter(color_, PorterDuff.Mode.SRC_IN);
      }
    } else {
      // Both branches set the foreground and the lock visibility explicitly, because refreshCards
      // reuses cards whose lock state may have changed.
      selector.setForeground(
        Build.VERSION.SDK_INT < 21 ? getResources().getDrawable(ViewUtils.getThemeDrawableId(
          activity, R.attr.App_HatchingSelector)) : null
      );
      chapterCard.findViewById(R.id.card_lock).setVisibility(View.GONE);
    }

    TextView perfect = (TextView)chapterCard.findViewById(R.id.card_perfect);
    // The badge needs both an unlocked chapter and a perfection of exactly 100.
    boolean showPerfect = isUnlocked && EasyDrill.getChapterPerfection(chapterNumber) == 100;
    if (showPerfect) {
      perfect.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    perfect.setVisibility(showPerfect ? View.VISIBLE : View.GONE);
  }
}
