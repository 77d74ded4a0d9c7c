/*
 * Stores one recorded drill result: score, stars, time bonus, question counts and response times,
 * together with the scoring version and time it was recorded under. The three-argument constructor
 * copies every statistic from a DrillStats; the no-argument constructor and the setters allow
 * filling the fields one at a time. CustomProgramScores keeps these objects keyed by drill UID.
 */
package com.zalberio.completeeartrainer;

import trainer.shared.core.DrillStats;

import java.io.Serializable;

public class CustomProgramDrillScore implements Serializable {

	/**
	 * Every field starts at zero, so a score made with the no-argument constructor reads as an
	 * empty result until its setters are called.
	 */
	private int score = 0;
	private int stars = 0;
	private int timeBonus = 0;
	private int numberOfQuestions = 0;
	private int numberOfCorrectQuestions = 0;
	private int averageResponseTime = 0;
	private int minimumResponseTime = 0;
	private int maximumResponseTime = 0;
	/**
	 * The scoring version passed in when the score was recorded;
	 * CustomProgramDrill.setScoringVersion() sets a drill's matching field from its version.
	 */
	private long scoringVersion = 0;
	/**
	 * When created through CustomProgramScores.setScore with DrillStats, this holds
	 * System.currentTimeMillis() at that moment.
	 */
	private long datetime = 0;

	public CustomProgramDrillScore() {

	}

	/**
	 * stats must be non-null, because each field is read from it directly.
	 */
	public CustomProgramDrillScore(DrillStats stats, long scoringVersion, long datetime) {
		this.score = stats.score;
		this.stars = stats.stars;
		this.timeBonus = stats.timeBonus;
		this.numberOfQuestions = stats.numberOfQuestions;
		this.numberOfCorrectQuestions = stats.numberOfCorrectQuestions;
		this.averageResponseTime = stats.averageResponseTime;
		this.minimumResponseTime = stats.minimumResponseTime;
		this.maximumResponseTime = stats.maximumResponseTime;
		this.scoringVersion = scoringVersion;
		this.datetime = datetime;
	}

	public int getAverageResponseTime() {
		return averageResponseTime;
	}

	public long getDatetime() {
		return datetime;
	}

	public int getMaximumResponseTime() {
		return maximumResponseTime;
	}

	public int getMinimumResponseTime() {
		return minimumResponseTime;
	}

	public int getNumberOfCorrectQuestions() {
		return numberOfCorrectQuestions;
	}

	public int getNumberOfQuestions() {
		return numberOfQuestions;
	}

	public int getScore() {
		return score;
	}

	public long getScoringVersion() {
		return scoringVersion;
	}

	public int getStars() {
		return stars;
	}

	public int getTimeBonus() {
		return timeBonus;
	}

	public void setAverageResponseTime(int averageResponseTime) {
		this.averageResponseTime = averageResponseTime;
	}

	public void setDatetime(long datetime) {
		this.datetime = datetime;
	}

	public void setMaximumResponseTime(int maximumResponseTime) {
		this.maximumResponseTime = maximumResponseTime;
	}

	public void setMinimumResponseTime(int minimumResponseTime) {
		this.minimumResponseTime = minimumResponseTime;
	}

	public void setNumberOfCorrectQuestions(int numberOfCorrectQuestions) {
		this.numberOfCorrectQuestions = numberOfCorrectQuestions;
	}

	public void setNumberOfQuestions(int numberOfQuestions) {
		this.numberOfQuestions = numberOfQuestions;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setScoringVersion(long scoringVersion) {
		this.scoringVersion = scoringVersion;
	}

	public void setStars(int stars) {
		this.stars = stars;
	}

	public void setTimeBonus(int timeBonus) {
		this.timeBonus = timeBonus;
	}
}
