/*
 * Serializable row pairing a user id and name with a score and star count; the no-argument
 * constructor leaves both at zero.
 */
package com.zalberio.completetrainerapps.api.data;

import java.io.Serializable;

public class CustomProgramSimpleScore implements Serializable {

	public int userUID;
	public String userName;
	public int score;
	public int stars;

	public CustomProgramSimpleScore(int userUID, String userName, int score, int stars) {
		this.userUID = userUID;
		this.userName = userName;
		this.score = score;
		this.stars = stars;
	}

	public CustomProgramSimpleScore() {
		score = 0;
		stars = 0;
	}

}
