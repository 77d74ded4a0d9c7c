package com.zalberio.completeeartrainer.fragments;

import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;

import common.core.base.ColorUtils;
import common.core.base.LevelDrill;
import common.core.base.helpers.HelperPrefs;
import common.app.support.util.ViewUtils;

import java.util.ArrayList;

/**
 * The screen that shows the list of drills.
 */
public class DrillsFragment extends FlexibleSpaceFragment {

    /**
     * The unique drill number (0) that identifies the Theory "Drill".
     */
    public static final int THEORY_NUMBER = 0;
    
    // Package name, used to look up resources by name
	public String packageName;
    
    // The drill that the user wants to play, but that we must defer (because it needs a login)
    public int pendingDrillNumber;

    /**
     * Current level.
     */
    public int level;

    /**
     * Current chapter.
     */
	public int chapter;

    /**
     * LinearLayout that holds the list of drills.
     */
	public LinearLayout cardsContainer;

    /**
     * Left LinearLayout that holds the list of drills (two columns).
     */
	public LinearLayout cardsLeft;

    /**
     * Right LinearLayout that holds the list of drills (two columns).
     */
	public LinearLayout cardsRight;

    /**
     * The card corresponding to the Theory "Drill".
     */
	public View theoryCard;

    /**
     * The title of the level.
     */
	@Override
    public String getLevelTitle() {
        return String.format(getResources().getString(R.string.level_number), level);
    }

    /**
     * The title of the chapter.
     */
	@Override
    public String getChapterTitle() {
        return String.format(getResources().getString(R.string.chapter_number), chapter);
    }

    /**
     * The color of the achieved stars.
     */
    public int starColor;

    /**
     * The text used when sharing the chapter score.
     */
	@Override
    public String getShareText() {
        return String.format(getResources().getString(R.string.share_score_chapter), level, chapter, LevelDrill.getChapterScore(level, chapter));
    }

    @Override
    public void retryPendingDrill() {
    	// The drill is started only when nothing can prompt for sign-in again. Otherwise it stays
    	// pending and startDrill's lock checks are not re-run here.
    	if (app.unlockAll || !app.session.isSignInAvailable()) {
	    	startDrill(pendingDrillNumber);
    	}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);

    	Bundle arguments = getArguments();
    	// Missing arguments or keys fall back to level 1, chapter 1.
    	if (arguments != null) {
            // Get level and chapter from the arguments bundle
	        level = arguments.getInt("level", 1);
	        chapter = arguments.getInt("chapter", 1);
    	} else {
            // Fallback to level 1 chapter 1
    		level = chapter = 1;
    	}
    	
    	// Must be set before the layout is built, because card resources are looked up by name
    	// with it.
    	packageName = activity.getApplicationContext().getPackageName();

        rootView = inflateFlexibleSpace(R.layout.fragment_base_flexiblespace, R.layout.fragment_flexible_cards,
        		                        container, ColorUtils.getLevelColor(activity, level));
        
        // Get star color for current level
        starColor = ColorUtils.getLevelStarColor(activity, level);

        // Set up the flexible space layout
        setupFlexibleSpaceLayout("level" + level, false);

    	// Needs level and chapter, so it must come after they are read.
    	updateScore();

    	// Go to scroll offset = 0
    	setScrollOffset(0);

