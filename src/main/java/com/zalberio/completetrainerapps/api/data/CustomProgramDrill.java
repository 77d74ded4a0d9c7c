/*
 * One drill of a custom program, stored as a string and turned into a CustomDrill object on first
 * request.
 */
package com.zalberio.completetrainerapps.api.data;

import unnamed.CustomDrill;

public class CustomProgramDrill {

	private String uid;
	private String customDrillString;
	private long version;
	private long scoringVersion;

	/**
	 * Cache of the parsed string; transient, so serialization keeps only customDrillString.
	 */
	private transient CustomDrill customDrill;

	public CustomDrill getCustomDrill() {
		// Builds the cache once; a null or empty string gives a default CustomDrill instead of
		// being parsed.
		if (customDrill == null) {
			if (customDrillString == null || customDrillString.isEmpty())
				customDrill = new CustomDrill();
			else
				customDrill = new CustomDrill(customDrillString);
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

	/**
	 * Dropping the cache makes the next getCustomDrill parse the new string.
	 */
	public void setCustomDrillString(String customDrillString) {
		if (customDrill != null)
			customDrill = null;
		this.customDrillString = customDrillString;
	}

	/**
	 * Copies the current version, so scoringVersion equals version until setVersion() stamps a
	 * newer time.
	 */
	public void setScoringVersion() {
		scoringVersion = version;
	}

	public void setUID(String uid) {
		this.uid = uid;
	}

	public void setVersion() {
		version = System.currentTimeMillis();
	}

	public void setScoringVersion(long scoringVersion) {
		this.scoringVersion = scoringVersion;
	}

	public void setVersion(long version) {
		this.version = version;
	}

}
