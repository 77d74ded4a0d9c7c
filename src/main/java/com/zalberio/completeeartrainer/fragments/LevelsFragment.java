/*
 * Shows one card per entry of LevelDrill.levels, in a single column or split over a left and a
 * right column, depending on which list views the layout has. buildContent inflates each card and
 * wires it so a tap opens ChaptersFragment with its 1-based level number. updateLevelCard then
 * fills in the card's progress bar, lock state and perfect badge. refreshContent later re-runs
 * updateLevelCard on the existing cards, deriving each level number from the card's position, so
 * it must walk the columns in the same order buildContent filled them. The header shows the score,
 * and tapping it opens the global leaderboard.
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

import g.a.a.k.ViewUtils;
import g.b.b.a.ResourceNames;
import g.c.b.BaseActivity;
import g.c.b.Analytics;
import g.c.b.ColorUtils;
import g.c.b.LevelDrill;
import g.c.b.d2.HelperDialog;
import g.c.b.d2.HelperPrefs;

public class LevelsFragment extends FlexibleSpaceFragment {

  public static final int DEFAULT_ARG = 0;

  public LinearLayout cardList;
  public LinearLayout leftCardList;
  public LinearLayout rightCardList;

  @Override
  public String getShareText() {
    int score = LevelDrill.getScore();
    return String.format(A().getString(R.string.share_score), score);
  }

  @Override
  public View S(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.S(inflater, container, savedInstanceState);

    rootView = inflateLayout(R.layout.fragment_base_flexiblespace, R.layout.fragment_flexible_cards, container);
    setupFlexibleSpaceLayout("completeeartrainer", false);

    refreshScoreHeader();

    requestContent(DEFAULT_ARG);

    return rootView;
  }

  @Override
  public void buildContent() {    
    // A layout with list_of_cards uses one column; otherwise both side lists are used, and the
    // cards start in the left one.
    View tryList = rootView.findViewById(R.id.list_of_cards);
    if (tryList != null) {
      cardList = (LinearLayout)tryList;
    }
    else {
      leftCardList = (LinearLayout)rootView.findViewById(R.id.list_of_cards_left);
      rightCardList = (LinearLayout)rootView.findViewById(R.id.list_of_cards_right);
      cardList = leftCardList;
    }

    String levelMsg = A().getString(R.string.level_number);
    String[] levels = A().getStringArray(R.array.levels);

    int levelsNumber = LevelDrill.levels.length;
    // Cards before this index go left. For example, 7 levels give (7+1)/2 = 4, so levels 1–4 go
    // left and 5–7 go right; an odd count puts the extra card on the left.
    int middleLevel = (levelsNumber+1)/2;
    for (int i=0; i<levelsNumber; i++) {
      if ((rightCardList != null) && (i == middleLevel)) {
        cardList = rightCardList;
      }

      // A final copy so the click listener captures this card's 1-based level and not the loop
      // counter.
      final int level = i+1;

      String levelTitle = String.format(levelMsg, level);
      String levelText = levels[i];

      int id = A().getIdentifier(ResourceNames.suffixed("level", level),
          "drawable", activity.getApplicationContext().getPackageName());

      View.OnClickListener clickListener = new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Bundle bundle = new Bundle();
            bundle.putInt("level", level);
            activity.showFragment(ChaptersFragment.class, bundle, null);
          }
      };

      LayoutInflater cardInflater = layoutInflater;
      // Inflated with attachToRoot false, so it takes layout params from cardList but is only
      // added at the end, after it is filled in.
      View card = cardInflater.inflate(R.layout.card_level, cardList, false);

      ((TextView)card.findViewById(R.id.card_title)).setText(levelTitle);
      ((TextView)card.findViewById(R.id.card_text)).setText(levelText);

      ((ImageView)card.findViewById(R.id.card_image)).setImageResource(id);

      // From API 21 the whole card takes the tap; older versions attach the listener to the inner
      // card_selector frame.
      if (Build.VERSION.SDK_INT >= 21) {
        card.setOnClickListener(clickListener);
      }
      else {
        ((FrameLayout)card.findViewById(R.id.card_selector)).setOnClickListener(clickListener);
      }

      updateLevelCard(card, level);

      cardList.addView(card);
    }

    Analytics.logEvent(activity, "level1");
    // Integer division: for example, progress 350 gives 3 and logs "level3". Only values from 2 to
    // 59 are logged, since "level1" is always logged just above.
    int completedChapters = LevelDrill.getProgress() / 100;
    if ((completedChapters > 1) && (completedChapters < 60)) {
      Analytics.logEvent(activity, "level" + completedChapters);
    }
    
    // The score helper is prepared only once there is a score and the helper key is not yet marked
    // shown. Its creation is posted to the view's message queue, and F() is checked again there
    // because state may change before the runnable runs.
    if (F() && LevelDrill.getScore() > 0 && !HelperPrefs.isShown("overlay_helper_section_score")) {
      prepareHelperOverlay();
      rootView.post(new Runnable() {
        @Override
        public void run() {
          if (F()) {
            BaseActivity baseActivity = activity;
            String[] helpers = {"overlay_helper_section_score"};
            // An existing overlay is left in place rather than replaced.
            if (baseActivity.overlayHelper == null) {
              baseActivity.overlayHelper = new HelperDialog(baseActivity, -1, helpers);
            }
          }
        }
      });
    }
  }

  @Override
  public void navigateUp() {
    super.navigateUp();
    activity.showFragment(MainFragment.class, null, null);
  }
  
  @Override
  public void refreshContent() {
    if (F()) {
      refreshScoreHeader();
      
      // Cards are matched to levels by position: in one column, child i is level i+1; in two
      // columns, the count runs through the left column and then continues through the right,
      // matching how buildContent split them.
      if (contentInitialized) {
        if (leftCardList == null) {
          for (int i=0; i<cardList.getChildCount(); i++) {
            View child = cardList.getChildAt(i);
            updateLevelCard(child, i + 1);
          }
        }
        else {
          int level = 0;
          for (int i=0; i<leftCardList.getChildCount(); i++) {
            View child = leftCardList.getChildAt(i);
            level++;
            updateLevelCard(child, level);
          }
          for (int i=0; i<rightCardList.getChildCount(); i++) {
            View child = rightCardList.getChildAt(i);
            level++;
            updateLevelCard(child, level);
          }
        }
      }
    }
  }
  
  @Override
  public void onClick(View v) {
    if (!F()) return;
    switch (v.getId()) {
      case R.id.flexible_space_right_text:
        activity.showLeaderboard(R.string.leaderboard_global);
        break;
    }
  }
  
  public final void refreshScoreHeader() {
    setRightText(String.format(A().getString(R.string.score),
        LevelDrill.getScore()), R.drawable.ic_score, this);
  }

  /**
   * Can be re-run on the same card: each branch resets what the other branch set, so a card that
   * becomes unlocked or perfect updates correctly.
   */
  public final void updateLevelCard(View card, int level) {
    int color = ColorUtils.getLevelColor(activity, level);

    // The bar width is scaled from the background bar's layout width. For example, a width of 200
    // at 45% gives 200*45/100 = 90.
    int fullWidth = ((ImageView)card.findViewById(
      R.id.card_completion_bar_0)).getLayoutParams().width;
    int completePercent = LevelDrill.getCompletionPercent(level);
    ImageView progressBar = ((ImageView)card.findViewById(
      R.id.card_completion_bar_1));
    progressBar.setBackgroundColor(color);
    ViewGroup.LayoutParams lp = progressBar.getLayoutParams();
    lp.width = fullWidth * completePercent / 100;
    progressBar.setLayoutParams(lp);
    TextView completionText = (TextView)card.findViewById(R.id.card_completion_text);
    completionText.setText(completePercent +"%");

    // A level counts as unlocked if the user purchased, if it is level 1, or if
    // ResourceNames.getInt returns a positive value for the key built from the level and
    // "1_unlocked".
    boolean unlocked = app.user.purchased ||
        (level == 1) || (ResourceNames.getInt(0,
        ResourceNames.prefixed(level, "1_unlocked")) > 0);
    FrameLayout lockedOverlay = (FrameLayout)card.findViewById(R.id.card_locked);
    ImageView lockIcon = (ImageView)card.findViewById(R.id.card_lock);
    if (!unlocked) {
      lockedOverlay.setForeground(A().getDrawable(ViewUtils.resolveResourceId(activity, R.attr.App_HatchingLockedSelector)));
      lockIcon.setVisibility(View.VISIBLE);
      int cardLockTintColor = ViewUtils.resolveColor(activity, R.attr.App_CardLockTint);
      // A resolved tint of 0 is skipped, leaving the lock icon untinted.
      if (cardLockTintColor != 0) {
        lockIcon.setColorFilter(cardLockTintColor, PorterDuff.Mode.SRC_IN);
      }
      
      // Before Lollipop, the selector foreground is removed so a locked card shows only the
      // hatching.
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        ((FrameLayout)card.findViewById(R.id.card_selector)).setForeground(null);
      }
    }
    else {
      // Before Lollipop, unlocked cards use the hatching selector as their foreground; newer
      // versions clear it.
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        lockedOverlay.setForeground(A().getDrawable(ViewUtils.resolveResourceId(activity, R.attr.App_HatchingSelector)));
      }
      else {
        lockedOverlay.setForeground(null);
      }
      lockIcon.setVisibility(View.GONE);
    }

    // The badge appears only at exactly 100, and its background is tinted with the level color.
    boolean levelPerfect = LevelDrill.getPerfectPercent(level) == 100;
    TextView perfect = ((TextView)card.findViewById(R.id.card_perfect));
    if (levelPerfect) {
      perfect.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    perfect.setVisibility(levelPerfect ? View.VISIBLE : View.GONE);
  }
}
