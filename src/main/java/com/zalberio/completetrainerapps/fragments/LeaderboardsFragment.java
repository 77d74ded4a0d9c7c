/*
 * Builds the leaderboards screen, showing the totals and per-part scores for the easy, classic and
 * arcade boards. onCreateView inflates the flexible-space frame. It hides the content container
 * until a background image, chosen by orientation and screen width, has loaded. It then either
 * fills the scores at once or posts a TaskRunnable2 tagged 29 to the view. populateScores inflates
 * the seven board sections, writes scores formatted for the current locale, and attaches click
 * listeners that carry the board and the chapter or drill. getExtraTitle builds a share message
 * from the classic total.
 */
package com.zalberio.completetrainerapps.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;

import java.text.NumberFormat;

import unnamed.AppUtils;
import unnamed.ArcadeDrill;
import unnamed.DrillNumber;
import unnamed.EasyDrill;
import unnamed.ImageLoadCallback;
import unnamed.ImageLoader;
import unnamed.LeaderboardChapterClickListener;
import unnamed.LeaderboardClickListener;
import unnamed.MultiTypeHolder;
import unnamed.NavigationManager;
import unnamed.OverlayState;
import unnamed.StringUtils;
import unnamed.TaskRunnable2;

public class LeaderboardsFragment extends FlexibleSpaceFragment {

	@Override
	public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		super.onCreateView(layoutInflater, viewGroup, savedInstanceState);

		fragmentView = inflateFragment(R.layout.fragment_base_flexiblespace, R.layout.fragment_leaderboards, viewGroup, AppUtils.resolveThemeData(R.attr.App_ActionBarLeaderboardsColor, activity));
		initScrollView();

		titleSpaceView = fragmentView.findViewById(R.id.fixed_background);
		titleSpaceView.setVisibility(View.VISIBLE);
		// The container's own background is cleared so the fixed image behind it shows through.
		// The container stays invisible until ContainerRevealCallback makes it visible.
		fragmentLayoutContainer.setBackground(null);
		fragmentLayoutContainer.setVisibility(View.INVISIBLE);

		ContainerRevealCallback listener = new ContainerRevealCallback(this);
		// For example, landscape at 720dp gives "leaderboards_background_land_sw600dp.jpg", and
		// portrait at 360dp gives "leaderboards_background.jpg".
		String postfix = activity.setupHelper.isLandscape() ? "_land" : "";
		int width = activity.setupHelper.getScreenWidthDp();
		if(width >= 600) {
			postfix = postfix.concat("_sw600dp");
		}
		String imageName = StringUtils.concat("leaderboards_background", postfix, ".jpg");
		ImageLoader.load(imageName, (ImageView) fragmentView.findViewById(R.id.fixed_background), listener);

