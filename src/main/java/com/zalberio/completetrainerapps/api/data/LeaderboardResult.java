/*
 * One page of leaderboard entries with paging totals; the defaults describe a single empty page.
 */
package com.zalberio.completetrainerapps.api.data;

import java.io.Serializable;
import java.util.List;

public class LeaderboardResult implements Serializable {
	
	public int pageNumber = 1;
	public int totalPages = 1;
	public int totalEntries = 0;
	public List<LeaderboardEntry> entries;
}
