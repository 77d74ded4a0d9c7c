/*
 * Models a user-built training program: metadata, colour and image, scoring options, and its
 * drills, held either in one flat drill list or grouped into chapters, with withChapters choosing
 * which layout getNumberOfDrills counts. The raw scoring options feed a chain of gated getters.
 * Scoring off disables leaderboards and stars, stars gate getRequiredStars, and the required stars
 * gate progression and progressive unlocking, so callers should read those getters rather than the
 * public fields. The version field holds a clock timestamp set by setVersion() or the
 * MARKED_FOR_DELETION sentinel. Lookups by uid scan the lists in order and report a miss as null
 * or 0.
 */
package com.zalberio.completetrainerapps.api.data;

import java.util.ArrayList;
import java.util.List;

public class CustomProgram {

	public static final int MAX_NUMBER_OF_CHAPTERS = 20;
	public static final int MAX_NUMBER_OF_DRILLS = 20;

	/**
	 * Negative sentinels; a version from setVersion() is a positive clock reading, so it never
	 * equals either.
	 */
	public static final int NEED_TO_SYNC = -1;
	public static final int MARKED_FOR_DELETION = -6;

	/**
	 * Built-in image names usable for the image field; new programs default to IMAGE_LEVEL1.
	 */
	public static final String IMAGE_LEVEL1 = "level1";
	public static final String IMAGE_LEVEL2 = "level2";
	public static final String IMAGE_LEVEL3 = "level3";
	public static final String IMAGE_LEVEL4 = "level4";
	public static final String IMAGE_EASY = "easy";
	public static final String IMAGE_ACHIEVEMENTS = "achievements";
	public static final String IMAGE_CUSTOM_DRILLS = "customdrills";
	public static final String IMAGE_APP = "completeeartrainer";
	public static final String IMAGE_ARCADE = "arcade";
	
	/**
	 * Colour codes for the color field; new programs default to COLOR_RED.
	 */
	public static final int COLOR_RED = 1;
	public static final int COLOR_ORANGE = 2;
	public static final int COLOR_BLUE = 3;
	public static final int COLOR_GREEN = 4;
	public static final int COLOR_ARCADE = 5;

	private String uid;

	private String shareUID;

	private String name;
	private String description;

	/**
	 * Alternative name and description, shown to players other than the creator when non-empty.
	 */
	private String altName;
	private String altDescription;

	/**
	 * Milliseconds from setVersion(), or MARKED_FOR_DELETION after markForDeletion().
	 */
	private long version;

	private boolean isFreeToPlay = false;

	private int creator;

	/**
	 * Each list is created on first access, so their getters never return null.
	 */
	private List<CustomProgramChapter> chapters;
	private List<CustomProgramDrill> drills;

	private boolean withChapters = false;
	private boolean scoring = true;

	/**
	 * Raw options; the are/is getters apply the scoring and star gates on top, and requiredStars
	 * counts only from 2 to 5.
	 */
	public boolean leaderboards = true;
	public boolean stars = true;
	public int requiredStars = 3;
	public boolean progressiveUnlocking = false;
	public boolean displayProgression = true;

	private int color = COLOR_RED;
	private String image = IMAGE_LEVEL1;
	private boolean customImage = false;

	private long scoresSyncId;
	private long scoresResetId;
	private long syncedVersion;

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
	 * Linear search by uid, null when none matches; each chapter must have a non-null uid, because
	 * equals is called on it.
	 */
	public CustomProgramChapter getChapter(String chapterUid) {
		List<CustomProgramChapter> chapters = getChapters();
		for (CustomProgramChapter chapter : chapters) {
			if (chapter.getUID().equals(chapterUid))
				return chapter;
		}
		return null;
	}

	/**
	 * One-based position, e.g. the second chapter gives 2; 0 means not found.
	 */
	public int getChapterNumber(String chapterUid) {
		List<CustomProgramChapter> chapters = getChapters();
		for (int i = 0; i < chapters.size(); i++) {
			if (chapters.get(i).getUID().equals(chapterUid))
				return i + 1;
		}
		return 0;
	}

