/*
 * Result of one drill in a custom program: score, stars, time bonus, question counts,
 * response-time statistics, the scoring version it was recorded under and when it was recorded. It
 * is Serializable, and every field starts at zero until a constructor or setter fills it.
 * CustomProgramScores builds these from a DrillScoreResult and stores them by drill uid.
 */
package com.zalberio.completetrainerapps.api.data;

import java.io.Serializable;

import unnamed.DrillScoreResult;

public class CustomProgramDrillScore implements Serializable {

	private int score = 0;
	private int stars = 0;
	private int timeBonus = 0;
	private int numberOfQuestions = 0;
	private int numberOfCorrectQuestions = 0;
	private int averageResponseTime = 0;
	private int minimumResponseTime = 0;
	private int maximumResponseTime = 0;
	/**
	 * Scoring version supplied by the caller when the result was recorded.
	 */
	private long scoringVersion = 0;
	/**
	 * Milliseconds since the epoch when created through CustomProgramScores.setScore.
	 */
	private long datetime = 0;

	/**
	 * Copies the eight result fields from the DrillScoreResult, then stores the scoring version
	 * and timestamp passed in; a null result throws before any field is set.
	 */
	public CustomProgramDrillScore(DrillScoreResult drillScoreResult, long scoringVersion, long datetime) {
		this.score = drillScoreResult.score;
		this.stars = drillScoreResult.stars;
		this.timeBonus = drillScoreResult.timeBonus;
		this.numberOfQuestions = drillScoreResult.numberOfQuestions;
		this.numberOfCorrectQuestions = drillScoreResult.numberOfCorrectQuestions;
		this.averageResponseTime = drillScoreResult.averageResponseTime;
		this.minimumResponseTime = drillScoreResult.minimumResponseTime;
		this.maximumResponseTime = drillScoreResult.maximumResponseTime;
		this.scoringVersion = scoringVersion;
		this.datetime = datetime;
	}

	/**
	 * Leaves every field at zero, for callers that fill the score through setters.
	 */
	public CustomProgramDrillScore() {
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
