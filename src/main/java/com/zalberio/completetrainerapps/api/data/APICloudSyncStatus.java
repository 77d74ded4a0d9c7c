/*
 * Serializable sync status: an id, an acknowledgement flag and the slot/uid pairs.
 */
package com.zalberio.completetrainerapps.api.data;

import java.io.Serializable;
import java.util.List;

public class APICloudSyncStatus implements Serializable {
	public boolean needsToBeAcknowledged;
	public int syncId;
	public List<APICloudSyncUid> uids;
}
