/*
 * Serializable leaderboard row: user identity and avatar, row and rank positions, score,
 * timestamp, initial and colour.
 */
package com.zalberio.completetrainerapps.api.data;

import java.io.Serializable;

public class LeaderboardEntry implements Serializable {
	
	public int userId;
	public String userName;
	public String userAvatar;
	public int row = 0;
	public int rank = 0;
	public int score = 0;
	public long datetime = 0;
	public String initial;
	public int color;
}
