/*
 * Shows the drills of one custom program, or of one chapter of it, as cards with name,
 * description, score, stars and lock state. For the program's creator it adds an edit mode with
 * per-card edit, delete with undo, cut, copy, paste and reordering. Each change to the drill list
 * follows the same pattern: raise syncHelper.busy, change the list, call program.setVersion(),
 * save through programHelper, set syncHelper.dirty, then update and renumber the cards and lower
 * busy. Actions that need a settled state (toggling edit mode, editing, deleting or resetting the
 * program) first run a sync when one is pending and then call themselves again. onCreateView
 * resolves the program and chapter and picks the card layout, and setUpCardLists fills the card
 * columns.
 */
package com.zalberio.completeeartrainer.fragments;

import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberio.completeeartrainer.CustomProgram;
import com.zalberio.completeeartrainer.CustomProgramChapter;
import com.zalberio.completeeartrainer.CustomProgramClipBoard;
import com.zalberio.completeeartrainer.CustomProgramDrill;
import com.zalberio.completeeartrainer.CustomProgramHelper;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completeeartrainer.fragments.customdrills.ChordChooserFragment;
import com.zalberio.completeeartrainer.fragments.customdrills.IntervalChooserFragment;
import com.zalberio.completeeartrainer.fragments.customdrills.OptionsFragment;
import com.zalberio.completeeartrainer.fragments.customdrills.ScaleChooserFragment;
import com.zalberio.completeeartrainer.fragments.customdrills.TypeSelectFragment;

