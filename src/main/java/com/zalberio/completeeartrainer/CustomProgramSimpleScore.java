/*
 * Pairs a user's id and name with one score and star count; the public fields can be set directly,
 * and both default to zero.
 */
package com.zalberio.completeeartrainer;

import java.io.Serializable;

public class CustomProgramSimpleScore implements Serializable {
	public int userUID;
	public String userName;
	public int score = 0;
	public int stars = 0;

	public CustomProgramSimpleScore() {

	}

	public CustomProgramSimpleScore(int userUID, String userName, int score, int stars) {
		this.userUID = userUID;
		this.userName = userName;
		this.score = score;
		this.stars = stars;
	}
}