		// Scores are filled at once when there is a saved scroll position or when the top of the
		// back stack is a back action. Otherwise the work is posted to the view's message queue.
		if(scrollValue <= 0) {
			OverlayState tz = NavigationManager.getInstance().backStack.peek();

			if (tz != null && tz.isBackAction) {
				populateScores();
			} else {
				fragmentView.post(new TaskRunnable2(29, this));
			}
		} else {
			populateScores();
		}
		return fragmentView;
	}

	public final void populateScores() {

		// This guard matters because the method can run from a posted task after the fragment has
		// been detached, and getResources fails when the fragment is not added.
		if (!isAdded()) {
			return;
		}

		Resources r = getResources();
		ViewGroup mainContentLayout;
		// In landscape each board gets its own slot. Otherwise all seven are appended to
		// main_content_layout in this order, so later lookups by id find them in either layout.
		if(activity.setupHelper.isLandscape()) {
			mainContentLayout = fragmentView.findViewById(R.id.leaderboards_content_easy);
			layoutInflater.inflate(R.layout.fragment_leaderboard_easy, mainContentLayout, true);
			mainContentLayout = fragmentView.findViewById(R.id.leaderboards_content_classic);
			layoutInflater.inflate(R.layout.fragment_leaderboard_classic, mainContentLayout, true);
			mainContentLayout = fragmentView.findViewById(R.id.leaderboards_content_level1);
			layoutInflater.inflate(R.layout.fragment_leaderboard_level1, mainContentLayout, true);
			mainContentLayout = fragmentView.findViewById(R.id.leaderboards_content_level2);
			layoutInflater.inflate(R.layout.fragment_leaderboard_level2, mainContentLayout, true);
			mainContentLayout = fragmentView.findViewById(R.id.leaderboards_content_level3);
			layoutInflater.inflate(R.layout.fragment_leaderboard_level3, mainContentLayout, true);
			mainContentLayout = fragmentView.findViewById(R.id.leaderboards_content_level4);
			layoutInflater.inflate(R.layout.fragment_leaderboard_level4, mainContentLayout, true);
			mainContentLayout = fragmentView.findViewById(R.id.leaderboards_content_arcade);
			layoutInflater.inflate(R.layout.fragment_leaderboard_arcade, mainContentLayout, true);
		}
		else {
			mainContentLayout = fragmentView.findViewById(R.id.main_content_layout);
			layoutInflater.inflate(R.layout.fragment_leaderboard_easy, mainContentLayout, true);
			layoutInflater.inflate(R.layout.fragment_leaderboard_classic, mainContentLayout, true);
			layoutInflater.inflate(R.layout.fragment_leaderboard_level1, mainContentLayout, true);
			layoutInflater.inflate(R.layout.fragment_leaderboard_level2, mainContentLayout, true);
			layoutInflater.inflate(R.layout.fragment_leaderboard_level3, mainContentLayout, true);
			layoutInflater.inflate(R.layout.fragment_leaderboard_level4, mainContentLayout, true);
			layoutInflater.inflate(R.layout.fragment_leaderboard_arcade, mainContentLayout, true);
		}

		String levelNameFormat = r.getString(R.string.level_number);
		((TextView)fragmentView.findViewById(R.id.level1_title)).setText(String.format(levelNameFormat, 1));
		((TextView)fragmentView.findViewById(R.id.level2_title)).setText(String.format(levelNameFormat, 2));
		((TextView)fragmentView.findViewById(R.id.level3_title)).setText(String.format(levelNameFormat, 3));
		((TextView)fragmentView.findViewById(R.id.level4_title)).setText(String.format(levelNameFormat, 4));

		// The header first gets the score format with an empty value. It is replaced by the bold
		// total only when the total is positive; for example, 12345 in an English locale becomes
		// "<b>12,345</b>".
		String scoreString = String.format(r.getString(R.string.score), "");
		((TextView)fragmentView.findViewById(R.id.easy_score)).setText(Html.fromHtml(scoreString));
		int score = EasyDrill.getTotalScore();
		String formatted = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(score);
		if(score > 0) {
			scoreString = String.format(r.getString(R.string.score), StringUtils.concat("<b>", formatted, "</b>"));
			((TextView) fragmentView.findViewById(R.id.easy_score)).setText(Html.fromHtml(scoreString));
		}
		// The last constructor argument tags the board: 0 for easy, 1 for classic, 2 for arcade;
		// the middle one is the chapter (level, drill), 0 for the whole board.
		fragmentView.findViewById(R.id.easy_score_layout).setOnClickListener(new LeaderboardClickListener(this, 0, 0));
		// Cells are found by the name "chapterN_score". When no view is found the chapter is
		// skipped, and a score of zero or less shows as blank text but stays clickable.
		for(int i = 1; i <= 12; i++) {
			int chapter_score = EasyDrill.getChapterScore(i);
			formatted = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(chapter_score);
			View v = fragmentView.findViewById(MultiTypeHolder.getResourceIdByName("chapter" + i + "_score", "id"));
			if(v != null) {
				if(chapter_score > 0)
					((TextView) v).setText(formatted);
				else
					((TextView) v).setText("");
				v.setOnClickListener(new LeaderboardClickListener(this, i, 0));
			}
		}

		scoreString = String.format(r.getString(R.string.score), "");
		((TextView)fragmentView.findViewById(R.id.classic_score)).setText(Html.fromHtml(scoreString));
		score = DrillNumber.getTotalScore();
		formatted = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(score);
		if(score > 0) {
			scoreString = String.format(r.getString(R.string.score), StringUtils.concat("<b>", formatted, "</b>"));
			((TextView) fragmentView.findViewById(R.id.classic_score)).setText(Html.fromHtml(scoreString));
		}
		fragmentView.findViewById(R.id.classic_score_layout).setOnClickListener(new LeaderboardClickListener(this, 0, 1));
		// The classic board has four levels. Each level has DrillNumber.getLevelCount(i) chapter
		// cells named "levelI_chapterJ_score". Those cells use LeaderboardChapterClickListener
		// with a level and chapter instead of a board tag.
		for(int i = 1; i <= 4; i++) {
			int level_score = DrillNumber.getChapterScore(i);
			formatted = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(level_score);
			View v = fragmentView.findViewById(MultiTypeHolder.getResourceIdByName("level" + i + "_score", "id"));
			if(v != null) {
				if(level_score > 0)
					((TextView) v).setText(formatted);
				else
					((TextView) v).setText("");
				v.setOnClickListener(new LeaderboardClickListener(this, i, 1));
			}
			for(int ii = 1; ii <= DrillNumber.getLevelCount(i); ii++) {
				int chapter_score = DrillNumber.getLevelScore(i, ii);
				formatted = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(chapter_score);
				v = fragmentView.findViewById(MultiTypeHolder.getResourceIdByName("level" + i + "_chapter" + ii + "_score", "id"));
				if(v != null) {
					if(chapter_score > 0)
						((TextView) v).setText(formatted);
					else
						((TextView) v).setText("");
					v.setOnClickListener(new LeaderboardChapterClickListener(this, i, ii));
				}
			}
		}

		scoreString = String.format(r.getString(R.string.score), "");
		((TextView)fragmentView.findViewById(R.id.arcade_score)).setText(Html.fromHtml(scoreString));
		score = ArcadeDrill.getTotalScore();
		formatted = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(score);
		if(score > 0) {
			scoreString = String.format(r.getString(R.string.score), StringUtils.concat("<b>", formatted, "</b>"));
			((TextView) fragmentView.findViewById(R.id.arcade_score)).setText(Html.fromHtml(scoreString));
		}
		fragmentView.findViewById(R.id.arcade_score_layout).setOnClickListener(new LeaderboardClickListener(this, 0, 2));
		// Arcade drills 1 to 21 are looked up as "drillN_score", following the same skip and blank
		// rules as the easy chapters.
		for(int i = 1; i <= 21; i++) {
			int drill_score = ArcadeDrill.getScore(i);
			formatted = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(drill_score);
			View v = fragmentView.findViewById(MultiTypeHolder.getResourceIdByName("drill" + i + "_score", "id"));
			if(v != null) {
				if(drill_score > 0)
					((TextView) v).setText(formatted);
				else
					((TextView) v).setText("");
				v.setOnClickListener(new LeaderboardClickListener(this, i, 2));
			}
		}
	}

	@Override
	public final boolean isAboutScreen() {
		return true;
	}

	@Override
	public final String getExtraTitle() {
		// Only the classic total goes into the share text, as a plain unformatted number.
		String message = String.format(getResources().getString(R.string.share_score), String.valueOf(DrillNumber.getTotalScore()));
		return message;
	}

	private static class ContainerRevealCallback implements ImageLoadCallback
	{
		public final LeaderboardsFragment owner;

		public ContainerRevealCallback(final LeaderboardsFragment owner) {
			this.owner = owner;
		}

		@Override
		public final void onError() {
			// Either outcome reveals the container hidden in onCreateView.
			this.owner.fragmentLayoutContainer.setVisibility(View.VISIBLE);
		}

		@Override
		public final void onSuccess() {
			// 0 is View.VISIBLE, matching onError.
			this.owner.fragmentLayoutContainer.setVisibility(0);
		}
	}
}
