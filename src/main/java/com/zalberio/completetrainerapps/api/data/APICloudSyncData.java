/*
 * Serializable record of one cloud-sync slot: uid, data and checksum.
 */
package com.zalberio.completetrainerapps.api.data;

import java.io.Serializable;

public class APICloudSyncData implements Serializable {
	public int slot;
	public String uid;
	public String data;
	public long checksum;
}
