/*
 * Loads the signed-in player's achievements, reached through the activity's signInManager, and
 * shows them as cards. loadAchievements posts the request to the handler; a successful result goes
 * to processResults, and a failed one stops the loading state and shows an error dialog that
 * closes the activity. processResults puts the achievements into a fixed display order and counts
 * the unlocked ones. It then either inflates fresh cards into one or two columns, or rewrites the
 * cards from an earlier load in place. Both paths share the card lists, cardUnlocked and
 * currentColumn with the base class.
 */
package com.zalberio.completeeartrainer.fragments;

import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalberio.completeeartrainer.App;
import com.zalberio.completeeartrainer.R;

import lib.app.base.util.ViewUtils;
import lib.common.core.AchievementUnlocker;
import lib.common.core.ColorUtils;
import lib.common.core.SimpleDialogListener;
import lib.common.widget.progress.ArcView;

import g.e.a.b.g.f_2;
import g.e.a.b.h.g.p0;
import g.e.a.b.h.g.q;
import g.e.a.b.k.a0;
import g.e.a.b.k.d0;
import g.e.a.b.k.e0;
import g.e.a.b.k.g_2;
import g.e.a.b.k.i_2;
import g.e.a.b.k.s;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.Executor;

public class AchievementsFragment extends AchievementsBaseFragment {

