/*
 * Serializable pairing of a sync slot number with its uid.
 */
package com.zalberio.completetrainerapps.api.data;

import java.io.Serializable;

public class APICloudSyncUid implements Serializable {
	public int slot;
	public String uid;
}
