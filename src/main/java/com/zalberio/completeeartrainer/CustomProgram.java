/*
 * Models a custom program: an ordered set of drills, kept either in one flat list or spread across
 * chapters, plus display text, appearance and scoring settings and sync bookkeeping. The
 * withChapters flag decides which storage getNumberOfDrills counts. The scoring getters build on
 * each other: leaderboards and stars need scoring; getRequiredStars needs stars; progression and
 * progressive unlocking need a nonzero required star count. The version field holds either a
 * millisecond timestamp or the MARKED_FOR_DELETION value, and isMarkedForDeletion reads that same
 * field.
 */
package com.zalberio.completeeartrainer;

import java.util.ArrayList;
import java.util.List;

public class CustomProgram {

	public static final int MAX_NUMBER_OF_DRILLS = 20;
	public static final int MAX_NUMBER_OF_CHAPTERS = 20;

	public static final int COLOR_RED = 1;
	public static final int COLOR_ORANGE = 2;
	public static final int COLOR_BLUE = 3;
	public static final int COLOR_GREEN = 4;
	public static final int COLOR_ARCADE = 5;

	public static final String IMAGE_LEVEL1 = "level1";
	public static final String IMAGE_LEVEL2 = "level2";
	public static final String IMAGE_LEVEL3 = "level3";
	public static final String IMAGE_LEVEL4 = "level4";
	public static final String IMAGE_ACHIEVEMENTS = "achievements";
	public static final String IMAGE_ARCADE = "arcade";
	public static final String IMAGE_COMPLETE_EAR_TRAINER = "completeeartrainer";
	public static final String IMAGE_CUSTOM_DRILLS = "customdrills";
	public static final String IMAGE_EASY = "easy";

	private String uid;
	private int creator;
	private String name;
	private String altName;
	private String description;
	private String altDescription;
	private long version;
	private long syncedVersion;
	private boolean isFreeToPlay = false;
	private boolean withChapters = false;
	private List<CustomProgramChapter> chapters;
	private List<CustomProgramDrill> drills;
	public static final int NEED_TO_SYNC = -1;
	/**
	 * markForDeletion stores this value in version, so any later call to setVersion() or
	 * setVersion(long) with another value clears the deletion mark.
	 */
	public static final int MARKED_FOR_DELETION = -6;

	private boolean scoring = true;
	private boolean leaderboards = true;
	private boolean stars = true;
	/**
	 * getRequiredStars reports this value only when it lies in 2..5 and stars are enabled;
	 * otherwise it reports 0, so the default of 3 applies only while scoring and stars stay on.
	 */
	private int requiredStars = 3;
	private boolean progressiveUnlocking = false;
	private boolean displayProgression = true;
	private long scoresSyncId;
	private long scoresResetId;

	private int color = COLOR_RED;
	private String image = IMAGE_LEVEL1;
	private boolean customImage = false;

	private String shareUID;

	/**
	 * With scoring off this returns false whatever the leaderboards flag says, so turning scoring
	 * back on restores the earlier leaderboard setting.
	 */
	public boolean areLeaderboardsEnabled() {
		return isScoringEnabled() && leaderboards;
	}

	public boolean areStarsEnabled() {
		return isScoringEnabled() && stars;
	}

	public String getAltDescription() {
		return altDescription;
	}

	public String getAltName() {
		return altName;
	}

	/**
	 * Linear search of the top-level chapters by UID; returns null if none matches, and each
	 * chapter's UID must be non-null because equals is called on it.
	 */
	public CustomProgramChapter getChapter(String UID) {
		for(CustomProgramChapter customProgramChapter : getChapters())
			if(customProgramChapter.getUID().equals(UID))
				return customProgramChapter;
		return null;
	}

	/**
	 * Returns the 1-based position of the matching chapter, or 0 if none matches. For example, a
	 * match on the third chapter returns 3.
	 */
	public int getChapterNumber(String UID) {
		int i = 0;
		for(CustomProgramChapter customProgramChapter : getChapters()) {
			if(customProgramChapter.getUID().equals(UID))
				return i + 1;
			i++;
		}
		return 0;
	}

	/**
	 * Creates the list on first use so it never returns null; callers receive the live list, so
	 * adding or removing through it changes the program.
	 */
	public List<CustomProgramChapter> getChapters() {
		if(chapters == null) {
			chapters = new ArrayList<CustomProgramChapter>();
		}
		return chapters;
	}

	public int getColor() {
		return color;
	}