  @Override
  public void loadAchievements(final boolean forceReload) {
    // The signed-in check runs when the posted runnable executes, not when loadAchievements is
    // called. When no player is signed in, nothing is requested and the loading state is left as
    // it is.
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (activity.signInManager != null && activity.signInManager
            .isSignedIn()) {
          // forceReload is passed into the request built here, so the caller decides whether this
          // load is forced.
          g_2 task = ((q) f_2.a(activity, activity.signInManager.getAccount()))
              .c(0, g.e.a.b.c.p.f_2.L(new p0(forceReload)));
          g.e.a.b.k.c onComplete = new g.e.a.b.k.c<g.e.a.b.g.b<g.e.a.b.g.l.b>>() {
                @Override
                public void a(g_2<g.e.a.b.g.b<g.e.a.b.g.l.b>> result) {
                  // On success, the field a of result.i() goes to processResults. On failure, the
                  // dialog appears only when F() returns true. Both its negative button and
                  // cancelling it finish the activity.
                  if (result.l()) {
                    AchievementsFragment.this.processResults(
                        result.i().a);
                  } else {
                    if (AchievementsFragment.this.F()) {
                      activity.setLoading(false, 0, true);
                      // show error dialog
                      ColorUtils.showDialog(activity,
                          R.string.achievements_error_title,
                          R.string.achievements_error_text,
                          0, false, new SimpleDialogListener() {
                            public void onNegative(Object metadata,
                                DialogFragment dialog) {
                              activity.finish();
                            }

                            @Override
                            public void onCancel(DialogFragment dialog) {
                              activity.finish();
                            }
                          });
                    }
                  }
                }
              };
          // Register the completion listener on the task
          d0 taskImpl = (d0) task;
          Executor executor = i_2.a;
          a0 listenerQueue = taskImpl.b;
          int listenerFlags = e0.a;
          listenerQueue.b(new s<>(executor, onComplete));
          taskImpl.r();
        }
      }
    });
  }

  /**
   * Runs in two passes. The first walks results to count the unlocked achievements and fill order.
   * The second walks order to build or update one card per achievement. results.c() is called at
   * the end even when F() is false and no view work is done.
   */
  private void processResults(g.e.a.b.g.l.b results) {

    if (F()) { // Ensure the fragment is still active

      // Detect whether the fragment was already initialized
      boolean isFragmentAlreadyInitialized = false;
      // When the stored card count already equals the number of results, the existing cards are
      // kept and updated in place. Otherwise every card and every cached reference is rebuilt from
      // scratch.
      if (cardContainers.size() == results.getCount()) {
        isFragmentAlreadyInitialized = true;
      }

      achievementsLoaded = true;
      if (!isFragmentAlreadyInitialized) {
        // We remove all the previous stored cards (if
        // any)...
        if (leftColumn != null) {
          // In the two-column layout both columns are emptied; otherwise only the single
          // currentColumn is.
          leftColumn.removeAllViews();
          rightColumn.removeAllViews();
        } else {
          currentColumn.removeAllViews();
        }
      }

      if (leftColumn != null) {
        // Each pass starts filling from the left column. It switches to the right one partway
        // through the second loop.
        currentColumn = leftColumn;
      }

      if (!isFragmentAlreadyInitialized) {
        // ... and the references to them...
        cardContainers.clear();
        cardViews.clear();
        cardIcons.clear();
        cardUnlocked.clear();
        loadedIcons.clear();
      }

      // ... and we take all the current achievements and their order
      Resources res = A();
      int count = results.getCount();
      achievementCount = count;
      // Reset on every load so that repeated loads recount the unlocked achievements instead of
      // adding to the old total.
      unlockedCount = 0;
      int index = 0;
      int[] order = new int[count];

      g.e.a.b.c.l.c it = new g.e.a.b.c.l.c<>(results);
      while (it.hasNext()) {

        g.e.a.b.g.l.a achievement = (g.e.a.b.g.l.a) it.next();

        // An achievement counts as unlocked when getState() is 0, or when G0() is 1 and q0() has
        // reached g0(). The same test is repeated when each card is built or updated.
        if (achievement.getState() == 0 || (achievement
            .G0() == 1 && achievement.q0() >=
            achievement.g0())) {
          unlockedCount++;
        }

        String achievementId = achievement.E();
        // order[k] holds the position in results of the achievement shown as the k-th card. For
        // example, if the lucky_luke id is found at result index 7, order[2] becomes 7 and the
        // third card shows it.
        if (achievementId
            .equals(res.getString(R.string.achievement_every_journey_has_a_beginning))) {
          order[0] = index;
        } else if (achievementId
            .equals(res.getString(R.string.achievement_to_err_is_human_im_not))) {
          order[1] = index;
        } else if (achievementId.equals(res.getString(R.string.achievement_lucky_luke))) {
          order[2] = index;
        } else if (achievementId
            .equals(res.getString(R.string.achievement_every_chapter_has_an_ending))) {
          order[3] = index;
        } else if (achievementId
            .equals(res.getString(R.string.achievement_perfection_is_of_this_world))) {
          order[4] = index;
        } else if (achievementId.equals(res.getString(R.string.achievement_practice))) {
          order[5] = index;
        } else if (achievementId
            .equals(res.getString(R.string.achievement_additional_practice))) {
          order[6] = index;
        } else if (achievementId.equals(res.getString(R.string.achievement_further_practice))) {
          order[7] = index;
        } else if (achievementId
            .equals(res.getString(R.string.achievement_and_even_further_practice))) {
          order[8] = index;
        } else if (achievementId.equals(res.getString(R.string.achievement_makes_perfect))) {
          order[9] = index;
        } else if (achievementId.equals(res.getString(R.string.achievement_this_is_not_luck))) {
          order[10] = index;
        } else if (achievementId.equals(res.getString(R.string.achievement_two_headed_coin))) {
          order[11] = index;
        } else if (achievementId.equals(res.getString(R.string.achievement_polygamous))) {
          order[12] = index;
        } else if (achievementId.equals(res.getString(R.string.achievement_easy_rider))) {
          order[13] = index;
        } else if (achievementId.equals(res.getString(R.string.achievement_it_was_easy_indeed))) {
          order[14] = index;
        } else if (achievementId.equals(res.getString(R.string.achievement_level_1_master))) {
          order[15] = index;
        } else if (achievementId.equals(res.getString(R.string.achievement_too_easy))) {
          order[16] = index;
        } else if (achievementId.equals(res.getString(R.string.achievement_level_2_master))) {
          order[17] = index;
        } else if (achievementId.equals(res.getString(R.string.achievement_got_something_harder))) {
          order[18] = index;
        } else if (achievementId.equals(res.getString(R.string.achievement_level_3_master))) {
          order[19] = index;
        } else if (achievementId.equals(res.getString(R.string.achievement_nope_that_was_still_easy))) {
          order[20] = index;
        } else if (achievementId.equals(res.getString(R.string.achievement_level_4_master))) {
          order[21] = index;
        } else if (achievementId.equals(res.getString(R.string.achievement_where_is_the_challenge))) {
          order[22] = index;
        } else if (achievementId.equals(res.getString(R.string.achievement_complete_ear_trainer_master))) {
          order[23] = index;
        } else if (achievementId.equals(res.getString(R.string.achievement_chuck_norris))) {
          order[24] = index;
        }

        // index advances for every result, matched or not, so it always equals the entry's
        // position in results.
        index++;
      }

      // We update the progress text, card layout and achievement
      // icons and we store the card references
      setTitleText(String.format(
          A().getString(R.string.achievements_progression),
          unlockedCount));

      for (int i = 0; i < achievementCount; i++) {
        int index1 = order[i];
        // Card i reads the entry at results position order[i], so the cards follow the fixed order
        // and not the order of the results.
        g.e.a.b.g.l.d achievement = new g.e.a.b.g.l.d(results.b, index1);
        String achievementId = achievement.E();
        Resources resources = activity.getResources();
        // Resolves the string resource named "achievement_id_" plus the achievement id. If no such
        // resource exists, getIdentifier returns 0 and getString throws
        // Resources.NotFoundException.
        String idResourceValue = resources.getString(
            resources.getIdentifier("achievement_id_" + achievementId, "string",
                App.instance.getApplicationContext().getPackageName()));
        // Completed incremental achievements are passed to the unlocker
        if (achievement.getState() != 0
            && achievement.G0() == 1 && achievement.q0() >=
            achievement.g0()) {
          // Reached when getState() is not 0 but q0() has met g0(). The id and the step target
          // g0() are passed to AchievementUnlocker.
          AchievementUnlocker.markCompleted(achievement.E(),
              achievement.g0());
        }

        // Second half of the cards goes to the right column
        if (rightColumn != null && i == (achievementCount + 1) / 2) {
          // Switches to the right column at card (count + 1) / 2. With 25 achievements that is
          // card 13, so cards 0 to 12 go left and 13 to 24 go right.
          currentColumn = rightColumn;
        }

        // -1 means no progress ring is drawn. Only entries where getState() is not 0 and G0() is 1
        // get a percentage, using integer division: q0 3 of g0 10 gives 30.
        int progressPercentage = -1;
        if (achievement.getState() != 0 && achievement.G0() == 1) {
          progressPercentage = (achievement.q0() * 100)
              / achievement.g0();
        }

        // Handling of the special Polygamous achievement: its
        // steps are brought up to the locally known value
        if (achievementId
            .equals(res.getString(R.string.achievement_polygamous))
            && achievement.q0() < ViewUtils
            .getPolygamousProgress()) {
          // When the locally tracked Polygamous progress is ahead of q0(), the steps are pushed to
          // the unlocker and the percentage uses the local value. For example, local progress 4 of
          // g0 8 gives 50.
          AchievementUnlocker.setSteps(
              R.string.achievement_polygamous,
              ViewUtils.getPolygamousProgress());
          progressPercentage = (ViewUtils
              .getPolygamousProgress() * 100) / achievement.g0();
        }

        if (!isFragmentAlreadyInitialized) {
          // The title and description resources are looked up from the resolved id string, not
          // from the raw achievement id.
          int title = AchievementUnlocker.getTitleResId(idResourceValue,
              activity);
          int subtitle = AchievementUnlocker
              .getDescriptionResId(idResourceValue, activity);
          // The icon file name is the resolved id plus ".png". It is stored under the card's
          // display index i, as is the unlocked flag.
          String icon = idResourceValue + ".png";

          boolean unlocked = achievement.getState() == 0
              || (achievement.G0() == 1
              && achievement.q0() >= achievement.g0());
          long revealedTime = achievement.K1();

          // We create the card from the XML layout and
          // populate the references
          View card = inflater.inflate(
              R.layout.card_achievement, currentColumn, false);
          ((TextView) card.findViewById(R.id.card_title))
              .setText(title);
          ((TextView) card.findViewById(R.id.card_text))
              .setText(subtitle);
          cardContainers.add((LinearLayout) card
              .findViewById(R.id.card_achievement_container));
          cardIcons.put(i, icon);
          cardUnlocked.put(i, unlocked);
          // Without a positive timestamp the date line shows noDateText. Otherwise the time is
          // formatted as a medium date in app.locale and wrapped in the unlocked or the updated
          // format string, depending on whether the achievement is unlocked.
          String achievementDateString = noDateText;
          if (revealedTime > 0) {
            DateFormat dateFormat = DateFormat.getDateInstance(
                DateFormat.MEDIUM, app.locale);
            // revealedTime is read as milliseconds since the epoch, which is what Date(long)
            // expects.
            Date date = new Date(revealedTime);
            achievementDateString = dateFormat.format(date);
            if (unlocked) {
              achievementDateString = String.format(
                  unlockedDateFormat, achievementDateString);
            } else {
              achievementDateString = String.format(
                  updatedDateFormat, achievementDateString);
            }
          }
          ((TextView) card.findViewById(
              R.id.card_achievement_date)).setText(
              achievementDateString);
          // A ring and a percentage label appear only on locked achievements that have a progress
          // percentage.
          if (!unlocked && progressPercentage >= 0) {
            TextView circleTextView = (TextView) card
                .findViewById(R.id.card_circle_text);
            circleTextView.setVisibility(View.VISIBLE);
            circleTextView
                .setText(progressPercentage + "%");
            // The fifth argument scales the percentage to degrees, so 30 percent becomes 30 * 360
            // / 100 = 108.
            View view = new ArcView(activity,
                circleColor, circleWidth, -90,
                (progressPercentage * 360) / 100,
                true);
            RelativeLayout circleLayout = (RelativeLayout) card
                .findViewById(
                    R.id.card_circle_layout);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                circleSize, circleSize);
            layoutParams.addRule(
                RelativeLayout.CENTER_IN_PARENT);
            view.setLayoutParams(layoutParams);
            circleLayout.addView(view);
          }
          // The card goes into whichever column currentColumn points at after the switch test
          // above.
          currentColumn.addView(card);
        } else {

          int offset;
          int position;
          // Right-column cards are found by subtracting the left column's child count. With 13
          // cards on the left, card 13 is child 0 of the right column.
          if (currentColumn.equals(rightColumn)) {
            offset = -leftColumn.getChildCount();
            position = i;
          } else {
            offset = 0;
            position = i;
          }

          // We update the cards with the correct text
          // and progress
          // Warning: we expect that the achievements
          // are still displayed in the same
          // column as when first drawn
          View card = currentColumn.getChildAt(position + offset);
          int title = AchievementUnlocker.getTitleResId(idResourceValue,
              activity);
          int text = AchievementUnlocker
              .getDescriptionResId(idResourceValue, activity);
          boolean unlocked = achievement.getState() == 0
              || (achievement.G0() == 1
              && achievement.q0() >= achievement.g0());
          long revealedTime = achievement.K1();

          ((TextView) card.findViewById(R.id.card_title))
              .setText(title);
          ((TextView) card.findViewById(R.id.card_text))
              .setText(text);
          cardUnlocked.put(i, unlocked);
          String achievementDateString = noDateText;
          if (revealedTime > 0) {
            DateFormat dateFormat = DateFormat.getDateInstance(
                DateFormat.MEDIUM, app.locale);
            Date date = new Date(revealedTime);
            achievementDateString = dateFormat.format(date);
            if (unlocked) {
              achievementDateString = String.format(
                  unlockedDateFormat, achievementDateString);
            } else {
              achievementDateString = String.format(
                  updatedDateFormat, achievementDateString);
            }
          }
          ((TextView) card.findViewById(R.id.card_achievement_date))
              .setText(achievementDateString);
          RelativeLayout circleLayout = (RelativeLayout) card
              .findViewById(R.id.card_circle_layout);

          // The ring from the previous load is the last child when it exists, so it is removed
          // before a new one may be added. Without this, rings would stack up on each reload. On
          // an empty layout, getChildAt(-1) returns null and the instanceof test fails.
          if (circleLayout
              .getChildAt(circleLayout.getChildCount() - 1)
              instanceof ArcView) {
            circleLayout.removeViewAt(
                circleLayout.getChildCount() - 1);
          }

          if (!unlocked && progressPercentage >= 0) {
            TextView circleTextView = (TextView) card
                .findViewById(R.id.card_circle_text);
            circleTextView.setVisibility(View.VISIBLE);
            circleTextView
                .setText(progressPercentage + "%");
            View view = new ArcView(activity, circleColor, circleWidth,
                -90,
                (progressPercentage * 360) / 100, true);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                circleSize, circleSize);
            layoutParams.addRule(
                RelativeLayout.CENTER_IN_PARENT);
            view.setLayoutParams(layoutParams);
            circleLayout.addView(view);
          } else {
            // A card whose achievement was unlocked since the last load hides its percentage label
            // here, because its old ring was already removed above.
            card.findViewById(R.id.card_circle_text).setVisibility(View.GONE);
          }
        }

      }

      // We update the layout of the cards
      updateCardLayout();

      // We stop the loading spinner
      activity.setLoading(false, 0, true);
    }
    // Called after all view work, and also when F() is false.
    if (results != null) {
      results.c();
    }
  }

}
