/*
 * Long-click handler that opens DrillResultsFragment through fragment.activity with a results
 * bundle built from fixed values. The bundle holds the drill outcome, question and response-time
 * counts, three flags and a previous score.
 */
package com.zalberio.completeeartrainer.fragments;

import android.os.Bundle;
import android.view.View;

public class MainFragment$3 extends Object implements View.OnLongClickListener {
	public MainFragment fragment;
	
	@Override
	public boolean onLongClick(View v) {
		Bundle bundle = new Bundle();
		
		bundle.putInt("drillNumber", 113);
		bundle.putInt("stars", 5);
		bundle.putInt("timeBonus", 2934);
		bundle.putInt("score", 7734);

		bundle.putInt("numberOfQuestions", 32);
		bundle.putInt("numberOfCorrectQuestions", 32);
		bundle.putInt("averageResponseTime", 1066);
		bundle.putInt("minimumResponseTime", 800);
		bundle.putInt("maximumResponseTime", 1200);
		
		bundle.putBoolean("highScore", true);
		bundle.putBoolean("equalScore", false);
		bundle.putBoolean("firstTimeCompleted", false);
		
		bundle.putInt("previousScore", 7000);
		bundle.putInt("previousScoreNumberOfStars", 5);
		
		fragment.activity.openFragment(DrillResultsFragment.class, bundle, null);
		// Returning true marks the long click as consumed, so Android does not also deliver a
		// normal click for this press.
		return true;
	}
}
