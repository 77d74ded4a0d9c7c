/*
 * Serializable summary of a custom program: its uid, version and score sync and reset ids.
 */
package com.zalberio.completetrainerapps.api.data;

import java.io.Serializable;

public class LightCustomProgram implements Serializable {
	
	public String customProgramUid;
	public long version;
	public long scoresResetId;
	public long scoresSyncId;

}
