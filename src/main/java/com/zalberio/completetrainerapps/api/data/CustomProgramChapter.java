/*
 * A named group of drills inside a custom program, with a lazily created drill list and uid
 * lookups that mirror those in CustomProgram.
 */
package com.zalberio.completetrainerapps.api.data;

import java.util.ArrayList;
import java.util.List;

public class CustomProgramChapter {

	public static int NAME_MAXIMUM_LENGTH = 128;
	public static int NAME_MINIMUM_LENGTH = 1;

	private String uid;
	private String name;

	private List<CustomProgramDrill> drills;

	public CustomProgramDrill getDrill(String drillUid) {
		List<CustomProgramDrill> drills = getDrills();
		for (CustomProgramDrill drill : drills) {
			if (drill.getUID().equals(drillUid))
				return drill;
		}
		return null;
	}

	/**
	 * One-based position within this chapter only, not the whole program; 0 when absent.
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

	public String getName() {
		return name;
	}

	public String getUID() {
		return uid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUID(String uid) {
		this.uid = uid;
	}

}
