/*
 * Keeps a drill's definition as a string and parses it into a CustomDrill only on first request,
 * caching the result. Replacing the string drops the cache, so the next getCustomDrill call parses
 * the new text. setScoringVersion() copies the current version into scoringVersion.
 */
package com.zalberio.completeeartrainer;

import trainer.shared.core.CustomDrill;

public class CustomProgramDrill {

	private String uid;
	private String customDrillString;
	private long version;
	private long scoringVersion;
	/**
	 * Marked transient so serializers that honor the keyword store only the string form.
	 */
	private transient CustomDrill customDrill;

	public CustomDrill getCustomDrill() {
		if(customDrill == null) {
			// A null or empty string yields a default CustomDrill instead of a parsed one.
			if(customDrillString != null && !customDrillString.isEmpty()) {
				customDrill = new CustomDrill(customDrillString);
			}
			else
				customDrill = new CustomDrill();
		}
		return customDrill;
	}

	public long getScoringVersion() {
		return scoringVersion;
	}

	public String getUID() {
		return uid;
	}

	public long getVersion() {
		return version;
	}

	public void setCustomDrillString(String customDrillString) {
		if(this.customDrill != null)
			this.customDrill = null;
		this.customDrillString = customDrillString;
	}

	public void setScoringVersion(long scoringVersion) {
		this.scoringVersion = scoringVersion;
	}

	public void setUID(String uid) {
		this.uid = uid;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public void setScoringVersion() {
		// Copies whatever version holds now, so call it after setVersion() when scores should
		// follow the new version.
		this.scoringVersion = version;
	}

	public void setVersion() {
		this.version = System.currentTimeMillis();
	}
}
