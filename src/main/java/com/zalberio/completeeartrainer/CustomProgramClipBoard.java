/*
 * Records what was cut or copied: either an item with its uid, name and altName, or a shared
 * program with its shareUid. The is* predicates tell item kinds apart only by which fields are
 * null and by the chapter and drill flags. The matches* methods combine those predicates with an
 * equality check on uid, name, altName or shareUid.
 */
package com.zalberio.completeeartrainer;

public class CustomProgramClipBoard {

	public boolean cut;

	public String uid;
	public boolean chapter;
	public boolean drill;
	public String name;
	public String altName;

	public String shareUid;
	public boolean shared;

	public CustomProgramClipBoard(boolean cut, String uid, String name, String altName, boolean drill, boolean chapter) {
		this.cut = cut;
		this.uid = uid;
		this.name = name;
		this.altName = altName;
		this.drill = drill;
		this.chapter = chapter;
	}
	public CustomProgramClipBoard(boolean cut, String shareUid, boolean shared) {
		this.cut = cut;
		this.shareUid = shareUid;
		this.shared = shared;
	}

	public boolean hasShareUid() {
		return shareUid != null;
	}

	public boolean isChapter() {
		// A chapter entry needs uid and name, no altName, and the chapter flag false; the flag
		// being true instead makes it a single chapter.
		return uid != null && name != null && altName == null && !chapter;
	}

	public boolean isDrill() {
		// Any entry with uid and altName counts as a drill, whatever name and the two flags hold.
		return uid != null && altName != null;
	}

	public boolean isSingleChapter() {
		return uid != null && altName == null && chapter;
	}

	public boolean isShared() {
		// True only when the entry was created without a shareUid but with shared set.
		return shareUid == null && shared;
	}

	public boolean isSingleDrill() {
		return uid != null && name == null && altName == null && drill;
	}

	public boolean matchesSingleDrill(String UID) {
		return isSingleDrill() && uid.equals(UID);
	}

	public boolean matchesChapterWithName(String UID, String nameOfChapter) {
		return isChapter() && uid.equals(UID) && name.equals(nameOfChapter);
	}

	public boolean matchesDrillWithAltName(String UID, String nameOfDrill) {
		return isDrill() && uid.equals(UID) && altName.equals(nameOfDrill);
	}

	public boolean matchesShareUid(String shareUid) {
		return hasShareUid() && this.shareUid.equals(shareUid);
	}
}
