/*
 * Pairs a user's numeric id with a display name, through public fields.
 */
package com.zalberio.completeeartrainer;

public class CustomProgramSimpleUser {
	public int userUID;
	public String userName;

	public CustomProgramSimpleUser() {

	}

	public CustomProgramSimpleUser(int userUID, String userName) {
		this.userUID = userUID;
		this.userName = userName;
	}
}
