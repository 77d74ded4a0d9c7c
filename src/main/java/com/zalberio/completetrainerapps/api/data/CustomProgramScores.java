/*
 * Keeps the latest score per drill, keyed by drill uid; storing a new score for the same drill
 * replaces the old one.
 */
package com.zalberio.completetrainerapps.api.data;

import java.util.Hashtable;
import java.util.Map;

import unnamed.DrillScoreResult;

public class CustomProgramScores {

	/**
	 * A Hashtable created on first access; it throws NullPointerException on null keys or values,
	 * so drill uids and scores must be non-null.
	 */
	private Map<String, CustomProgramDrillScore> scores;

	public CustomProgramDrillScore getScore(String drillUid) {
		return getScores().get(drillUid);
	}

	public Map<String, CustomProgramDrillScore> getScores() {
		if (scores == null)
			scores = new Hashtable<String, CustomProgramDrillScore>();
		return scores;
	}

	/**
	 * Builds the score stamped with the current time in milliseconds, then stores it.
	 */
	public void setScore(String drillUid, DrillScoreResult drillScoreResult, long scoringVersion) {
		CustomProgramDrillScore score = new CustomProgramDrillScore(drillScoreResult, scoringVersion, System.currentTimeMillis());
		getScores().put(drillUid, score);
	}

	public void setScore(String drillUid, CustomProgramDrillScore score) {
		getScores().put(drillUid, score);
	}

}