	public int getCreator() {
		return creator;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The creator always sees description. Other users see altDescription, unless it is null or
	 * empty, in which case they also see description.
	 */
	public String getDisplayDescription(int uid) {
		if(uid == getCreator())
			return getDescription();
		String altDescription = getAltDescription();
		if(altDescription == null || altDescription.isEmpty())
			return getDescription();
		return altDescription;
	}

	public String getDisplayName(int uid) {
		if(uid == getCreator())
			return getName();
		String altName = getAltName();
		if(altName == null || altName.isEmpty())
			return getName();
		return altName;
	}

	/**
	 * Searches only the flat drill list, not the drills inside chapters; use getDrillChapter to
	 * find a drill held in a chapter.
	 */
	public CustomProgramDrill getDrill(String UID) {
		for(CustomProgramDrill customProgramDrill : getDrills())
			if(customProgramDrill.getUID().equals(UID))
				return customProgramDrill;
		return null;
	}

	/**
	 * Returns the first chapter whose own drill list holds the UID, or null if no chapter does.
	 */
	public CustomProgramChapter getDrillChapter(String UID) {
		for(CustomProgramChapter customProgramChapter : getChapters())
			if(customProgramChapter.getDrill(UID) != null)
				return customProgramChapter;
		return null;
	}

	public int getDrillNumber(String UID) {
		int i = 0;
		for(CustomProgramDrill customProgramDrill : getDrills()) {
			if(customProgramDrill.getUID().equals(UID))
				return i + 1;
			i++;
		}
		return 0;
	}

	public List<CustomProgramDrill> getDrills() {
		if(drills == null) {
			drills = new ArrayList<CustomProgramDrill>();
		}
		return drills;
	}

	public String getImage() {
		return image;
	}

	public String getName() {
		return name;
	}

	/**
	 * In chapter mode the flat list is ignored. For example, chapters holding 4 and 6 drills give
	 * 10, even if the flat list is not empty.
	 */
	public int getNumberOfDrills() {
		if(isWithChapters()) {
			int totalNumberOfDrills = 0;
			for(CustomProgramChapter customProgramChapter : getChapters())
				totalNumberOfDrills += customProgramChapter.getDrills().size();
			return totalNumberOfDrills;
		}
		else
			return getDrills().size();
	}

	/**
	 * Values outside 2..5 are reported as 0. For example, a stored 1 or 6 gives 0, and a stored 3
	 * gives 3 while stars are enabled.
	 */
	public int getRequiredStars() {
		if(areStarsEnabled()) {
			if(requiredStars < 2 || requiredStars > 5)
				return 0;
			return requiredStars;
		}
		return 0;
	}

	public long getScoresResetId() {
		return scoresResetId;
	}

	public long getScoresSyncId() {
		return scoresSyncId;
	}

	public String getShareUID() {
		return shareUID;
	}

	public long getSyncedVersion() {
		return syncedVersion;
	}

	public String getUID() {
		return uid;
	}

	public long getVersion() {
		return version;
	}

	public boolean isFreeToPlay() {
		return isFreeToPlay;
	}

	public boolean isMarkedForDeletion() {
		return getVersion() == MARKED_FOR_DELETION;
	}

	public boolean isProgressionDisplayed() {
		return isProgressionEnabled() && displayProgression;
	}

	public boolean isProgressionEnabled() {
		// Because getRequiredStars returns only 0 or 2..5, this is true exactly when stars are
		// enabled and the stored value is in 2..5.
		return areStarsEnabled() && getRequiredStars() >= 2;
	}

	public boolean isProgressivelyUnlocked() {
		// Needs the same valid star count as isProgressionEnabled, and also the
		// progressiveUnlocking flag.
		return areStarsEnabled() && getRequiredStars() > 0 && progressiveUnlocking;
	}

	public boolean isScoringEnabled() {
		return scoring;
	}

	public boolean isWithChapters() {
		return withChapters;
	}

	public void markForDeletion() {
		this.version = MARKED_FOR_DELETION;
	}

	public void setAltDescription(String altDescription) {
		this.altDescription = altDescription;
	}

	public void setAltName(String altName) {
		this.altName = altName;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setCreator(int creator) {
		this.creator = creator;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDisplayProgression(boolean displayProgression) {
		this.displayProgression = displayProgression;
	}

	public void setFreeToPlay(boolean isFreeToPlay) {
		this.isFreeToPlay = isFreeToPlay;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setLeaderboardsEnabled(boolean leaderboards) {
		this.leaderboards = leaderboards;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProgressiveUnlocking(boolean progressiveUnlocking) {
		this.progressiveUnlocking = progressiveUnlocking;
	}

	public void setRequiredStars(int requiredStars) {
		this.requiredStars = requiredStars;
	}

	public void setScoresResetId(long scoresResetId) {
		this.scoresResetId = scoresResetId;
	}

	public void setScoresSyncId(long scoresSyncId) {
		this.scoresSyncId = scoresSyncId;
	}

	public void setScoringEnabled(boolean scoring) {
		this.scoring = scoring;
	}

	public void setShareUID(String shareUID) {
		this.shareUID = shareUID;
	}

	public void setStarsEnabled(boolean stars) {
		this.stars = stars;
	}

	public void setSyncedVersion(long syncedVersion) {
		this.syncedVersion = syncedVersion;
	}

	public void setUID(String uid) {
		this.uid = uid;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public void setVersion() {
		// Stamps version with the current epoch milliseconds, which also overwrites a deletion
		// mark.
		this.version = System.currentTimeMillis();
	}

	public void setWithChapters(boolean withChapters) {
		this.withChapters = withChapters;
	}

}