	/**
	 * Returns the live list, so adding to the result changes the program itself.
	 */
	public List<CustomProgramChapter> getChapters() {
		if (chapters == null)
			chapters = new ArrayList<CustomProgramChapter>();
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
	 * The creator sees the original description; anyone else sees the alternative one when it is
	 * non-empty, and the original otherwise.
	 */
	public String getDisplayDescription(int playingAsUID) {
		if (playingAsUID == getCreator()) {
			return getDescription();
		} else {
			return getAltDescription() != null && !getAltDescription().isEmpty() ? getAltDescription() : getDescription();
		}
	}

	/**
	 * Same rule as getDisplayDescription, applied to the name.
	 */
	public String getDisplayName(int playingAsUID) {
		if (playingAsUID == getCreator()) {
			return getName();
		} else {
			return getAltName() != null && !getAltName().isEmpty() ? getAltName() : getName();
		}
	}

	/**
	 * Searches only the flat drill list, not drills inside chapters; getDrillChapter plus the
	 * chapter's getDrill covers those.
	 */
	public CustomProgramDrill getDrill(String drillUid) {
		List<CustomProgramDrill> drills = getDrills();
		for (CustomProgramDrill drill : drills) {
			if (drill.getUID().equals(drillUid))
				return drill;
		}
		return null;
	}

	/**
	 * Returns the first chapter containing the drill, or null.
	 */
	public CustomProgramChapter getDrillChapter(String drillUid) {
		List<CustomProgramChapter> chapters = getChapters();
		for (CustomProgramChapter chapter : chapters) {
			if (chapter.getDrill(drillUid) != null)
				return chapter;
		}
		return null;
	}

	/**
	 * One-based index in the flat list; 0 when absent.
	 */
	public int getDrillNumber(String drillUid) {
		List<CustomProgramDrill> drills = getDrills();
		for (int i = 0; i < drills.size(); i++) {
			if (drills.get(i).getUID().equals(drillUid))
				return i + 1;
		}
		return 0;
	}

	public List<CustomProgramDrill> getDrills() {
		if (drills == null)
			drills = new ArrayList<CustomProgramDrill>();
		return drills;
	}

	public String getImage() {
		return image;
	}

	public String getName() {
		return name;
	}

	/**
	 * With chapters, sums the chapter drill counts (chapters of 3 and 4 drills give 7) and ignores
	 * the flat list; otherwise only the flat list is counted.
	 */
	public int getNumberOfDrills() {
		if (isWithChapters()) {
			int numberOfDrills = 0;
			List<CustomProgramChapter> chapters = getChapters();
			for (CustomProgramChapter chapter : chapters) {
				numberOfDrills += chapter.getDrills().size();
			}
			return numberOfDrills;
		} else {
			return getDrills().size();
		}
	}

	/**
	 * Returns requiredStars only when stars are enabled and it lies in 2..5; e.g. 3 gives 3, but 1
	 * or 6 gives 0, as does any value when scoring or stars are off.
	 */
	public int getRequiredStars() {
		if (areStarsEnabled()) {
			if (requiredStars >= 2 && requiredStars <= 5) {
				return requiredStars;
			}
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

	public boolean isCustomImage() {
		return customImage;
	}

	public boolean isFreeToPlay() {
		return isFreeToPlay;
	}

	/**
	 * Deletion is recorded in version itself, so a later setVersion call removes the mark.
	 */
	public boolean isMarkedForDeletion() {
		return version == MARKED_FOR_DELETION;
	}

	public boolean isProgressionDisplayed() {
		return isProgressionEnabled() && displayProgression;
	}

	/**
	 * getRequiredStars returns either 0 or a value in 2..5, so this holds exactly when it returns
	 * non-zero.
	 */
	public boolean isProgressionEnabled() {
		return areStarsEnabled() && getRequiredStars() >= 2;
	}

	/**
	 * Because getRequiredStars never returns 1, the > 0 test matches the >= 2 test in
	 * isProgressionEnabled, so progressive unlocking also requires progression.
	 */
	public boolean isProgressivelyUnlocked() {
		return areStarsEnabled() && getRequiredStars() > 0 && progressiveUnlocking;
	}

	public boolean isScoringEnabled() {
		return scoring;
	}

	public boolean isWithChapters() {
		return withChapters;
	}

	public void markForDeletion() {
		version = MARKED_FOR_DELETION;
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

	public void setIsCustomImage(boolean customImage) {
		this.customImage = customImage;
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

	/**
	 * Stamps the current time in milliseconds, which also replaces a deletion mark.
	 */
	public void setVersion() {
		version = System.currentTimeMillis();
	}

	public void setWithChapters(boolean withChapters) {
		this.withChapters = withChapters;
	}

	public void setVersion(long version) {
		this.version = version;
	}

}