    	return rootView;
    }

    /**
     * Refresh the score and the state of the cards.
     */
    @Override
    public void refreshCards() {
        updateScore();
        
        // The theory card is never rebound. Drill numbers continue from the left column into the
        // right one, matching the split in populateCards. With 5 drills, left children 1..2 get
        // drills 1..2 and right children 0..2 get drills 3..5.
        if (isResumed) {
            if (cardsLeft == null) {
            	// One column; the first child is the theory card
            	for (int i = 1; i < cardsContainer.getChildCount(); i++) {
            		bindCard(cardsContainer.getChildAt(i), i);
            	}
            } else {
            	// Two columns; the first child of the left column is the theory card,
            	// we need to update all items in one column, then all items in the other one
            	int j = 1;
            	for (int i = 1; i < cardsLeft.getChildCount(); i++) {
            		bindCard(cardsLeft.getChildAt(i), j++);
            	}
            	for (int i = 0; i < cardsRight.getChildCount(); i++) {
            		bindCard(cardsRight.getChildAt(i), j++);
            	}
            }
        }
    }

    /**
     * Populate the content layout and show the
     * help overlays that haven't been shown yet.
     */
    @Override
    public void populateCards() {
    	View listOfCards = rootView.findViewById(R.id.list_of_cards);
    	// Which layout was inflated decides the column count. In two columns, building starts in
    	// the left column so the theory card goes there.
    	if (listOfCards != null) {
        	// One column
    		cardsContainer = (LinearLayout) listOfCards;
        } else {
        	// Two columns
        	cardsLeft = (LinearLayout) rootView.findViewById(R.id.list_of_cards_left);
        	cardsRight = (LinearLayout) rootView.findViewById(R.id.list_of_cards_right);
        	cardsContainer = cardsLeft;
        }
    	
    	// Number of drills for current level/chapter
    	int cardsCount = LevelDrill.getDrillCount(level, chapter);
    	
    	// Descriptions of the drills
    	int stringsId = getResources().getIdentifier("l" + level + "_c" + chapter + "_drills", "array", packageName);
    	String[] strings = getResources().getStringArray(stringsId);
    	
    	// Titles of the drills
    	String[] titles = new String[cardsCount];
    	for (int j = 0; j < cardsCount; j++) {
    		// Drill numbers within a chapter start at 1, hence j+1.
    		titles[j] = getResources().getString(getResources().getIdentifier("drill_type_" + LevelDrill.getDrillType(LevelDrill.getIncrementalDrillNumber(level, chapter, j+1)), "string", packageName));
    	}
    	
    	// Theory "Drill"
        View.OnClickListener theoryDrillOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	startDrill(THEORY_NUMBER);
            }
        };
        View theoryCardView = layoutInflater.inflate(R.layout.card_theory, cardsContainer, false);
        // From API 21 the whole card takes the click. Older versions route it through the
        // card_selector frame.
        if (Build.VERSION.SDK_INT >= 21) {
        	// Lollipop selectors
        	theoryCardView.setOnClickListener(theoryDrillOnClickListener);
        } else {
        	// Pre-lollipop custom selector
        	((FrameLayout)theoryCardView.findViewById(R.id.card_selector)).setOnClickListener(theoryDrillOnClickListener);
        }
        
        final int iconColor = ViewUtils.resolveColor(activity, R.attr.App_CardBackgroundIconTint);
		// A resolved color of 0 is treated as no tint, so no filter is applied.
		if (iconColor != 0) {
			((ImageView)theoryCardView.findViewById(R.id.continue_card_background)).setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		final View theoryCardViewTemp = theoryCardView;
        final View theoryCardContent = theoryCardView.findViewById(R.id.card_content);
        // Once the content has a non-zero height, the background icon is sized to it and the
        // listener removes itself so this runs only once. theoryCard is assigned below, before any
        // layout pass can run this callback.
        theoryCardContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            	if (theoryCardContent.getHeight() != 0) {	
					View miniatureContinueIcon = theoryCardViewTemp.findViewById(R.id.continue_card_background);
					ViewGroup.LayoutParams layoutParams = miniatureContinueIcon.getLayoutParams();
					layoutParams.height = theoryCardContent.getHeight();
					miniatureContinueIcon.setLayoutParams(layoutParams);
					
					theoryCard.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        theoryCard = theoryCardView;
        cardsContainer.addView(theoryCardView);

    	for (int i = 0; i < cardsCount; i++) {
    		// The split happens at cardsCount / 2, so with an odd count the right column gets the
    		// extra drill. With 5 drills, the left column holds the theory card plus drills 1..2,
    		// and the right column holds drills 3..5.
    		if (cardsRight != null && i == cardsCount / 2) {
    			// The second half of the cards goes to the right column
    			cardsContainer = cardsRight;
    		}

            // 1-based number within the chapter; 0 is reserved for theory.
            final int drillNumber = i + 1;
            String title = titles[i];
            String text = strings[i];
            int imageId = (ViewUtils.isRecognitionDrill(LevelDrill.getDrillType(LevelDrill.getIncrementalDrillNumber(level, chapter, i + 1)))) ? R.drawable.drill_recognition : R.drawable.drill_spelling;
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	startDrill(drillNumber);
                }
            };
            
            View drillCardView = layoutInflater.inflate(R.layout.card_drill_score_stars, cardsContainer, false);
            ((TextView)drillCardView.findViewById(R.id.card_drill_number)).setText(String.format(getResources().getString(R.string.drill_number), drillNumber) + "\u00A0");
            ((TextView)drillCardView.findViewById(R.id.card_title)).setText(title);
            ((TextView)drillCardView.findViewById(R.id.card_text)).setText(ColorUtils.getTextFormatter().format(text, false));
            
            ImageView cardImage = ((ImageView)drillCardView.findViewById(R.id.card_image));
            cardImage.setImageResource(imageId);
            int drillImageTint = ViewUtils.resolveColor(activity, R.attr.App_CardDrillImageTint);
    		if (drillImageTint != 0) {
    			cardImage.setColorFilter(drillImageTint, PorterDuff.Mode.SRC_IN);
    		}
    		
    		if (Build.VERSION.SDK_INT >= 21) {
    			// Lollipop selectors
    			drillCardView.setOnClickListener(onClickListener);
            } else {
            	// Pre-lollipop custom selector
            	drillCardView.findViewById(R.id.card_selector).setOnClickListener(onClickListener);
            }
            
            bindCard(drillCardView, drillNumber);

    		cardsContainer.addView(drillCardView);
    	}

        // Only helpers not yet shown are queued. The score helper waits until the chapter has a
        // score above 0.
        if (F()) {
        	final ArrayList<String> overlayShowHelpers = new ArrayList<String>();
        	if (!HelperPrefs.wasShown("overlay_helper_drills_theory")) {
        		overlayShowHelpers.add("overlay_helper_drills_theory");
        	}
        	if (!HelperPrefs.wasShown("overlay_helper_drills_stars")) {
        		overlayShowHelpers.add("overlay_helper_drills_stars");
        	}
        	if (LevelDrill.getChapterScore(level, chapter) > 0 && !HelperPrefs.wasShown("overlay_helper_section_score")) {
        		overlayShowHelpers.add("overlay_helper_section_score");
        	}

        	if (overlayShowHelpers.size() > 0) {
        		prepareOverlayHelp();

				// Posted so the overlays are shown after the cards just added have gone through
				// layout.
				rootView.post(new Runnable() {
	        		@Override
	        		public void run() {
	        			activity.showOverlays(overlayShowHelpers.toArray(new String[0]));
	        		}
				});
        	}
        }
    }

    @Override
    public void onNavigateUp() {
    	// Handle back navigation
    	super.onNavigateUp();
    	
    	Bundle bundle = new Bundle();
    	// Passes the level so the chapters screen opens on the same level.
    	bundle.putInt("level", level);
    	activity.openFragment(ChaptersFragment.class, bundle, null);
    }

    @Override
    public void onClick(View view) {
        if (F()) {
            if (view.getId() == R.id.flexible_space_right_text) {
                // Open the leaderboard
                activity.openLeaderboard(activity.getResources().getIdentifier("leaderboard_level" + level + "_chapter" + chapter, "string", packageName));
            }
        }
    }

    /**
     * Open a fragment for the selected drill.
     * @param drillNumber     the number of the drill in the chapter
     */
	public final void startDrill(int drillNumber) {
		// Theory (0) is also mapped, so every target fragment receives the incremental number, not
		// the chapter-relative one.
		int drillIncrementalNumber = LevelDrill.getIncrementalDrillNumber(level, chapter, drillNumber);
		Bundle bundle = new Bundle();
		bundle.putInt("drillNumber", drillIncrementalNumber);

		if (drillNumber == THEORY_NUMBER) {
			// Theory "drill", always available
			activity.openFragment(TheoryFragment.class, bundle, null);
        } else {
        	// For a drill that isn't free and isn't covered by unlockAll, the checks run in order:
        	// a required login first, then available sign-in, otherwise the locked dialog. In the
        	// first two cases the drill is kept in pendingDrillNumber for retryPendingDrill.
        	if (!LevelDrill.isFreeDrill(drillIncrementalNumber) && !app.unlockAll) {
        		if (app.session.loginRequired) {
        			// Saves the requested drill and asks for a login
        			pendingDrillNumber = drillNumber;
        			requestLogin();
        			return;
        		}
        		if (app.session.isSignInAvailable()) {
        			app.session.signInRequested = true;
        			app.session.update();

        			// Saves the requested drill and asks for a login
        			pendingDrillNumber = drillNumber;
        			requestLogin();
        			return;
        		}
        		ColorUtils.showMessageDialog(activity, R.string.dialog_locked_drill_title, R.string.dialog_locked_drill);
        		return;
        	}

        	// This purchase check applies to free drills too. The locked dialog formats the number
        	// 3 into its message.
        	if (app.purchases.unlocked || LevelDrill.isChapterUnlocked(level, chapter)) {
        		// The section is unlocked
				int drillViewId = LevelDrill.getDrillType(drillIncrementalNumber);
				ColorUtils.openDrill(drillViewId,
					ViewUtils.isRecognitionDrill(drillViewId) &&
					LevelDrill.usesRecognitionMode(drillIncrementalNumber),
					bundle,
					activity
				);
        	} else {
        		// The section is locked, show a dialog
                ColorUtils.showDialog(activity,
                	getResources().getString(R.string.dialog_locked_drill_title),
                	String.format(getResources().getString(R.string.dialog_locked_drill_bought), 3),
                    0, true, null
                );
        	}
        }
	}

    /**
     * Update the score.
     */
	public final void updateScore() {
    	setRightText(String.format(getResources().getString(R.string.score), LevelDrill.getChapterScore(level, chapter)), R.drawable.ic_score, this);
	}

    /**
     * Update the content of a card (score, stars, lock/unlock).
     * @param drillCardView   the container view
     * @param drillNumber     the number of the drill in the chapter
     */
	@SuppressWarnings("deprecation")
	public final void bindCard(View drillCardView, int drillNumber) {
		int drillIncrementalNumber = LevelDrill.getIncrementalDrillNumber(level, chapter, drillNumber);
		int starsCount = LevelDrill.getStars(drillIncrementalNumber);
		// Expects views card_star1 to card_star5. With starsCount 3, stars 1-3 are filled and
		// stars 4-5 are empty.
		for (int starNum = 1; starNum <= 5; starNum++) {
			ImageView starView = ((ImageView)drillCardView.findViewById(getResources().getIdentifier("card_star" + starNum, "id", packageName)));
			if (starsCount >= starNum) {
				// The drill achieved the star
				starView.setImageResource(R.drawable.ic_star_1);
				starView.setColorFilter(starColor, PorterDuff.Mode.SRC_IN);
			} else {
				// The drill didn't achieve the star
				starView.setImageResource(R.drawable.ic_star_0);
				// The same card views are rebound on refresh, so each star's earlier filter must
				// be replaced or cleared.
				final int tint = ViewUtils.resolveColor(activity, R.attr.App_CardDrillStarTint);
				if (tint != 0) {
					starView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
				} else {
					// Clear tint
					starView.setColorFilter(null);
				}
			}
		}

		final TextView cardScore = (TextView)drillCardView.findViewById(R.id.card_score);
		int score = LevelDrill.getScore(drillIncrementalNumber);
		// A score of 0 or less shows the placeholder instead.
		if (score > 0) {
			// The user played this drill, display the score
			cardScore.setText(score + "");
		} else {
			cardScore.setText(R.string.no_score_placeholder);
		}

        // The drill is unlocked if the chapter is unlocked (bought) and either
        // everything is unlocked or the drill itself is unlocked
        boolean unlocked = (app.purchases.unlocked ||
                            LevelDrill.isChapterUnlocked(level, chapter)) &&
                           (app.unlockAll ||
                            LevelDrill.isDrillUnlocked(level, chapter, drillNumber));

        FrameLayout selector = ((FrameLayout)drillCardView.findViewById(R.id.card_selector));
        if (unlocked) {
        	// The drill is unlocked
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        		// Clears any locked hatching left from an earlier bind.
        		selector.setForeground(null);
        	} else {
				// Before Lollipop the foreground also serves as the press selector, so unlocked
				// cards still need one.
				selector.setForeground(getResources().getDrawable(ViewUtils.resolveResourceId(activity, R.attr.App_HatchingSelector)));
        	}
        	drillCardView.findViewById(R.id.card_lock).setVisibility(View.GONE);
        } else {
        	// The drill is locked
        	selector.setForeground(getResources().getDrawable(ViewUtils.resolveResourceId(activity, R.attr.App_HatchingLockedSelector)));
        	ImageView cardLock = ((ImageView)drillCardView.findViewById(R.id.card_lock));
        	cardLock.setVisibility(View.VISIBLE);
        	
        	// As with the stars, a resolved tint of 0 leaves the lock icon's filter unchanged.
        	final int tint = ViewUtils.resolveColor(activity, R.attr.App_CardLockTint);
			if (tint != 0) {
				cardLock.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
			}
        }
    }

}
