/*
 * Maps drill UIDs to their latest CustomProgramDrillScore in a lazily created Hashtable. Setting a
 * score replaces any earlier entry for that UID. The Hashtable rejects null keys and values with a
 * NullPointerException.
 */
package com.zalberio.completeeartrainer;

import trainer.shared.core.DrillStats;

import java.util.Hashtable;
import java.util.Map;

public class CustomProgramScores {

	private Map<String, CustomProgramDrillScore> scores;

	public CustomProgramDrillScore getScore(String UID) {
		return getScores().get(UID);
	}

	public Map<String, CustomProgramDrillScore> getScores() {
		if(scores == null) {
			scores = new Hashtable<String, CustomProgramDrillScore>();
		}
		return scores;
	}

	public void setScore(String UID, CustomProgramDrillScore customProgramDrillScore) {
		getScores().put(UID, customProgramDrillScore);
	}

	public void setScore(String UID, DrillStats stats, long scoringVersion) {
		// Stamps the new score with the current time in epoch milliseconds.
		getScores().put(UID, new CustomProgramDrillScore(stats, scoringVersion, System.currentTimeMillis()));
	}
}