import f.s.k_2;
import g.a.a.b;
import g.a.a.g_2;
import lib.core.base.ColorUtils;
import lib.core.base.CustomDrill;
import lib.core.base.ProgressStore;
import lib.core.base.helper.HelperPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomProgramDrillsFragment extends FlexibleEditableCardsFragment {

  public static final int DEFAULT_FLAG = 0;

  /**
   * Shared progress store; busy is raised around every mutation, dirty is set after every save,
   * and syncPending decides whether edit mode and the program-level actions must wait for a sync
   * first.
   */
  public ProgressStore syncHelper;
  /**
   * Shared helper that holds the clipboard and the editMode flag; onCreateView reads that flag
   * back, so edit mode survives re-creating this fragment.
   */
  public CustomProgramHelper programHelper;
  public CustomProgram program;
  public CustomProgramChapter chapter;
  /**
   * Set in setUpCardLists only when a chapter is shown; it is read only together with a non-null
   * chapter, so a program without chapters never counts as chapter-locked.
   */
  public boolean isChapterUnlocked;
  /**
   * True when the program's creator equals the current user's UID; it gates the editable layouts,
   * the long-click, the edit controls and the share menu entry.
   */
  public boolean isCreator;
  /**
   * Drill list of the chapter or the program, assigned in setUpCardLists; index i matches card i
   * and displayed drill number i + 1, and every edit keeps the two in step.
   */
  public List<CustomProgramDrill> drills;
  public String programUid;
  /**
   * Stays null for programs without chapters; it is put into bundles and compared with
   * clipboard.name to detect same-list pastes.
   */
  public String chapterUid;

  public String packageName;
  /**
   * Holds the value returned by CustomProgramHelper.getBackgroundColor, which is passed as the
   * last argument of inflateFlexibleSpaceLayout.
   */
  public int columns;
  public int starColor;
  /**
   * Color string inserted into a font tag around field values in drill summaries; set in
   * onCreateView.
   */
  public String fieldValueColor;
  /**
   * One of eight card layouts chosen in onCreateView from scoring, stars, leaderboards and creator
   * status.
   */
  public int cardLayout;

  /**
   * The most recently deleted drill, kept for the undo snackbar; a newer delete overwrites it, and
   * an undo resets it to null and the index to 0.
   */
  public CustomProgramDrill deletedDrill;
  public int deletedDrillIndex;
  /**
   * Chosen in onCreateView for creators when the estimated width of the card actions exceeds the
   * screen width.
   */
  public boolean useAltActionBar = false;

  /**
   * Drill to start once the upgrade dialog closes; set only in startDrill's purchase and update
   * branches.
   */
  public String pendingDrillUid;

  /**
   * Builds a card for the drill at 1-based drillNumber without attaching it to listOfCards;
   * callers add, insert or restore it at index drillNumber - 1. All click handlers capture
   * drillUid rather than the drill object, so they resolve the current drill at click time.
   */
  public final View inflateDrillCard(int drillNumber, CustomProgramDrill drill) {
    // Load the custom drill UID and data
    final String drillUid = drill.getUID();
    CustomDrill customDrill = drill.getCustomDrill();

    // Inflate the card
    View view = inflater.inflate(cardLayout, listOfCards, false);

    // Drill number
    setDrillNumber(view, drillNumber);

    // Name
    if (customDrill.getInt("name", 1) == 2 && customDrill.getCustomName() != null) {
      ((TextView) view.findViewById(R.id.card_title)).setText(
          ColorUtils.getInstance().formatTitle(customDrill.getCustomName()));
    } else {
      ((TextView) view.findViewById(R.id.card_title)).setText(
          customDrill.getName(activity));
    }

    // Description
    int descriptionMode = customDrill.getInt("description", 0);
    // Mode 1 shows the generated description and mode 2 the custom one; the default 0 and any
    // other value show a summary whose field values are wrapped in font tags using
    // fieldValueColor, and only the summary passes true to formatText.
    if (descriptionMode == 1) {
      ((TextView) view.findViewById(R.id.card_text)).setText(
        ColorUtils.getInstance().formatText(
            customDrill.getDescription(
                app.settings.notation,
                activity
            ),
            false
        )
      );
    } else if (descriptionMode == 2) {
      ((TextView) view.findViewById(R.id.card_text)).setText(
          ColorUtils.getInstance().formatText(customDrill.getCustomDescription(), false));
    } else {
      ((TextView) view.findViewById(R.id.card_text)).setText(
        ColorUtils.getInstance().formatText(
            customDrill.getSummary(
                app.settings.notation,
                activity,
                "<font color=\"" + fieldValueColor + "\">",
                "</font>"
            ),
            true
        )
      );
    }

    // Image
    ImageView drillImage = view.findViewById(R.id.card_image);
    // A true result from this check on the drill type selects the recognition image; anything else
    // gets the spelling image.
    if (g.a.a.k.a.D0(customDrill.type)) {
      drillImage.setImageResource(R.drawable.drill_recognition);
    } else {
      drillImage.setImageResource(R.drawable.drill_spelling);
    }

    // Apply the color filter to the icon if needed
    int tint = g.a.a.k.a.w0(activity, R.attr.App_CardDrillImageTint);
    // A tint of 0 means the theme defines none, so the drawable keeps its own colors.
    if (tint != 0)
      drillImage.setColorFilter(tint, PorterDuff.Mode.SRC_IN);

    // Add the click listeners to the card
    View.OnClickListener clickListener = new View.OnClickListener() {
      public void onClick(View v) {
        startDrill(drillUid);
      }
    };
    // Only creators get a long-click, which enters edit mode as a user action coming from a long
    // click.
    View.OnLongClickListener longClickListener = null;
    if (isCreator) {
      longClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
          toggleEditMode(true, true);
          return true;
        }
      };
    }
    // On API 21 and above the listeners go on the card's root view; below that they go on the
    // card_selector child view.
    if (Build.VERSION.SDK_INT >= 21) {
      view.setOnClickListener(clickListener);
      if (isCreator) {
        view.setOnLongClickListener(longClickListener);
      }
    } else {
      view.findViewById(R.id.card_selector).setOnClickListener(clickListener);
      if (isCreator) {
        view.findViewById(R.id.card_selector)
            .setOnLongClickListener(longClickListener);
      }
    }

    // The score area opens the leaderboard only when scoring and leaderboards are both enabled,
    // and passes the program, chapter and drill UIDs.
    if (program.isScoringEnabled() && program.areLeaderboardsEnabled()) {
      // Handle score click
      ((LinearLayout) view.findViewById(R.id.card_score_layout))
          .setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              // Show the custom program leaderboards fragment for this specific drill
              Bundle args = new Bundle();
              args.putString("customProgramUID", programUid);
              args.putString("customProgramChapterUID", chapterUid);
              args.putString("customProgramDrillUID", drillUid);
              activity.showFragment(
                  CustomProgramLeaderboardFragment.class, args,
                  null
              );
            }
          });
    }

    // If the user is the creator of the program, then inflate the edit controls
    if (isCreator) {
      // The edit controls come from a ViewStub inflated once per card with the short or the
      // alternate action bar layout; a ViewStub can be inflated only once, which holds here
      // because every call inflates a fresh card.
      ViewStub actionBarStub =
          (ViewStub) view.findViewById(R.id.card_action_bar_stub);
      actionBarStub.setLayoutResource(
          useAltActionBar ? R.layout.editable_card_action_bar_alt
              : R.layout.editable_card_action_bar);
      View editModeCardActionBar = actionBarStub.inflate();

      // Set up edit controls

      editModeCardActionBar.findViewById(R.id.card_edit)
          .setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              // The drill is looked up again by UID at click time, from the chapter when one is
              // shown and otherwise from the program, so the editor sees the current object.
              CustomDrill customDrill =
                  (chapter != null ? chapter.getDrill(drillUid)
                      : program.getDrill(drillUid)).getCustomDrill();
              CustomDrill.validateType(customDrill.type);
              // Open editor
              Bundle args = new Bundle();
              args.putString("customProgramUID", programUid);
              args.putString("customProgramChapterUID", chapterUid);
              args.putString("customProgramDrillUID", drillUid);
              int drillType = customDrill.type;
              // Types map to editors by range: up to 3 opens the interval chooser, 4 to 6 the
              // chord chooser, 7 to 9 the scale chooser, and 10 or 11 the options screen; for
              // example type 5 opens the chord chooser, and other values open nothing.
              if (drillType <= 3) {
                activity.showFragment(
                    IntervalChooserFragment.class, args,
                    null
                );
              } else if (drillType <= 6) {
                activity.showFragment(
                    ChordChooserFragment.class, args,
                    null
                );
              } else if (drillType <= 9) {
                activity.showFragment(
                    ScaleChooserFragment.class, args,
                    null
                );
              } else if (drillType == 10 ||
                  drillType == 11) {
                activity.showFragment(OptionsFragment.class, args,
                    null);
              }
            }
          });
      editModeCardActionBar.findViewById(R.id.card_delete)
          .setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              // Delete: a clipboard entry that refers to this drill is dropped first, and
              // clipboardCleared tells removeCard whether that happened.
              syncHelper.busy = true;
              boolean clipboardCleared = false;
              if (programHelper.clipboard != null &&
                  programHelper.clipboard.matchesDrillWithAltName(
                      programUid, drillUid)) {
                programHelper.clipboard = null;
                clipboardCleared = true;
              }

              deletedDrill = (chapter != null ? chapter.getDrill(drillUid)
                  : program.getDrill(drillUid));
              // The index is taken before removal so undo can reinsert at the same place; deleting
              // the third of five drills stores index 2, and undo puts it back at index 2 with
              // number 3.
              deletedDrillIndex = drills.indexOf(deletedDrill);
              drills.remove(deletedDrill);

              program.setVersion();
              programHelper.saveProgram(
                  programUid, false,
                  false, false
              );

              syncHelper.dirty = true;
              activity.invalidateOptionsMenu();

              // Of the five transition callbacks, only d and e show the undo snackbar, and their
              // bodies are identical.
              cardsEditor.removeCard(deletedDrillIndex, clipboardCleared,
                  new k_2.d() {
                    @Override
                    public void a(k_2 transition) {

                    }

                    @Override
                    public void b(k_2 transition) {

                    }

                    @Override
                    public void c(k_2 transition) {

                    }

                    @Override
                    public void d(k_2 transition) {
                      // Show a snackbar with an undo action
                      ColorUtils.showSnackbar(
                          R.string.snack_message_drill_deleted,
                          R.string.snack_action_undo,
                          new View.OnClickListener() {
                            public void onClick(View v) {
                              // The snackbar captured this card's drillUid; if a later delete
                              // replaced deletedDrill, the UIDs differ and this older undo does
                              // nothing.
                              if (drillUid.equals(deletedDrill.getUID())) {
                                // Put the deleted drill back in place
                                syncHelper.busy = true;
                                drills.add(deletedDrillIndex, deletedDrill);

                                program.setVersion();
                                programHelper.saveProgram(
                                    programUid, false,
                                    false, false
                                );

                                syncHelper.dirty = true;
                                activity.invalidateOptionsMenu();

                                // The list is restored and saved even when the fragment is
                                // detached; views are rebuilt only while it is still added.
                                if (isAdded()) {
                                  View view = inflateDrillCard(deletedDrillIndex + 1,
                                      deletedDrill);
                                  cardsEditor.restoreCard(view, deletedDrillIndex);
                                  onPageSelected(deletedDrillIndex);
                                  // Update all card numbers again
                                  for (int i = deletedDrillIndex; i < drills.size(); i++) {
                                    setDrillNumber(
                                        cardsEditor.getCard(i),
                                        i + 1
                                    );
                                  }
                                }

                                deletedDrill = null;
                                deletedDrillIndex = 0;
                                syncHelper.busy = false;
                              }
                            }
                          });
                    }

                    @Override
                    public void e(k_2 transition) {
                      // Show a snackbar with an undo action
                      ColorUtils.showSnackbar(
                          R.string.snack_message_drill_deleted,
                          R.string.snack_action_undo,
                          new View.OnClickListener() {
                            public void onClick(View v) {
                              if (drillUid.equals(deletedDrill.getUID())) {
                                // Put the deleted drill back in place
                                syncHelper.busy = true;
                                drills.add(deletedDrillIndex, deletedDrill);

                                program.setVersion();
                                programHelper.saveProgram(
                                    programUid, false,
                                    false, false
                                );

                                syncHelper.dirty = true;
                                activity.invalidateOptionsMenu();

                                if (isAdded()) {
                                  View view = inflateDrillCard(deletedDrillIndex + 1,
                                      deletedDrill);
                                  cardsEditor.restoreCard(view, deletedDrillIndex);
                                  onPageSelected(deletedDrillIndex);
                                  // Update all card numbers again
                                  for (int i = deletedDrillIndex; i < drills.size(); i++) {
                                    setDrillNumber(
                                        cardsEditor.getCard(i),
                                        i + 1
                                    );
                                  }
                                }

                                deletedDrill = null;
                                deletedDrillIndex = 0;
                                syncHelper.busy = false;
                              }
                            }
                          });
                    }
                  }
              );
              // Update all card numbers
              for (int i = deletedDrillIndex; i < drills.size(); i++) {
                // Cards after the removed one move down by one; deleting index 1 of four drills
                // leaves three, and cards 1 and 2 get numbers 2 and 3.
                setDrillNumber(cardsEditor.getCard(i), i + 1);
              }
              syncHelper.busy = false;
            }
          });
      editModeCardActionBar.findViewById(R.id.card_cut)
          .setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              // Cut toggles: tapping cut on the drill already cut clears the clipboard, and any
              // other state is replaced by a cut entry for this drill with no drill type flags
              // set.
              if (programHelper.clipboard != null && programHelper.clipboard.cut &&
                  programHelper.clipboard.matchesDrillWithAltName(
                      programUid, drillUid)) {
                programHelper.clipboard = null;
              } else {
                programHelper.clipboard = new CustomProgramClipBoard(
                    true, programUid, chapterUid,
                    drillUid, false, false);
              }
              // Refresh the menu entries (e.g. paste might be enabled now)
              activity.invalidateOptionsMenu();
              // Update the UI
              cardsEditor.updateCards(null);
            }
          });
      editModeCardActionBar.findViewById(R.id.card_copy)
          .setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              // Copy toggles the same way but matches only a copy entry, so tapping copy on a cut
              // drill turns it into a copy.
              if (programHelper.clipboard != null &&
                  !programHelper.clipboard.cut &&
                  programHelper.clipboard.matchesDrillWithAltName(
                      programUid, drillUid)) {
                programHelper.clipboard = null;
              } else {
                programHelper.clipboard = new CustomProgramClipBoard(
                    false, programUid, chapterUid,
                    drillUid, false, false);
              }
              // Refresh the menu entries (e.g. paste might be enabled
              // now)
              activity.invalidateOptionsMenu();
              // Update the UI
              cardsEditor.updateCards(null);
            }
          });
      editModeCardActionBar.findViewById(R.id.card_paste)
          .setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              // Pastes relative to this card, which pasteDrill uses as the insertion target.
              pasteDrill(drillUid);
            }
          });
      editModeCardActionBar.findViewById(R.id.card_move_up)
          .setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              syncHelper.busy = true;

              // Get the drill index
              int i = chapter != null ? chapter.getDrillNumber(drillUid) - 1
                  : program.getDrillNumber(drillUid) - 1;

              // The first card cannot move up; it is only refreshed so its controls redraw.
              if (i == 0) {
                // This is the first drill, only refresh the card
                cardsEditor.refreshCard(0);
              } else {
                // Swap the drills (in the cache and in the database)
                Collections.swap(drills, i, i - 1);
                program.setVersion();
                programHelper.saveProgram(
                    programUid, false, false,
                    false
                );
                syncHelper.dirty = true;
                // Notify the cards editor that the positions have changed
                cardsEditor.moveCardUp(i - 1);
                // Update the two drill numbers
                setDrillNumber(cardsEditor.getCard(i - 1), i);
                setDrillNumber(cardsEditor.getCard(i), i + 1);
              }

              syncHelper.busy = false;
            }
          });
      editModeCardActionBar.findViewById(R.id.card_move_down)
          .setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              syncHelper.busy = true;

              // Get the drill index
              int i = chapter != null ? chapter.getDrillNumber(drillUid) - 1
                  : program.getDrillNumber(drillUid) - 1;

              // An index at or past the last position cannot move down, so only the last card is
              // refreshed.
              if (i >= drills.size() - 1) {
                // This is the last drill, only refresh the card
                cardsEditor.refreshCard(drills.size() - 1);
              } else {
                // Swap the drills (in the cache and in the database)
                Collections.swap(drills, i, i + 1);
                program.setVersion();
                programHelper.saveProgram(
                    programUid, false, false,
                    false
                );
                syncHelper.dirty = true;
                // Notify the cards editor that the positions have
                // changed
                cardsEditor.moveCardDown(i + 1);
                // Update the two drill numbers
                setDrillNumber(cardsEditor.getCard(i), i + 1);
                setDrillNumber(cardsEditor.getCard(i + 1), i + 2);
              }

              syncHelper.busy = false;
            }
          });
    }

    if (program.isScoringEnabled()) {
      // Handle score
      TextView drillScore = (TextView) view.findViewById(R.id.card_score);
      // A score of 0 or less shows the placeholder string instead of a number.
      int score = programHelper.getDrillScore(programUid, drill.getUID());
      if (score > 0) {
        drillScore.setText("" + score);
      } else {
        drillScore.setText(R.string.no_score_placeholder);
      }

      if (program.areStarsEnabled()) {
        // Handle stars
        int stars = programHelper.getDrillStars(programUid, drill.getUID());
        // Star views are found by the resource names card_star1 to card_star5 in packageName; with
        // 3 stars, stars 1 to 3 are filled and tinted with starColor and stars 4 and 5 show the
        // empty icon.
        for (int i = 1; i <= 5; i++) {
          ImageView starIcon = (ImageView) view.findViewById(
              getResources().getIdentifier(
                  "card_star" + i,
                  "id", packageName
              ));
          if (stars >= i) {
            starIcon.setImageResource(R.drawable.ic_star_1);
            starIcon.setColorFilter(starColor, PorterDuff.Mode.SRC_IN);
          } else {
            starIcon.setImageResource(R.drawable.ic_star_0);
            // Apply the color filter to the icon if needed
            int starTint = g.a.a.k.a.w0(activity, R.attr.App_CardDrillStarTint);
            if (starTint != 0) {
              starIcon.setColorFilter(starTint, PorterDuff.Mode.SRC_IN);
            } else {
              // Without a theme tint, any filter on the empty star is cleared.
              starIcon.setColorFilter(null);
            }
          }
        }
      }
    }

    // A card is locked when its chapter is shown and locked, or when the program is not free to
    // play and the app is not unlocked.
    boolean isLocked = (chapter != null && !isChapterUnlocked) ||
        (!program.isFreeToPlay() && !app.unlocked);

    FrameLayout cardSelector = (FrameLayout) view.findViewById(R.id.card_selector);
    ImageView lockImage = (ImageView) view.findViewById(R.id.card_lock);

    // Apply the color filter to the icon if needed
    int lockTint = g.a.a.k.a.w0(activity, R.attr.App_CardLockTint);
    if (lockTint != 0)
      lockImage.setColorFilter(lockTint, PorterDuff.Mode.SRC_IN);

    if (isLocked) {
      // In edit mode a locked card keeps its space but hides the lock icon (INVISIBLE); outside
      // edit mode it gets the locked hatching and a visible lock. Unlocked cards use GONE, and
      // toggleEditMode reads these three states to tell which look a card has.
      if (isEditModeActive()) {
        // Below API 21 the foreground is the plain hatching selector; on newer versions it is
        // null.
        cardSelector.setForeground(
            Build.VERSION.SDK_INT < 21 ?
                getResources().getDrawable(
                    g.a.a.k.a.x0(activity, R.attr.App_HatchingSelector)
                ) :
                null
        );
        lockImage.setVisibility(View.INVISIBLE);
      } else {
        cardSelector.setForeground(
            getResources().getDrawable(
                g.a.a.k.a.x0(activity, R.attr.App_HatchingLockedSelector)
            )
        );
        lockImage.setVisibility(View.VISIBLE);
      }
    } else {
      cardSelector.setForeground(
          Build.VERSION.SDK_INT < 21 ?
              getResources().getDrawable(
                  g.a.a.k.a.x0(activity, R.attr.App_HatchingSelector)
              ) :
              null
      );
      lockImage.setVisibility(View.GONE);
    }

    return view;
  }

  /**
   * Entering edit mode needs no pending sync, while leaving it is always allowed. When a sync is
   * pending, it syncs first and calls itself again on success, or on error after showing the retry
   * snackbar.
   */
  @Override
  public void toggleEditMode(final boolean fromUser, final boolean fromLongClick) {
    if (isEditModeActive() || !syncHelper.syncPending) {
      // Turn edit mode on and off
      applyEditMode(!isEditModeActive(), fromUser, fromLongClick);
      // Stored in the helper so onCreateView can restore edit mode for a creator.
      programHelper.editMode =
          isEditModeActive();

      // Update the look of the drill cards (e.g. lock still locked drills)
      if (((chapter != null && !isChapterUnlocked) ||
          (!program.isFreeToPlay() && !app.unlocked)) &&
          drills != null) {
        for (int i = 0; i < drills.size(); i++) {
          View view = cardsEditor.getCard(i);

          boolean isLocked = (chapter != null && !isChapterUnlocked) ||
              (!program.isFreeToPlay() && !app.unlocked);

          FrameLayout cardSelector = (FrameLayout) view.findViewById(R.id.card_selector);
          ImageView lockImage = (ImageView) view.findViewById(R.id.card_lock);

          if (isLocked) {
            // Compares the lock icon's visibility with the wanted look, so cards already showing
            // it are not redrawn.
            if (isEditModeActive() && lockImage.getVisibility() != View.INVISIBLE) {
              cardSelector.setForeground(
                  Build.VERSION.SDK_INT < 21 ?
                      getResources().getDrawable(
                          g.a.a.k.a.x0(activity, R.attr.App_HatchingSelector)
                      ) :
                      null
              );
              lockImage.setVisibility(View.INVISIBLE);
            } else if (lockImage.getVisibility() != View.VISIBLE) {
              cardSelector.setForeground(
                  getResources().getDrawable(
                      g.a.a.k.a.x0(activity, R.attr.App_HatchingLockedSelector)
                  )
              );
              lockImage.setVisibility(View.VISIBLE);
            }
          } else {
            if (lockImage.getVisibility() != View.GONE) {
              cardSelector.setForeground(
                  Build.VERSION.SDK_INT < 21 ?
                      getResources().getDrawable(
                          g.a.a.k.a.x0(activity, R.attr.App_HatchingSelector)
                      ) :
                      null
              );
              lockImage.setVisibility(View.GONE);
            }
          }
        }
      }

      // Runs after the mode change, so the helpers see the new edit state.
      showOverlayHelpers();

      if (!isEditModeActive()) {
        // Leaving edit mode schedules a sync with a delay argument of 1000; changes made in edit
        // mode are only marked dirty until then.
        syncHelper.scheduleSync(activity, 1000);
      }
    } else {
      syncHelper.sync(activity, new ProgressStore.Callback() {
        @Override
        public void onSuccess() {
          if (isAdded()) {
            toggleEditMode(fromUser, fromLongClick);
          }
        }

        @Override
        public void onError(int cause) {
          if (isAdded()) {
            showRetryError();
            toggleEditMode(fromUser, fromLongClick);
          }
        }
      });
    }
  }

  /**
   * Shows the edit-mode helper to a creator outside edit mode and the share helper only when there
   * is also at least one drill. Popups are dismissed first and the overlay is posted 500 ms later
   * on rootView; keys already shown according to HelperPrefs are skipped.
   */
  public void showOverlayHelpers() {
    if (isAdded()) {
      String keyIds[] = new String[]{
          "overlay_helper_custom_program_edit_mode",
          "overlay_helper_custom_program_share",
      };
      final ArrayList<String> keysToShow = new ArrayList<>();
      if (isCreator && !isEditModeActive() &&
          !HelperPrefs.isShown(keyIds[0])) {
        keysToShow.add(keyIds[0]);
      }
      if (isCreator && drills.size() > 0 && !isEditModeActive() &&
          !HelperPrefs.isShown(keyIds[1])) {
        keysToShow.add(keyIds[1]);
      }

      if (keysToShow.size() > 0) {
        dismissPopups();
        rootView.postDelayed(new Runnable() {
          @Override
          public void run() {
            activity.showOverlayHelpers(
                keysToShow.toArray(new String[0]));
          }
        }, 500L);
      }
    }
  }

  /**
   * The retry action calls reloadDrills, which starts another sync.
   */
  public void showRetryError() {
    ColorUtils.showSnackbar(
        R.string.error_api_general_short,
        R.string.dialog_retry,
        new View.OnClickListener() {
          public void onClick(View v) {
            reloadDrills();
          }
        }
    );
  }

  /**
   * Opens the program editor only after any pending sync has finished; on error it shows the retry
   * snackbar and tries again.
   */
  public final void editProgram() {
    if (syncHelper.syncPending) {
      syncHelper.sync(activity, new ProgressStore.Callback() {
        @Override
        public void onSuccess() {
          if (isAdded()) {
            editProgram();
          }
        }

        @Override
        public void onError(int cause) {
          if (isAdded()) {
            showRetryError();
            editProgram();
          }
        }
      });
    } else {
      // Open the custom program creation / edit fragment

      Bundle args = new Bundle();
      args.putString("customProgramUID", programUid);
      activity.showFragment(
          CustomProgramFragment.class, args,
          null
      );
    }
  }

  /**
   * Static and given the fragment, so the sync callbacks can call it again; both the delete and
   * the leave menu entries use it. It marks the program for deletion, saves it, sets dirty and
   * returns to the training list.
   */
  public static void deleteProgram(final CustomProgramDrillsFragment fragment) {
    ProgressStore syncHelper = fragment.syncHelper;
    if (syncHelper.syncPending) {
      syncHelper.sync(fragment.activity, new ProgressStore.Callback() {
        @Override
        public void onSuccess() {
          if (fragment.isAdded()) {
            deleteProgram(fragment);
          }
        }

        @Override
        public void onError(int cause) {
          if (fragment.isAdded()) {
            fragment.showRetryError();
            deleteProgram(fragment);
          }
        }
      });
    } else {
      syncHelper.busy = true;
      fragment.program.markForDeletion();
      fragment.programHelper.saveProgram(
          fragment.programUid, false, false,
          false
      );
      fragment.syncHelper.dirty = true;
      fragment.syncHelper.busy = false;
      fragment.activity.showFragment(
          CustomTrainingFragment.class, null, null);
    }
  }

  /**
   * Only starts a sync; success needs no work here, and an error shows the retry snackbar while
   * the fragment is still added.
   */
  public void reloadDrills() {
    syncHelper.sync(activity, new ProgressStore.Callback() {
      @Override
      public void onError(int cause) {
        if (isAdded()) {
          showRetryError();
        }
      }

      @Override
      public void onSuccess() {
      }
    });
  }

  public final void confirmResetScores() {
    // Waits for a pending sync and returns; the callback calls this method again, which then shows
    // the dialog.
    if (syncHelper.syncPending) {
      syncHelper.sync(activity, new ProgressStore.Callback() {
        @Override
        public void onSuccess() {
          if (isAdded()) {
            confirmResetScores();
          }
        }

        @Override
        public void onError(int cause) {
          if (isAdded()) {
            showRetryError();
            confirmResetScores();
          }
        }
      });
      return;
    }
    ColorUtils.showConfirmDialog(
        activity,
        R.string.custom_program_reset_warning_title,
        R.string.custom_program_reset_warning_text,
        R.string.dialog_reset,
        R.string.dialog_cancel, 0,
        new g_2.g_3() {
          @Override
          public void a(g_2 dialog, b dialogAction) {
            // The reset runs only from the dialog's confirm callback; it marks progress dirty and
            // syncs.
            programHelper.resetScores(programUid);
            syncHelper.dirty = true;
            reloadDrills();
          }
        }, null
    );
  }

  /**
   * Formats the 1-based drill number into the card's number label using the drill_number string
   * resource.
   */
  public final void setDrillNumber(View view, int drillNumber) {
    TextView txtNumber = (TextView) view.findViewById(R.id.card_drill_number);
    txtNumber.setText(String.format(
        getResources().getString(R.string.drill_number),
        drillNumber
    ) + "\u00a0");//This is a non-breaking space
  }

  /**
   * Free programs or an unlocked app may start drills unless the shown chapter is locked; edit
   * mode bypasses that chapter lock. Otherwise a pending purchase or a needed billing update
   * stores the drill and shows the upgrade dialog, and the remaining cases show a lock dialog.
   */
  public final void startDrill(String drillUid) {
    if (program.isFreeToPlay() || app.unlocked) {
      if (chapter != null && !isChapterUnlocked && !isEditModeActive()) {
        ColorUtils.showDialog(
            activity,
            getResources()
                .getString(R.string.dialog_locked_drill_title),
            String.format(
                getResources().getString(
                    R.string.dialog_locked_custom_program_drill_locked_progression_bought),
                program.getRequiredStars()
            ),
            0, true, null
        );
      } else {
        Bundle args = new Bundle();
        args.putString("customProgramUID", programUid);
        // The chapter UID is added only when a chapter is shown, and the drill type is read from
        // the chapter or the program to pick the drill screen.
        if (chapter != null) {
          args.putString("customProgramChapterUID", chapterUid);
        }
        args.putString("customProgramDrillUID", drillUid);
        args.putBoolean("comingDirectlyFromCustomDrillCard", true);
        ColorUtils.startCustomDrill(
            (chapter != null ? chapter.getDrill(drillUid).getCustomDrill()
                : program.getDrill(drillUid).getCustomDrill()).type,
            false,
            args, activity
        );
      }
    } else if (app.billing.purchasePending) {
      // A pending purchase remembers the drill so onUpgradeDialogClosed can start it.
      pendingDrillUid = drillUid;
      showUpgradeDialog();
    } else if (app.billing.needsUpdate()) {
      // The update is requested before the dialog opens; the same pending drill is then started
      // when the dialog closes.
      app.billing.updateRequested = true;
      app.billing.update();
      pendingDrillUid = drillUid;
      showUpgradeDialog();
    } else {
      if (chapter != null && !isChapterUnlocked) {
        ColorUtils.showDialog(
            activity,
            R.string.dialog_locked_drill_title,
            R.string.dialog_locked_custom_program_drill_locked_progression
        );
      } else {
        ColorUtils.showDialog(
            activity,
            R.string.dialog_locked_drill_title,
            R.string.dialog_locked_custom_programs
        );
      }
    }
  }

  @Override
  public void onUpgradeDialogClosed() {
    // Retries the pending drill when the app is now unlocked or no update is needed; startDrill
    // checks again, so a still-locked drill shows a lock dialog instead.
    if (app.unlocked || !app.billing.needsUpdate()) {
      startDrill(pendingDrillUid);
    }
  }

  /**
   * Pastes one clipboard drill just after the target card, or at the end when the target is null.
   * Whole-chapter and shared clipboards go to pasteDrills, and an empty clipboard or any other
   * kind does nothing.
   */
  public final void pasteDrill(String targetDrillUid) {
    CustomProgramClipBoard clipboard = programHelper.clipboard;
    if (clipboard != null &&
        (clipboard.isSingleChapter() ||
            clipboard.isShared())) {
      pasteDrills(targetDrillUid);
      return;
    }
    if (clipboard != null &&
        (clipboard.isDrill() ||
            clipboard.hasShareUid())) {
      syncHelper.busy = true;

      // A cut from this same program and list (clipboard.name matched against chapterUid, both
      // null for no chapters) is a plain move with no new UID.
      if (clipboard.cut &&
          clipboard.isDrill() &&
          clipboard.uid.equals(programUid) &&
          (clipboard.name == null ?
              chapterUid == null :
              clipboard.name.equals(chapterUid)
          )) {
        // The drill was cut from this same list: just move it
        int from = (chapter != null ?
            chapter.getDrillNumber(clipboard.drillUid) :
            program.getDrillNumber(clipboard.drillUid)
        ) - 1;
        // from is the cut drill's 1-based number minus one; to is the target's 1-based number used
        // as an insertion index, which places the drill just after the target, and a null target
        // appends it at the end.
        CustomProgramDrill movedDrill = drills.remove(from);
        int to = targetDrillUid == null ? drills.size() : chapter != null ?
            chapter.getDrillNumber(targetDrillUid) :
            program.getDrillNumber(targetDrillUid);
        drills.add(to, movedDrill);
        program.setVersion();
        programHelper.saveProgram(
            programUid, false,
            false, false
        );
        syncHelper.dirty = true;
        cardsEditor.moveCard(from, to);
        // Update all card numbers
        for (int i = Math.min(from, to); i < drills.size(); i++) {
          // Renumbers from the lower of from and to, since every card between them shifted by one.
          setDrillNumber(cardsEditor.getCard(i), i + 1);
        }
      } else {
        // Check if there are too many drills
        if (drills.size() >= 20) {
          ColorUtils.showSnackbar(String.format(
              getResources().getString(
                  (chapter != null ?
                      R.string.error_snack_max_drills_chapters :
                      R.string.error_snack_max_drills_no_chapters
                  )),
              20
          ));
          syncHelper.busy = false;
          return;
        }

        // The target's 1-based number doubles as insertion index, card index and, plus one, the
        // new card's number; pasting on drill 3 inserts at index 3 as drill 4.
        int drillNumber = targetDrillUid == null ? drills.size() :
            (chapter != null ?
                chapter.getDrillNumber(targetDrillUid) :
                program.getDrillNumber(targetDrillUid)
            );

        CustomProgramDrill newCustomProgramDrill;
        // A shared drill becomes a new drill with a fresh UID, a serialized copy of the shared
        // data, new version and scoring version, and registration; it goes into the chapter list
        // when the program has chapters, otherwise the program list.
        if (clipboard.hasShareUid()) {
          newCustomProgramDrill = new CustomProgramDrill();
          newCustomProgramDrill.setUID(programHelper.generateDrillUID(program));
          newCustomProgramDrill.setCustomDrillString(
              g.a.a.k.a.l0(clipboard.sharedDrill).serialize());
          newCustomProgramDrill.setVersion();
          newCustomProgramDrill.setScoringVersion();
          programHelper.registerDrill(program, newCustomProgramDrill);
          if (program.isWithChapters()) {
            chapter.getDrills().add(drillNumber, newCustomProgramDrill);
          } else {
            program.getDrills().add(drillNumber, newCustomProgramDrill);
          }
          program.setVersion();
          if (clipboard.cut) {
            g.a.a.k.a.J(clipboard.sharedDrill);
            g.a.a.k.a.x();
          }
        } else {
          // The source is found by program UID, then by the chapter named in clipboard.name when
          // the source has chapters, then by drill UID; a missing piece leaves sourceDrill null.
          CustomProgram sourceProgram =
              (CustomProgram) programHelper.getPrograms().get(clipboard.uid);
          CustomProgramChapter sourceChapter = null;
          CustomProgramDrill sourceDrill = null;
          if (sourceProgram != null) {
            if (sourceProgram.isWithChapters()) {
              sourceChapter = sourceProgram.getChapter(clipboard.name);
              if (sourceChapter != null) {
                sourceDrill = sourceChapter.getDrill(clipboard.drillUid);
              }
            } else {
              sourceDrill = sourceProgram.getDrill(clipboard.drillUid);
            }
          }
          if (sourceDrill != null) {
            // A cut within the same program moves the same drill object between lists, so its UID
            // and identity stay, and nothing is registered.
            if (clipboard.cut && sourceProgram == program) {
              // Move the drill within the same program
              if (program.isWithChapters()) {
                sourceChapter.getDrills().remove(sourceDrill);
                chapter.getDrills().add(drillNumber, sourceDrill);
              } else {
                program.getDrills().remove(sourceDrill);
                program.getDrills().add(drillNumber, sourceDrill);
              }
              program.setVersion();
              newCustomProgramDrill = sourceDrill;
            } else {
              // A copy, or a cut from another program, gets a fresh UID and a serialized copy; it
              // is registered only when the target program differs from the source.
              newCustomProgramDrill = new CustomProgramDrill();
              newCustomProgramDrill.setUID(programHelper.generateDrillUID(program));
              newCustomProgramDrill.setCustomDrillString(
                  sourceDrill.getCustomDrill().serialize());
              newCustomProgramDrill.setVersion();
              newCustomProgramDrill.setScoringVersion();
              if (!program.getUID().equals(clipboard.uid)) {
                programHelper.registerDrill(program, newCustomProgramDrill);
              }
              if (program.isWithChapters()) {
                chapter.getDrills().add(drillNumber, newCustomProgramDrill);
              } else {
                program.getDrills().add(drillNumber, newCustomProgramDrill);
              }
              program.setVersion();
              // A cut from another program removes the drill there and saves that program with its
              // own shared flag.
              if (clipboard.cut) {
                // Remove the drill from the program it was cut from
                if (sourceProgram.isWithChapters()) {
                  sourceChapter.getDrills().remove(sourceDrill);
                } else {
                  sourceProgram.getDrills().remove(sourceDrill);
                }
                sourceProgram.setVersion();
                boolean shared = programHelper.isShared(sourceProgram.getUID());
                programHelper.saveProgram(sourceProgram.getUID(), false, false, shared);
              }
            }
          } else {
            newCustomProgramDrill = null;
          }
        }

        // The target program is saved even when the source drill was not found and nothing was
        // inserted.
        programHelper.saveProgram(
            programUid, false,
            false, false
        );
        syncHelper.dirty = true;

        // Cards are touched only when a drill was actually inserted; the new card sits at index
        // drillNumber and later cards are renumbered.
        if (newCustomProgramDrill != null) {
          View view = inflateDrillCard(
              drillNumber + 1,
              newCustomProgramDrill
          );
          cardsEditor.insertCard(view, drillNumber);
          onPageSelected(drillNumber);
          // Update all card numbers
          for (int i = drillNumber; i < drills.size(); i++) {
            setDrillNumber(cardsEditor.getCard(i), i + 1);
          }
        }
      }

      // Clear the clipboard after the paste
      programHelper.clipboard = null;
      // Refresh the menu entries
      activity.invalidateOptionsMenu();
      // Update the UI
      cardsEditor.refresh();

      // Reached after every paste past the size check: the clipboard has been cleared, the menu
      // and cards refreshed, and busy is released last.
      syncHelper.busy = false;
    }
  }

  /**
   * Pastes every drill of a whole-chapter or shared clipboard just after the target card, or at
   * the end when the target is null, keeping their order.
   */
  public final void pasteDrills(String targetDrillUid) {
    CustomProgramClipBoard clipboard = programHelper.clipboard;
    if (clipboard != null &&
        (clipboard.isSingleChapter() ||
            clipboard.isShared())) {
      syncHelper.busy = true;

      // Check if we are trying to paste into the same scope as the
      // clipboard was cut from
      boolean sameScope = clipboard.cut &&
          clipboard.isSingleChapter() &&
          clipboard.uid.equals(programUid) &&
          (clipboard.name == null ?
              chapterUid == null :
              clipboard.name.equals(chapterUid)
          );
      if (!sameScope) {
        // Check if there would be too many drills
        int drillsToPaste;
        if (clipboard.isShared()) {
          drillsToPaste = g.a.a.k.a.n0().length;
        } else {
          CustomProgram c =
              (CustomProgram) programHelper.getPrograms().get(clipboard.uid);
          // A missing source program or chapter counts as 0 drills; a program without chapters
          // contributes all its drills, and one with chapters only the named chapter's drills.
          drillsToPaste = c == null ? 0 : !c.isWithChapters() ? c.getDrills().size() :
              c.getChapter(clipboard.name) == null ? 0 :
              c.getChapter(clipboard.name).getDrills().size();
        }
        // Unlike the single paste, the limit covers the sum: 15 existing plus 5 pasted gives 20
        // and is allowed, while 15 plus 6 gives 21 and is refused.
        if (drills.size() + drillsToPaste > 20) {
          ColorUtils.showSnackbar(String.format(
              getResources().getString(
                  (chapter != null ?
                      R.string.error_snack_max_drills_chapters :
                      R.string.error_snack_max_drills_no_chapters
                  )),
              20
          ));
          syncHelper.busy = false;
          return;
        }

        int drillNumber = targetDrillUid == null ? drills.size() :
            (chapter != null ?
                chapter.getDrillNumber(targetDrillUid) :
                program.getDrillNumber(targetDrillUid)
            );

        List<CustomProgramDrill> newCustomProgramDrills = new ArrayList<>();
        if (clipboard.isShared()) {
          String[] sharedDrills = g.a.a.k.a.n0();
          if (sharedDrills != null) {
            for (int i = 0; i < sharedDrills.length; i++) {
              CustomProgramDrill newDrill = new CustomProgramDrill();
              // The drills created so far in this paste are passed along with the program when
              // each new UID is generated.
              newDrill.setUID(programHelper.generateDrillUID(program, newCustomProgramDrills));
              newDrill.setCustomDrillString(g.a.a.k.a.l0(sharedDrills[i]).serialize());
              newDrill.setVersion();
              newDrill.setScoringVersion();
              programHelper.registerDrill(program, newDrill);
              if (program.isWithChapters()) {
                // Inserting at drillNumber + i keeps the clipboard order; with drillNumber 3 and
                // three drills they land at indices 3, 4 and 5.
                chapter.getDrills().add(drillNumber + i, newDrill);
              } else {
                program.getDrills().add(drillNumber + i, newDrill);
              }
              newCustomProgramDrills.add(newDrill);
            }
            program.setVersion();
            if (clipboard.cut) {
              // Remove all the shared drills
              while (g.a.a.k.a.n0() != null) {
                g.a.a.k.a.J(g.a.a.k.a.n0()[0]);
              }
              g.a.a.k.a.x();
            }
          }
        } else {
          CustomProgram sourceProgram =
              (CustomProgram) programHelper.getPrograms().get(clipboard.uid);
          if (sourceProgram != null) {
            CustomProgramChapter sourceChapter = null;
            List<CustomProgramDrill> sourceDrills = null;
            if (sourceProgram.isWithChapters()) {
              sourceChapter = sourceProgram.getChapter(clipboard.name);
              if (sourceChapter != null) {
                sourceDrills = sourceChapter.getDrills();
              } else {
                // A chapter that cannot be found sets the list to null, so no cards are inserted
                // later.
                newCustomProgramDrills = null;
              }
            } else {
              sourceDrills = sourceProgram.getDrills();
            }
            if (newCustomProgramDrills != null) {
              if (sourceDrills != null) {
                // A cut from the same program moves the drill objects from the source chapter into
                // this chapter and then empties the source chapter; only programs with chapters
                // are handled here.
                if (clipboard.cut && sourceProgram == program) {
                  // Move the drills between chapters of the same program
                  if (program.isWithChapters()) {
                    for (int i = 0; i < sourceChapter.getDrills().size(); i++) {
                      CustomProgramDrill movedDrill = sourceChapter.getDrills().get(i);
                      chapter.getDrills().add(drillNumber + i, movedDrill);
                      newCustomProgramDrills.add(movedDrill);
                    }
                    sourceChapter.getDrills().clear();
                    program.setVersion();
                  }
                } else {
                  // Copies are all built first, and inserted in a second loop; in this path the
                  // new drills are not yet in any list when later UIDs are generated.
                  for (int i = 0; i < sourceDrills.size(); i++) {
                    CustomProgramDrill sourceDrill = sourceDrills.get(i);
                    CustomProgramDrill newDrill = new CustomProgramDrill();
                    newDrill.setUID(programHelper.generateDrillUID(program, newCustomProgramDrills));
                    newDrill.setCustomDrillString(sourceDrill.getCustomDrill().serialize());
                    newDrill.setVersion();
                    newDrill.setScoringVersion();
                    if (!program.getUID().equals(clipboard.uid)) {
                      programHelper.registerDrill(program, newDrill);
                    }
                    newCustomProgramDrills.add(newDrill);
                  }
                  for (int i = 0; i < newCustomProgramDrills.size(); i++) {
                    if (program.isWithChapters()) {
                      chapter.getDrills().add(drillNumber + i, newCustomProgramDrills.get(i));
                    } else {
                      program.getDrills().add(drillNumber + i, newCustomProgramDrills.get(i));
                    }
                  }
                  program.setVersion();
                  // A cut from another program or chapter empties the whole source list and saves
                  // that program with its own shared flag.
                  if (clipboard.cut) {
                    // Remove the drills from the program they were cut from
                    if (sourceProgram.isWithChapters()) {
                      sourceChapter.getDrills().clear();
                    } else {
                      sourceProgram.getDrills().clear();
                    }
                    sourceProgram.setVersion();
                    boolean shared = programHelper.isShared(sourceProgram.getUID());
                    programHelper.saveProgram(sourceProgram.getUID(), false, false, shared);
                  }
                }
              } else {
                newCustomProgramDrills = null;
              }
            }
          } else {
            newCustomProgramDrills = null;
          }
        }

        programHelper.saveProgram(
            programUid, false,
            false, false
        );
        syncHelper.dirty = true;

        // Each card is inserted at drillNumber + i with number drillNumber + i + 1, and its state
        // is set; a null list skips the loop.
        for (int i = 0; newCustomProgramDrills != null && i < newCustomProgramDrills.size(); i++) {
          View view = inflateDrillCard(
              drillNumber + i + 1,
              newCustomProgramDrills.get(i)
          );
          cardsEditor.insertCard(view, drillNumber + i);
          onPageSelected(drillNumber + i);
        }
        // Update all card numbers
        for (int i = drillNumber; i < drills.size(); i++) {
          setDrillNumber(cardsEditor.getCard(i), i + 1);
        }
      }

      // Clear the clipboard after the paste
      programHelper.clipboard = null;
      // Refresh the menu entries
      activity.invalidateOptionsMenu();
      // Update the UI
      cardsEditor.refresh();

      syncHelper.busy = false;
    }
  }


  @Override
  public boolean isEditSupported() {
    // Only the program's creator gets edit mode.
    return isCreator;
  }

  @Override
  public boolean isMenuItemEnabled(int itemId) {
    // Creator-only entries compare the program's creator with the current user's UID, and leaving
    // is offered only to non-creators. The paste entries follow the same split as pasteDrill and
    // pasteDrills, and cut or copy all needs edit mode and at least one drill.
    switch (itemId) {
      case R.id.menu_edit_program:
        return program.getCreator() == syncHelper.user.getUID();
      case R.id.menu_reset_scores:
        return true;
      case R.id.menu_delete_program:
        return program.getCreator() == syncHelper.user.getUID();
      case R.id.menu_leave_program:
        return program.getCreator() != syncHelper.user.getUID();
      case R.id.menu_remove_user:
        return program.getCreator() == syncHelper.user.getUID();
      case R.id.menu_add_shortcut:
        return programHelper != null && f.h.c.b.a.a(activity);
      case R.id.menu_cut_all_drills:
        return isEditModeActive() && drills != null && drills.size() > 0;
      case R.id.menu_copy_all_drills:
        return isEditModeActive() && drills != null && drills.size() > 0;
      case R.id.menu_paste_drill:
        return programHelper != null && isEditModeActive() &&
            programHelper.clipboard != null && (
            programHelper.clipboard.isDrill() || programHelper.clipboard.hasShareUid()
        );
      case R.id.menu_paste_all_drills:
        return programHelper != null && isEditModeActive() &&
            programHelper.clipboard != null && (
            programHelper.clipboard.isSingleChapter() || programHelper.clipboard.isShared()
        );
      case R.id.menu_refresh:
        return true;
      default:
        return super.isMenuItemEnabled(itemId);
    }
  }

  @Override
  public boolean isShareEnabled() {
    // Sharing is hidden while edit mode is active.
    return super.isShareEnabled() && !isEditModeActive();
  }

  @Override
  public boolean handleMenuItem(int itemId) {
    // Refresh returns true here with no action; onOptionsItemSelected calls reloadDrills for it.
    // Every other item goes to the activity.
    if (itemId == R.id.menu_refresh) {
      return true;
    }

    // Let the activity handle other options
    return activity.handleMenuItem(itemId);
  }

  @Override
  public String getTitle() {
    // A chapter shows its chapter number as the title; otherwise the program's display name for
    // the current user is used.
    if (chapter != null) {
      return String.format(
          getResources().getString(R.string.chapter_number),
          program.getChapterNumber(chapterUid)
      );
    } else {
      return program.getDisplayName(syncHelper.user.getUID());
    }
  }

  @Override
  public String getShareText() {
    // Programs with chapters share the score of the current chapter; others share the whole
    // program score, with the share UID included in both.
    if (program.isWithChapters()) {
      return String.format(
          getResources().getString(
              R.string.share_custom_program_score_chapter),
          program.getDisplayName(-1),
          program.getShareUID(),
          program.getChapterNumber(chapterUid),
          programHelper.getChapterScore(programUid, chapter)
      );
    } else {
      return String.format(
          getResources()
              .getString(R.string.share_custom_program_score),
          program.getDisplayName(-1),
          program.getShareUID(),
          programHelper.getProgramScore(program)
      );
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Runs the base setup before app, syncHelper and programHelper are used below.
    super.onCreateView(inflater, container, savedInstanceState);

    syncHelper = app.getProgressStore();
    programHelper = app.getCustomProgramHelper();

    // Get bundled arguments if available
    Bundle args = getArguments();
    // Without arguments the program is unknown, so it reports an exception, goes back and returns
    // no view.
    if (args == null) {
      g.a.a.k.a.b1(new IllegalStateException(
          "CustomProgramDrillsFragment called without args"));
      activity.goBack(false);
      return null;
    }

    // Show the loading state while we load the drills
    syncHelper.busy = true;

    // Load the custom program UID and data
    programUid = args.getString("customProgramUID");
    chapterUid = args.getString("customProgramChapterUID");

    // If the program cannot be loaded, busy is released and no view is returned.
    if (!programHelper.ensureProgramLoaded(
        activity, programUid,
        chapterUid, null)) {
      syncHelper.busy = false;
      return null;
    }
    program = (CustomProgram) programHelper.getPrograms().get(programUid);

    if (chapterUid != null) {
      chapter = program.getChapter(chapterUid);
    }

    // Check if the user created the program to determine if we are
    // allowed to edit it
    isCreator = (program.getCreator() == syncHelper.user.getUID());

    // A program with chapters needs a chapter to list drills, so without one it opens the chapter
    // list and returns no view.
    if (program.isWithChapters() && chapterUid == null) {
      // The program has chapters, but we didn't get a chapterUid: show the chapters
      syncHelper.busy = false;

      Bundle bundle = new Bundle();
      bundle.putString("customProgramUID", programUid);
      activity.showFragment(
          CustomProgramChaptersFragment.class, bundle,
          null);
      return null;
    }

    // Load the card layout (it depends on the scoring options)
    if (program.isScoringEnabled()) {
      if (program.areStarsEnabled()) {
        if (program.areLeaderboardsEnabled()) {
          cardLayout = isCreator ? R.layout.card_drill_score_stars_leaderboard_editable :
              R.layout.card_drill_score_stars_leaderboard;
        } else {
          cardLayout = isCreator ? R.layout.card_drill_score_stars_editable :
              R.layout.card_drill_score_stars;
        }
      } else {
        if (program.areLeaderboardsEnabled()) {
          cardLayout = isCreator ? R.layout.card_drill_score_leaderboard_editable :
              R.layout.card_drill_score_leaderboard;
        } else {
          cardLayout = isCreator ? R.layout.card_drill_score_editable :
              R.layout.card_drill_score;
        }
      }
    } else {
      cardLayout = isCreator ? R.layout.card_drill_no_score_editable :
          R.layout.card_drill_no_score;
    }

    // Get the package name (we'll need it to set up the stars)
    packageName = activity.getApplicationContext().getPackageName();

    columns = CustomProgramHelper.getBackgroundColor(
        activity, program);

    starColor = CustomProgramHelper.getSecondaryColor(
        activity, program);

    // Inflate the base layout for the fragment
    rootView =
        inflateFlexibleSpaceLayout(R.layout.fragment_base_flexiblespace,
            R.layout.fragment_flexible_cards, container, columns);

    setFlexibleSpaceImage(CustomProgramHelper.normalizeImage(program));

    // Init fieldValueColor
    fieldValueColor =
        g.a.a.k.a.W(
            g.a.a.k.a.w0(activity, R.attr.App_CardCustomDrillFieldValue));

    // Estimates the width needed by the cards' edit actions: on a small screen 2 card paddings, 1
    // action bar, 5 icons, 4 action paddings and one edit and one delete label; a large screen
    // doubles the counts and uses 3 card paddings.
    if (isCreator) {
      // Determine if we need the short or long version of the action bar by adding up
      // the width taken by the cards and their actions and comparing it to the screen width
      boolean largeScreen = activity.displayHelper.isLargeScreen();
      int cardCount = largeScreen ? 3 : 2;
      // 1) Card list paddings
      int earnedHorizontalSpace =
          (getResources().getDimensionPixelSize(R.dimen.listOfCards_padding)
              + (Build.VERSION.SDK_INT < 21 ? activity.displayHelper.dpToPx(4.0F) : 0)) * cardCount;
      // 2) Action bar paddings
      int actionBarCount = activity.displayHelper.isLargeScreen() ? 2 : 1;
      int actionBarPaddingLeft = getResources().getDimensionPixelSize(R.dimen.card_actionBar_paddingLeft);
      earnedHorizontalSpace +=
          (getResources().getDimensionPixelSize(R.dimen.card_actionBar_paddingRight)
              + actionBarPaddingLeft) * actionBarCount;
      // 3) Action icons and their paddings
      int actionIconCount = activity.displayHelper.isLargeScreen() ? 10 : 5;
      // Icons count as 16 dp below a screen width of 600 dp and 18 dp otherwise, each with padding
      // on both sides.
      int iconSize = activity.displayHelper.dpToPx(
          activity.displayHelper.getScreenWidthDp() < 600 ? 16.0F : 18.0F);
      earnedHorizontalSpace +=
          (getResources().getDimensionPixelSize(R.dimen.card_actionIcon_paddingLR) * 2
              + iconSize) * actionIconCount;
      // 4) Action paddings
      int actionCount = activity.displayHelper.isLargeScreen() ? 8 : 4;
      earnedHorizontalSpace +=
          getResources().getDimensionPixelSize(R.dimen.card_action_padding) * actionCount;
      // 5) Action texts
      int editActionCount = activity.displayHelper.isLargeScreen() ? 2 : 1;
      earnedHorizontalSpace +=
          g.a.a.k.a.v0(activity,
              getResources()
                  .getString(R.string.card_action_edit)
                  .toUpperCase(),
              getResources()
                  .getDimensionPixelSize(
                      R.dimen.card_action_textSize)) * editActionCount;
      int deleteActionCount = activity.displayHelper.isLargeScreen() ? 2 : 1;
      // If all actions don't fit on a single line, we need to use the
      // alternate layout
      useAltActionBar =
          g.a.a.k.a.v0(activity,
              getResources()
                  .getString(R.string.dialog_delete)
                  .toUpperCase(),
              getResources()
                  .getDimensionPixelSize(
                      R.dimen.card_action_textSize)) * deleteActionCount +
              earnedHorizontalSpace >
              activity.displayHelper.getScreenWidthPx();
    }

    if (program.isScoringEnabled()) {
      // The header shows the chapter score when a chapter is shown, otherwise the program score;
      // it is clickable, through onClick, only when leaderboards are enabled.
      setFlexibleSpaceRightText(
          String.format(
              getResources().getString(R.string.score),
              chapter != null ?
                  programHelper.getChapterScore(
                      programUid, chapter) :
                  programHelper.getProgramScore(
                      program)
          ),
          R.drawable.ic_score, program.areLeaderboardsEnabled() ? this : null);
    }

    syncHelper.busy = false;

    // Keeps edit mode if already active, or restores the helper's persisted flag for creators; the
    // call is not marked as a user action.
    applyEditMode(
        isEditModeActive() || (
            programHelper.editMode && isCreator),
        false, false
    );

    // Show the drills
    loadCards(0);

    return rootView;
  }

  @Override
  public void setUpCardLists() {
    // Clears the card containers; with two columns filling starts in the left one.
    super.setUpCardLists();
    if (listOfCardsLeft != null) {
      listOfCardsLeft.removeAllViews();
      listOfCardsRight.removeAllViews();
      listOfCards = listOfCardsLeft;
    } else {
      listOfCards.removeAllViews();
    }

    // Activate the loading state while we (re)load the drills
    syncHelper.busy = true;

    if (!programHelper.ensureProgramLoaded(
        activity, programUid,
        chapterUid, null)) {
      syncHelper.busy = false;
      return;
    }
    program = (CustomProgram) programHelper.getPrograms().get(programUid);
    isCreator = (program.getCreator() == syncHelper.user.getUID());

    // Same redirect as onCreateView for a program with chapters but no chapter UID.
    if (program.isWithChapters() && chapterUid == null) {
      // The program has chapters, but we didn't get a chapterUid: show the chapters
      syncHelper.busy = false;

      Bundle bundle = new Bundle();
      bundle.putString("customProgramUID", programUid);
      activity.showFragment(
          CustomProgramChaptersFragment.class, bundle,
          null);
      return;
    }

    // The lock state of the chapter is recomputed here, before any card is inflated.
    if (chapter != null) {
      drills = chapter.getDrills();
      isChapterUnlocked = programHelper.isChapterUnlocked(program, chapter);
    } else {
      drills = program.getDrills();
    }
    if (drills != null) {
      for (int i = 0; i < drills.size(); i++) {
        // With two columns the switch to the right one happens at index (size + 1) / 2; five
        // drills put three on the left and two on the right, four drills put two on each side.
        if (listOfCardsRight != null && i == ((drills.size() + 1) / 2)) {
          listOfCards = listOfCardsRight;
        }
        View view = inflateDrillCard(i + 1, drills.get(i));
        listOfCards.addView(view);
        // Card state and menu are updated per card, so paste and cut markers match the current
        // clipboard.
        onPageSelected(i);
        activity.invalidateOptionsMenu();
      }
    }
    syncHelper.busy = false;

    showOverlayHelpers();
  }

  @Override
  public void reloadAfterSync() {
    // Both outcomes rebuild the cards while the fragment is added; an error also shows the retry
    // snackbar.
    ProgressStore.Callback callback =
        new ProgressStore.Callback() {
          @Override
          public void onSuccess() {
            if (isAdded()) {
              reloadCards();
            }
          }

          @Override
          public void onError(int cause) {
            if (isAdded()) {
              reloadCards();
              showRetryError();
            }
          }
        };
    // A sync already pending gets this callback as a listener instead of starting a second sync.
    if (syncHelper.syncPending) {
      syncHelper.addSyncListener(callback);
    } else {
      syncHelper.startSync(callback, 0);
    }
  }

  @Override
  public void onVisible() {
    // Rebuilds the cards only while the fragment is marked visible.
    if (isVisible) {
      setUpCardLists();
    }
  }

  @Override
  public void onHide() {
    // Outside edit mode a sync is scheduled with a delay argument of 0; in edit mode it waits
    // until toggleEditMode leaves that mode.
    if (!isEditModeActive()) {
      syncHelper.scheduleSync(activity, 0);
    }
  }

  @Override
  public void navigateUp() {
    super.navigateUp();

    Bundle args = new Bundle();
    // Programs with chapters go back to their chapter list; others go to the training list with an
    // empty bundle.
    if (program.isWithChapters()) {
      args.putString("customProgramUID", programUid);
      activity.showFragment(
          CustomProgramChaptersFragment.class,
          args, null);
    } else {
      activity.showFragment(
          CustomTrainingFragment.class, args, null);
    }
  }

  @Override
  public void onFloatingActionButtonClick() {
    // The button only works in edit mode and opens the drill type picker while the list holds
    // fewer than 20 drills.
    if (isEditModeActive()) {
      if (drills.size() >= 20) {
        ColorUtils.showSnackbar(String.format(
            getResources().getString(
                (chapter != null ?
                    R.string.error_snack_max_drills_chapters :
                    R.string.error_snack_max_drills_no_chapters
                )),
            20
        ));
      } else {
        Bundle args = new Bundle();
        args.putString("customProgramUID", programUid);
        args.putString("customProgramChapterUID", chapterUid);
        activity.showFragment(
            TypeSelectFragment.class, args, null);
      }
    }
  }

  @Override
  public void onClick(View v) {
    // Fires from the header score text, for which this fragment is the listener only when
    // leaderboards are enabled.
    if (isAdded() && v.getId() == R.id.flexible_space_right_text) {
      // Show the custom program leaderboards fragment
      Bundle args = new Bundle();
      args.putString("customProgramUID", programUid);
      if (chapter != null) {
        args.putString("customProgramChapterUID", chapterUid);
      }
      activity.showFragment(
          CustomProgramLeaderboardFragment.class,
          args, null);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_share:
        // Non-creators fall through to the superclass handling via break.
        if (isCreator) {
          // Show the share custom program fragment
          Bundle args = new Bundle();
          args.putString("customProgramUID", programUid);
          activity.showFragment(
              ShareCustomProgramFragment.class,
              args, null);
          return true;
        }
        break;
      case R.id.menu_edit_program:
        editProgram();
        return true;
      case R.id.menu_reset_scores:
        confirmResetScores();
        return true;
      case R.id.menu_delete_program:
        // Deleting and leaving both run deleteProgram after confirmation; only the dialog texts
        // differ.
        ColorUtils.showConfirmDialog(
            activity,
            R.string.custom_program_delete_warning_title,
            R.string.custom_program_delete_warning_text,
            R.string.dialog_delete,
            R.string.dialog_cancel, 0,
            new g_2.g_3() {
              @Override
              public void a(g_2 dialog, b dialogAction) {
                deleteProgram(CustomProgramDrillsFragment.this);
              }
            }, null
        );
        return true;
      case R.id.menu_leave_program:
        ColorUtils.showConfirmDialog(
            activity, R.string.custom_program_leave_warning_title,
            R.string.custom_program_leave_warning_text,
            R.string.dialog_leave,
            R.string.dialog_cancel, 0,
            new g_2.g_3() {
              @Override
              public void a(g_2 dialog,
                            b dialogAction) {
                deleteProgram(CustomProgramDrillsFragment.this);
              }
            }, null
        );
        return true;
      case R.id.menu_remove_user:
        programHelper.showRemoveUserDialog(
            programUid,
            activity, null
        );
        return true;
      case R.id.menu_add_shortcut:
        CustomProgramHelper.pinShortcut(program, syncHelper, activity);
        return true;
      case R.id.menu_cut_all_drills:
        // Marks the whole list as cut: no drill UID and the last flag set, the form pasteDrills
        // accepts.
        programHelper.clipboard = new CustomProgramClipBoard(
            true, programUid, chapterUid, null, false, true);
        // Refresh the menu entries (e.g. paste might be enabled now)
        activity.invalidateOptionsMenu();
        // Update the UI
        cardsEditor.updateCards(null);
        return true;
      case R.id.menu_copy_all_drills:
        // Same as cut all but as a copy, so pasting leaves this list intact.
        programHelper.clipboard = new CustomProgramClipBoard(false, programUid, chapterUid,
            null, false, true);
        // Refresh the menu entries (e.g. paste might be enabled now)
        activity.invalidateOptionsMenu();
        // Update the UI
        cardsEditor.updateCards(null);
        return true;
      case R.id.menu_paste_drill:
        pasteDrill(null);
        return true;
      case R.id.menu_paste_all_drills:
        pasteDrills(null);
        return true;
      case R.id.menu_refresh:
        reloadDrills();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Sets a creator's card state: edit mode, whether any kind of clipboard can be pasted, and a cut
   * marker when the cut clipboard names this card's drill or this whole list; position must be a
   * valid index into drills.
   */
  @Override
  public void onPageSelected(int position) {
    CustomProgramClipBoard clipboard = programHelper.clipboard;
    if (isCreator) {
      cardsEditor.setCardState(
          position, isEditModeActive(),
          clipboard != null &&
              (clipboard.isDrill() ||
                  clipboard.hasShareUid() ||
                  clipboard.isSingleChapter() ||
                  clipboard.isShared()),
          isEditModeActive() && clipboard != null && clipboard.cut &&
              (clipboard.matchesDrillWithAltName(
                  programUid, drills.get(position).getUID()) ||
              (clipboard.isSingleChapter() && clipboard.uid.equals(programUid) &&
                  (clipboard.name == null ?
                      chapterUid == null :
                      clipboard.name.equals(chapterUid)
                  ))));
    }
  }

}
