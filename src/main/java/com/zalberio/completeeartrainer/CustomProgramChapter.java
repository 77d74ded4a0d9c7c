/*
 * Holds a named, UID-identified group of drills inside a program. getDrill scans its lazily
 * created drill list by UID, and getDrillNumber returns a drill's 1-based position, or 0 when
 * absent.
 */
package com.zalberio.completeeartrainer;

import java.util.ArrayList;
import java.util.List;

public class CustomProgramChapter {

	/**
	 * Bounds for chapter name length; setName stores any value without applying them.
	 */
	public static int NAME_MINIMUM_LENGTH = 1;
	public static int NAME_MAXIMUM_LENGTH = 128;

	private String uid;
	private String name;
	private List<CustomProgramDrill> drills;

	public CustomProgramDrill getDrill(String UID) {
		for(CustomProgramDrill customProgramDrill : getDrills())
			if(customProgramDrill.getUID().equals(UID))
				return customProgramDrill;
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
