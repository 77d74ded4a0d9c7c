/*
 * Shows the player's scores for each drill family (easy chapters, classic levels with their
 * chapters, and arcade drills) over a background image chosen by orientation and screen width.
 * onCreateView builds the layout, hides the content until the image load reports back, and fills
 * the scores through populateLeaderboards, either at once or later. Each score cell is found by an
 * identifier built from a numbered resource name. A cell shows the score formatted for the locale,
 * or stays blank when the score is zero or less. Tapping a cell opens the matching leaderboard
 * URL, which is also looked up by a built name.
 */
package com.zalberio.completeeartrainer.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;

import shared.ui.widget.util.ViewUtils;
import shared.app.core.Analytics;
import shared.app.core.ArcadeDrill;
import shared.app.core.EasyDrill;
import shared.app.core.LevelDrill;

import java.text.NumberFormat;

public class LeaderboardsFragment extends FlexibleSpaceFragment {

    @Override
    public String getShareText() {
        // The shared text always quotes the classic total score.
        return String.format(getResources().getString(R.string.share_score), LevelDrill.getTotalScore());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The header takes its color from the theme's leaderboard attribute.
        rootView = createLayout(R.layout.fragment_base_flexiblespace, R.layout.fragment_leaderboards, container, ViewUtils.getThemeColor(activity, R.attr.App_ActionBarLeaderboardsColor));
        setupFixedFlexibleSpace("leaderboards");

        // The background image is loaded asynchronously, so we hide the layout until it is ready
        content.setVisibility(View.INVISIBLE);

        // Both outcomes reveal the content, so a failed image load never leaves the screen blank.
        Analytics.Callback callback = new Analytics.Callback() {
            @Override
            public void onSuccess() {
                content.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError() {
                // In case of error, show the content anyway
                content.setVisibility(View.VISIBLE);
            }
        };
        // Example: landscape on a device at least 600dp wide gives
        // leaderboards_background_land_sw600dp.jpg, and portrait on a narrower one gives
        // leaderboards_background.jpg.
        String asset = "leaderboards_background";
        if(activity.displayInfo.isLandscape()) {
            asset += "_land";
        }
        if(activity.displayInfo.getSmallestWidthDp() >= 600) {
            asset += "_sw600dp";
        }
        asset += ".jpg";
        Analytics.loadImage(asset, (ImageView) rootView.findViewById(R.id.fixed_background), callback);

        // A position saved by this instance takes priority over the one stored for the class; a
        // negative value means this instance has none.
        final int scrollPosition = this.savedPosition >= 0 ? this.savedPosition : packageSettings.getSavedPosition(getClass());
        // With a positive position the rows are built inside onCreateView; at zero or below,
        // building runs later from a message posted to the root view.
        if(scrollPosition > 0) {
            populateLeaderboards();
        } else {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    populateLeaderboards();
                }
            });
        }

        return rootView;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // when the back button is pressed go back to the main fragment
        activity.openFragment(MainFragment.class, null, null);
    }

    public void populateLeaderboards() {
        // The posted call can run after the fragment is detached, so it stops there.
        if(!isAdded()) {
            return;
        }

        Resources res = getResources();

        /* Inflate the views */
        if(activity.displayInfo.isLandscape()) {
            // Landscape gives each group its own container; portrait stacks the same seven
            // layouts, in the same order, in one container.
            ViewGroup mContent = (ViewGroup) rootView.findViewById(R.id.leaderboards_content_easy);
            layoutInflater.inflate(R.layout.fragment_leaderboard_easy, mContent, true);
            mContent = (ViewGroup) rootView.findViewById(R.id.leaderboards_content_classic);
            layoutInflater.inflate(R.layout.fragment_leaderboard_classic, mContent, true);
            mContent = (ViewGroup) rootView.findViewById(R.id.leaderboards_content_level1);
            layoutInflater.inflate(R.layout.fragment_leaderboard_level1, mContent, true);
            mContent = (ViewGroup) rootView.findViewById(R.id.leaderboards_content_level2);
            layoutInflater.inflate(R.layout.fragment_leaderboard_level2, mContent, true);
            mContent = (ViewGroup) rootView.findViewById(R.id.leaderboards_content_level3);
            layoutInflater.inflate(R.layout.fragment_leaderboard_level3, mContent, true);
            mContent = (ViewGroup) rootView.findViewById(R.id.leaderboards_content_level4);
            layoutInflater.inflate(R.layout.fragment_leaderboard_level4, mContent, true);
            mContent = (ViewGroup) rootView.findViewById(R.id.leaderboards_content_arcade);
            layoutInflater.inflate(R.layout.fragment_leaderboard_arcade, mContent, true);
        } else {
            // All seven layouts must be inflated before any of the findViewById lookups below,
            // which rely on their ids.
            ViewGroup mContent = (ViewGroup) rootView.findViewById(R.id.leaderboards_content);
            layoutInflater.inflate(R.layout.fragment_leaderboard_easy, mContent, true);
            layoutInflater.inflate(R.layout.fragment_leaderboard_classic, mContent, true);
            layoutInflater.inflate(R.layout.fragment_leaderboard_level1, mContent, true);
            layoutInflater.inflate(R.layout.fragment_leaderboard_level2, mContent, true);
            layoutInflater.inflate(R.layout.fragment_leaderboard_level3, mContent, true);
            layoutInflater.inflate(R.layout.fragment_leaderboard_level4, mContent, true);
            layoutInflater.inflate(R.layout.fragment_leaderboard_arcade, mContent, true);
        }

        // The level format is filled with the numbers 1 to 4 for the four level titles.
        final String levelString = res.getString(R.string.level_number);
        // getIdentifier needs the package name to resolve the ids and strings whose names are
        // built below.
        String packageName = activity.getApplicationContext().getPackageName();

        /* Level titles inside the drill buttons */
        ((TextView) rootView.findViewById(R.id.level1_title)).setText(String.format(levelString, 1));
        ((TextView) rootView.findViewById(R.id.level2_title)).setText(String.format(levelString, 2));
        ((TextView) rootView.findViewById(R.id.level3_title)).setText(String.format(levelString, 3));
        ((TextView) rootView.findViewById(R.id.level4_title)).setText(String.format(levelString, 4));

        /* Easy */
        // Total easy
        String scoreString = String.format(res.getString(R.string.score), "");
        ((TextView) rootView.findViewById(R.id.easy_score)).setText(Html.fromHtml(scoreString));
        // The total line first shows an empty score and is replaced by the bold number only when
        // the score is positive; e.g. 12345 in an English locale becomes <b>12,345</b>.
        int score = EasyDrill.getTotalScore();
        String score_str = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(score);
        if(score > 0) {
            scoreString = String.format(res.getString(R.string.score), "<b>" + score_str + "</b>");
            ((TextView) rootView.findViewById(R.id.easy_score)).setText(Html.fromHtml(scoreString));
        }
        // Tapping the total row opens the global easy leaderboard.
        rootView.findViewById(R.id.easy_score_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openUrl(getResources().getString(R.string.leaderboard_easy_global));
            }
        });
        // Easy chapters
        for(int i = 1; i <= EasyDrill.chapters.length; i++) {
            // Chapters are numbered from 1 to the array length; chapter 3 reads its cell from the
            // id chapter3_score.
            score = EasyDrill.getChapterScore(i);
            score_str = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(score);
            View v = rootView.findViewById(res.getIdentifier("chapter" + i + "_score", "id", packageName));
            // Cells that are not in the inflated layouts are skipped, and get no listener either.
            if(v != null) {
                if(score > 0) {
                    ((TextView) v).setText(score_str);
                } else {
                    ((TextView) v).setText("");
                }
                // Copied into a final local so each listener keeps its own chapter number.
                final int fi = i;
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The URL string is resolved at click time; chapter 3 reads
                        // leaderboard_easy_chapter3.
                        activity.openUrl(getResources().getString(getResources().getIdentifier("leaderboard_easy_chapter" + fi, "string", packageName)));
                    }
                });
            }
        }

        /* Classic */
        // Total classic
        String classicText = String.format(res.getString(R.string.score), "");
        ((TextView) rootView.findViewById(R.id.classic_score)).setText(Html.fromHtml(classicText));
        // Classic follows the same pattern as easy, with its total and its per-level scores taken
        // from LevelDrill.
        score = LevelDrill.getTotalScore();
        score_str = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(score);
        if(score > 0) {
            classicText = String.format(res.getString(R.string.score), "<b>" + score_str + "</b>");
            ((TextView) rootView.findViewById(R.id.classic_score)).setText(Html.fromHtml(classicText));
        }
        rootView.findViewById(R.id.classic_score_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openUrl(getResources().getString(R.string.leaderboard_global));
            }
        });
        // Levels
        for(int i = 1; i <= LevelDrill.levels.length; i++) {
            score = LevelDrill.getLevelScore(i);
            score_str = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(score);
            // Level cells use ids such as level2_score, and their URLs use strings such as
            // leaderboard_level2.
            View v = rootView.findViewById(res.getIdentifier("level" + i + "_score", "id", packageName));
            if(v != null) {
                if(score > 0) {
                    ((TextView) v).setText(score_str);
                } else {
                    ((TextView) v).setText("");
                }
                final int fi = i;
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.openUrl(getResources().getString(getResources().getIdentifier("leaderboard_level" + fi, "string", packageName)));
                    }
                });
            }
            // Chapter cells are nested under each level, and each level has its own chapter count;
            // level 2, chapter 4 uses the id level2_chapter4_score and the string
            // leaderboard_level2_chapter4.
            for(int j = 1; j <= LevelDrill.getChapterCount(i); j++) {
                score = LevelDrill.getChapterScore(i, j);
                score_str = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(score);
                v = rootView.findViewById(res.getIdentifier("level" + i + "_chapter" + j + "_score", "id", packageName));
                // Chapters without a cell in the layout are skipped, like the level cells above.
                if(v != null) {
                    if(score > 0) {
                        ((TextView) v).setText(score_str);
                    } else {
                        ((TextView) v).setText("");
                    }
                    // Both counters are copied so the listener builds the right name later.
                    final int fi = i;
                    final int fj = j;
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.openUrl(getResources().getString(getResources().getIdentifier(
                                    "leaderboard_level" + fi + "_chapter" + fj, "string", packageName)));
                        }
                    });
                }
            }
        }

        /* Arcade */
        // Total arcade
        String arcadeText = String.format(res.getString(R.string.score), "");
        ((TextView) rootView.findViewById(R.id.arcade_score)).setText(Html.fromHtml(arcadeText));
        // Arcade follows the same pattern, with its total from ArcadeDrill.
        score = ArcadeDrill.getTotalScore();
        score_str = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(score);
        if(score > 0) {
            arcadeText = String.format(res.getString(R.string.score), "<b>" + score_str + "</b>");
            ((TextView) rootView.findViewById(R.id.arcade_score)).setText(Html.fromHtml(arcadeText));
        }
        rootView.findViewById(R.id.arcade_score_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openUrl(getResources().getString(R.string.leaderboard_arcade));
            }
        });
        // Arcade drills
        for(int i = 1; i <= 21; i++) {
            // Arcade drills are looped by a fixed count of 21, not by an array length; drill 5
            // reads the id drill5_score.
            score = ArcadeDrill.getDrillScore(i);
            score_str = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(score);
            View v = rootView.findViewById(res.getIdentifier("drill" + i + "_score", "id", packageName));
            if(v != null) {
                if(score > 0) {
                    ((TextView) v).setText(score_str);
                } else {
                    ((TextView) v).setText("");
                }
                final int fi = i;
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Arcade names put an underscore before the number, so drill 5 resolves
                        // leaderboard_arcade_5.
                        activity.openUrl(getResources().getString(getResources().getIdentifier("leaderboard_arcade_" + fi, "string", packageName)));
                    }
                });
            }
        }
    }
}
