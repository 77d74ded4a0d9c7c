/*
 * Shows one chapter of easy drills: onCreateView reads the chapter from the "chapter" argument and
 * colors the header, and onViewCreated adds a theory card followed by one card per drill,
 * resolving drill names and texts by building resource names at run time. Every click goes through
 * openDrill, which packs chapter and drill into chapter * 10 + drill. It then opens theory, starts
 * the drill, shows a locked dialog, or starts a purchase flow while saving pendingDrill for
 * retryPendingDrill. The initial build and refreshCards both fill stars, score and lock state
 * through updateDrillCard, skipping the theory card at the head of the first list.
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

import text.ResourceNames;
import trainer.ColorUtils;
import trainer.EasyDrill;
import trainer.PurchaseRequest;
import trainer.helper.HelperPrefs;
import ui.ViewUtils;

import java.util.ArrayList;

public class EasyDrillsFragment extends FlexibleSpaceFragment {

  public static final int defaultDrill = 0;

  public int chapter;
  /**
   * Used for getIdentifier lookups of resource names assembled from the chapter and drill numbers.
   */
  public String packageName;
  /**
   * Set before layout so EasyDrillsFragment$4 can unregister itself through this card's observer.
   */
  public View theoryCard;

  public LinearLayout cardList;

  public LinearLayout leftCardList;
  public LinearLayout rightCardList;

  public int starColor;

  /**
   * Drill number within the chapter, saved before a purchase flow so retryPendingDrill can reopen
   * it.
   */
  public int pendingDrill;

  @Override
  public String getShareText() {
    return String.format(getResources().getString(R.string.share_easy_score_chapter), chapter,
        EasyDrill.getChapterScore(chapter));
  }

  @Override
  public String getTitle() {
    return getResources().getString(R.string.title_easychapters);
  }

  @Override
  public String getSubtitle() {
    return String.format(getResources().getString(R.string.chapter_number), chapter);
  }

  @Override
  public void retryPendingDrill() {
    // Reopens the saved drill only when the app is unlocked or billing reports that no purchase is
    // possible; otherwise nothing happens.
    if (app.unlocked || !app.billing.canBuy()) {
      openDrill(pendingDrill);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    Bundle arguments = getArguments();
    if (arguments != null) {
      // Missing arguments and a missing key both yield chapter 1.
      chapter = arguments.getInt("chapter", 1);
    } else {
      chapter = 1;
    }

    packageName = activity.getApplicationContext().getPackageName();

    rootView = inflateLayoutWithTitle(R.layout.fragment_base_flexiblespace, R.layout.fragment_flexible_cards, container,
        ColorUtils.getChapterBackgroundColor(activity, chapter));

    starColor = ColorUtils.getColor(activity, chapter);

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

    int numberOfDrills = EasyDrill.getDrillCount(chapter);
    // The texts array is found by a name built from "easy_c", the chapter number and "_drills"; it
    // needs at least numberOfDrills entries.
    int drillsArrayId = getResources().getIdentifier(
        ResourceNames.buildName(ResourceNames.newNameBuilder("easy_c"), chapter, "_drills"),
        "array", packageName);
    String[] drillTexts = getResources().getStringArray(drillsArrayId);
    String[] drillNames = new String[numberOfDrills];
    for (int i = 0; i < drillNames.length; i++) {
      // Each name is the string resource "drill_type_" followed by the type of drill i + 1.
      drillNames[i] = getResources().getString(
          getResources().getIdentifier(ResourceNames.newNameBuilder("drill_type_")
              .append(EasyDrill.getDrillType(chapter, i + 1)).toString(), "string", packageName));
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // 0 for the theory card
        EasyDrillsFragment fragment = EasyDrillsFragment.this;
        fragment.openDrill(0);
      }
    };

    View theoryCard = layoutInflater.inflate(R.layout.card_theory, cardList, false);

    if (Build.VERSION.SDK_INT < 21) {
      // Attach the onClickListener to the card
      ((FrameLayout)theoryCard.findViewById(R.id.card_selector)).setOnClickListener(onClickListener);
    } else {
      theoryCard.setOnClickListener(onClickListener);
    }

    int color = ViewUtils.getThemeColor(activity,
        R.attr.App_CardBackgroundIconTint);
    if (color != 0) {
      ((ImageView)theoryCard.findViewById(R.id.continue_card_background))
        .setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    // The theory card background height should match the card_content
    // one so the background will cover the whole card
    View cardContent = theoryCard.findViewById(R.id.card_content);
    // Registered on card_content because its height is known only after layout; see
    // EasyDrillsFragment$4.
    cardContent.getViewTreeObserver().addOnGlobalLayoutListener(
        new EasyDrillsFragment$4(this, cardContent, theoryCard));

    this.theoryCard = theoryCard;
    // The theory card is always the first child of the first list, which refreshCards relies on
    // when it skips index 0.
    cardList.addView(theoryCard);

    for (int i = 0; i < numberOfDrills; i++) {
      // The left column gets the rounded-down half of the drills plus the theory card: with 5
      // drills the switch happens at i = 2, so drills 1–2 go left and 3–5 go right.
      if (rightCardList != null && i == numberOfDrills / 2) {
        cardList = rightCardList;
      }

      // Get the drill number, its drillName and the correct icon
      String drillNumberText = String.format(getResources().getString(R.string.drill_number), i + 1);
      String drillNameText = drillNames[i];
      String drillText = drillTexts[i];
      int icon;
      // Recognition-type drills get the recognition icon; every other type gets the spelling icon.
      if (ViewUtils.isRecognitionType(EasyDrill.getDrillType(chapter, i + 1))) {
        icon = R.drawable.drill_recognition;
      } else {
        icon = R.drawable.drill_spelling;
      }

      final int drillNumber = i + 1;

      View.OnClickListener onClickListener12 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Open the drill of this card
          openDrill(drillNumber);
        }
      };

      View drillCard = layoutInflater.inflate(R.layout.card_drill_score_stars, cardList, false);

      // Set the drillNumber, the drillName, the text and the icon in the card
      ((TextView)drillCard.findViewById(R.id.card_drill_number))
          .setText(drillNumberText + "\u00A0");
      ((TextView)drillCard.findViewById(R.id.card_title)).setText(drillNameText);
      ((TextView)drillCard.findViewById(R.id.card_text)).setText(ColorUtils.getTextFormatter()
          .format(drillText, false));

      ImageView drillCardImage = (ImageView)drillCard.findViewById(R.id.card_image);
      drillCardImage.setImageResource(icon);
      color = ViewUtils.getThemeColor(activity,
          R.attr.App_CardDrillImageTint);
      if (color != 0) {
        drillCardImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }

      if (Build.VERSION.SDK_INT < 21) {
        // Attach the onClickListener to the card
        drillCard.findViewById(R.id.card_selector).setOnClickListener(onClickListener12);
      } else {
        drillCard.setOnClickListener(onClickListener12);
      }

      // Card state is filled before the card is attached, using the 1-based drill number.
      updateDrillCard(drillCard, i + 1);
      cardList.addView(drillCard);
    }

    if (isAdded()) {
      // Helpers are queued in a fixed order (theory, stars, then section score), each only if
      // HelperPrefs has not recorded it; the score helper also needs a chapter score above 0.
      ArrayList<String> items = new ArrayList<String>();

      if (!HelperPrefs.isShown("overlay_helper_drills_theory")) {
        items.add("overlay_helper_drills_theory");
      }
      if (!HelperPrefs.isShown("overlay_helper_drills_stars")) {
        items.add("overlay_helper_drills_stars");
      }
      if (EasyDrill.getChapterScore(chapter) > 0 && !HelperPrefs.isShown("overlay_helper_section_score")) {
        items.add("overlay_helper_section_score");
      }

      // With nothing queued, no overlay is prepared and no task is posted.
      if (items.size() > 0) {
        // Show overlay helper
        prepareOverlay();

        rootView.post(new EasyDrillsFragment$3(this, items));
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    activity.openFragment(EasyChaptersFragment.class, null, null);
  }

  @Override
  public void refreshCards() {

    updateScoreHeader();

    if (resumed) {
      if (leftCardList == null) {
        // Starts at 1 to skip the theory card at child 0, so the child index equals the drill
        // number.
        for (int i = 1; i < cardList.getChildCount(); i++) {
          View drillCard = cardList.getChildAt(i);
          updateDrillCard(drillCard, i);
        }
      } else {
        // The left loop starts at 1 to skip the theory card and the right loop at 0; the counter
        // carries on across both, so drill numbers follow the split made in onViewCreated.
        int i = 0;
        for (int j = 1; j < leftCardList.getChildCount(); j++) {
          View drillCard = leftCardList.getChildAt(j);
          i++;
          updateDrillCard(drillCard, i);
        }
        for (int j = 0; j < rightCardList.getChildCount(); j++) {
          View drillCard = rightCardList.getChildAt(j);
          i++;
          updateDrillCard(drillCard, i);
        }
      }
    }
  }

  @Override
  public void onClick(View v) {
    if (isAdded() && v.getId() == R.id.flexible_space_right_text) {
      // The leaderboard id is resolved by appending the chapter number to
      // "leaderboard_easy_chapter".
      activity.showLeaderboard(activity.getResources().getIdentifier(
          ResourceNames.newNameBuilder("leaderboard_easy_chapter").append(chapter).toString(), "string",
          packageName));
    }
  }

  public final void openDrill(int drill) {
    // Chapter and drill are packed into one number, so chapter 3, drill 4 gives 34; the same
    // encoding keys stars and scores in updateDrillCard, and it stays distinct only while drill
    // numbers are below 10.
    int level = chapter * 10 + drill;
    Bundle arguments = new Bundle();
    arguments.putBoolean("isAnEasyDrill", true);
    arguments.putInt("drillNumber", level);

    if (drill == 0) {
      // Theory card
      activity.openFragment(TheoryFragment.class, arguments, null);
    } else {

      // Two gates apply: the drill must be unlocked by progress (or the app unlocked), and then
      // the chapter must be free or the full version owned.
      if (EasyDrill.isDrillUnlocked(level) || app.unlocked) {
        // The user is allowed to open the drill,
        // now let's check if he bought the full version
        // or this is a free chapter. If one of these
        // conditions isn't met, show the warning
        if (app.settings.fullVersion || EasyDrill.isFreeChapter(chapter)) {
          // Open the drill
          ColorUtils.startDrill(EasyDrill.getDrillLevel(level), EasyDrill.getDrillSubLevel(level), arguments,
              activity);
        } else {
          ColorUtils.showMessageDialog(activity,
              getResources().getString(R.string.dialog_locked_drill_title),
              String.format(getResources().getString(R.string.dialog_locked_drill_bought),
                  3), 0, true, null);
        }
      } else {
        // During a trial the drill is saved and the purchase flow requested without starting a new
        // billing request.
        if (app.billing.trial) {
          pendingDrill = drill;
          requestPurchaseFlow();
        } else {
          // When a purchase is possible, the billing request is marked pending and started before
          // the flow is requested, and the drill is saved for retryPendingDrill.
          if (app.billing.canBuy()) {
            PurchaseRequest request = app.billing;
            request.pending = true;
            request.start();
            pendingDrill = drill;
            requestPurchaseFlow();
          } else {
            // With no purchase possible, only an explanatory dialog is shown.
            ColorUtils.showDialog(activity, R.string.dialog_locked_drill_title,
                R.string.dialog_locked_drill);
          }
        }
      }
    }
  }

  public final void updateScoreHeader() {
    setRightText(String.format(getResources().getString(R.string.score),
        EasyDrill.getChapterScore(chapter)), R.drawable.ic_score, this);
  }

  public final void updateDrillCard(View drillCard, int drillNumber) {

    // Update the drill stars based on the drill's saved stars
    int stars = EasyDrill.getDrillStars(chapter * 10 + drillNumber);
    // Star views are found by name from card_star with index 1 to 5; star j is filled when stars
    // >= j, so 3 stars fill stars 1–3 in starColor and leave 4–5 empty.
    for (int j = 1; j <= 5; j++) {
      ImageView star = (ImageView)drillCard.findViewById(
          getResources().getIdentifier(ResourceNames.indexedName("card_star", j), "id", packageName));
      if (stars >= j) {
        star.setImageResource(R.drawable.ic_star_1);
        star.setColorFilter(starColor, PorterDuff.Mode.SRC_IN);
      } else {
        star.setImageResource(R.drawable.ic_star_0);
        int color = ViewUtils.getThemeColor(activity,
            R.attr.App_CardDrillStarTint);
        if (color != 0) {
          star.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else {
          // Clearing the filter matters on refresh, where this star may have been tinted as filled
          // before.
          star.setColorFilter(null);
        }
      }
    }

    TextView score = (TextView)drillCard.findViewById(R.id.card_score);
    int scoreValue = EasyDrill.getDrillScore(chapter * 10 + drillNumber);
    // A score of 0 or less shows the placeholder instead of a number.
    if (scoreValue > 0) {
      score.setText(scoreValue + "");
    } else {
      score.setText(R.string.no_score_placeholder);
    }

    // True if the full version is owned or if the chapter is free
    boolean isUnlocked = app.settings.fullVersion || EasyDrill.isFreeChapter(chapter);

    // The drill must also be available, unless the app is unlocked
    isUnlocked = isUnlocked && (app.unlocked || EasyDrill.isDrillAvailable(chapter, drillNumber));

    FrameLayout selector = (FrameLayout)drillCard.findViewById(R.id.card_selector);

    // Update the preview of locked drills
    if (!isUnlocked) {
      // Locked drills get the locked hatching foreground and a visible lock icon.
      selector.setForeground(
        getResources().getDrawable(ViewUtils.getThemeDrawableId(
          activity, R.attr.App_HatchingLockedSelector))
      );
      ImageView lock = (ImageView)drillCard.findViewById(R.id.card_lock);
      lock.setVisibility(View.VISIBLE);
      int color = ViewUtils.getThemeColor(activity, R.attr.App_CardLockTint);
      if (color != 0) {
        lock.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
    } else {
      // The unlocked branch hides the lock again, since refreshCards reuses cards that may have
      // been locked.
      selector.setForeground(
        Build.VERSION.SDK_INT < 21 ? getResources().getDrawable(ViewUtils.getThemeDrawableId(
          activity, R.attr.App_HatchingSelector)) : null
      );
      drillCard.findViewById(R.id.card_lock).setVisibility(View.GONE);
    }
  }
}
