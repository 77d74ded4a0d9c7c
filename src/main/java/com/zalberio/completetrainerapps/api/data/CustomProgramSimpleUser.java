/*
 * Minimal user reference, a numeric id plus display name, set by either constructor.
 */
package com.zalberio.completetrainerapps.api.data;

public class CustomProgramSimpleUser {

	public int userUID;
	public String userName;

	public CustomProgramSimpleUser(int userUID, String userName) {
		this.userUID = userUID;
		this.userName = userName;
	}

	public CustomProgramSimpleUser() {
	}

}
