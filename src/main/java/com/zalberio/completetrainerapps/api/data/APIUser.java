/*
 * Holds a user's profile as a Serializable bean: identity and credentials, avatar URL, school
 * membership, a leaderboard switch per game mode, license data and a home-screen customization
 * stored as JSON array text. Most members are plain getters and setters. A few derive values:
 * getAvatarUid cuts the last path segment of the avatar URL, getHomeCustomizationArray parses the
 * JSON text, and getNameOrDefaultName falls back from the name to the email's local part.
 * cloneInto and equals each cover all fourteen instance fields, so a new field has to be added to
 * both to keep copies equal.
 */
package com.zalberio.completetrainerapps.api.data;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.EmptyArrays;

public class APIUser implements Serializable {

	/**
	 * Length bounds for a user name; setName stores any value, so callers apply them.
	 */
	public static int NAME_MAXIMUM_LENGTH = 32;
	public static int NAME_MINIMUM_LENGTH = 3;

	public static int AVATAR_MAXIMUM_SIZE = 128;

	private String schoolUid;
	private String schoolName;
	private String name;
	private String email;
	private String signedInVia;
	private String secret;
	private int uid;
	private String avatarUrl;
	private boolean leaderboardsEnabled;
	private String licenseData;
	/**
	 * JSON array text such as ["a","b"]; getHomeCustomizationArray parses it on each call.
	 */
	private String homeCustomization;
	private boolean easyModeSchoolLeaderboards;
	private boolean classicModeSchoolLeaderboards;
	private boolean arcadeModeSchoolLeaderboards;

	public boolean areArcadeModeSchoolLeaderboardsEnabled() {
		return arcadeModeSchoolLeaderboards;
	}

	public boolean areClassicModeSchoolLeaderboardsEnabled() {
		return classicModeSchoolLeaderboards;
	}

	public boolean areEasyModeSchoolLeaderboardsEnabled() {
		return easyModeSchoolLeaderboards;
	}

	/**
	 * Overwrites every field of the target with this user's values; strings are shared, not
	 * duplicated, since String is immutable.
	 */
	public void cloneInto(APIUser targetAPIUser) {
		targetAPIUser.uid = uid;
		targetAPIUser.name = name;
		targetAPIUser.secret = secret;
		targetAPIUser.email = email;
		targetAPIUser.signedInVia = signedInVia;
		targetAPIUser.avatarUrl = avatarUrl;
		targetAPIUser.leaderboardsEnabled = leaderboardsEnabled;

		targetAPIUser.licenseData = licenseData;

		targetAPIUser.schoolUid = schoolUid;
		targetAPIUser.schoolName = schoolName;

		targetAPIUser.homeCustomization = homeCustomization;

		targetAPIUser.easyModeSchoolLeaderboards = easyModeSchoolLeaderboards;
		targetAPIUser.classicModeSchoolLeaderboards = classicModeSchoolLeaderboards;
		targetAPIUser.arcadeModeSchoolLeaderboards = arcadeModeSchoolLeaderboards;
	}

	/**
	 * Compares all fourteen fields; TextUtils.equals treats two nulls as equal, so a field left
	 * unset on both sides still matches.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		APIUser other = (APIUser) obj;
		if (uid != other.uid)
			return false;
		if (!TextUtils.equals(name, other.name))
			return false;
		if (!TextUtils.equals(secret, other.secret))
			return false;
		if (!TextUtils.equals(email, other.email))
			return false;
		if (!TextUtils.equals(signedInVia, other.signedInVia))
			return false;
		if (!TextUtils.equals(avatarUrl, other.avatarUrl))
			return false;
		if (!TextUtils.equals(licenseData, other.licenseData))
			return false;
		if (leaderboardsEnabled != other.leaderboardsEnabled)
			return false;
		if (!TextUtils.equals(schoolUid, other.schoolUid))
			return false;
		if (!TextUtils.equals(schoolName, other.schoolName))
			return false;
		if (!TextUtils.equals(homeCustomization, other.homeCustomization))
			return false;
		if (easyModeSchoolLeaderboards != other.easyModeSchoolLeaderboards)
			return false;
		if (classicModeSchoolLeaderboards != other.classicModeSchoolLeaderboards)
			return false;
		if (arcadeModeSchoolLeaderboards != other.arcadeModeSchoolLeaderboards)
			return false;
		return true;
	}

	/**
	 * Returns the text after the last '/', e.g. "a/b/c" gives "c"; text with no slash comes back
	 * whole because lastIndexOf yields -1, and null or empty gives null.
	 */
	public String getAvatarUid() {
		if (TextUtils.isEmpty(avatarUrl)) {
			return null;
		}
		return avatarUrl.substring(avatarUrl.lastIndexOf('/') + 1);
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getEmail() {
		return email;
	}

	public String getHomeCustomization() {
		return homeCustomization;
	}

	/**
	 * Parses homeCustomization as a JSON array, e.g. ["x","y"] gives {"x","y"}; null, empty or
	 * unparsable text, or an element that getString rejects, yields the shared empty array instead
	 * of null, so callers can loop over the result without a null check.
	 */
	public String[] getHomeCustomizationArray() {
		if (!TextUtils.isEmpty(homeCustomization)) {
			try {
				JSONArray array = new JSONArray(homeCustomization);
				String[] returnArray = new String[array.length()];
				for (int i = 0; i < array.length(); i++) {
					returnArray[i] = array.getString(i);
				}
				return returnArray;
			} catch (JSONException e) {
				return EmptyArrays.EMPTY_STRING_ARRAY;
			}
		}
		return EmptyArrays.EMPTY_STRING_ARRAY;
	}

	public String getLicenseData() {
		return licenseData;
	}

	public String getName() {
		return name;
	}

	/**
	 * A name that is not blank after trimming is returned untrimmed; otherwise the email's part
	 * before '@' is used, cut at its first dot when that dot sits at index 3 or later; failing
	 * both, a fixed placeholder is returned.
	 */
	public String getNameOrDefaultName() {
		if (name != null && !TextUtils.isEmpty(name.trim())) {
			return name;
		} else if (email != null && !TextUtils.isEmpty(email.trim())) {
			int atPos = email.indexOf('@');
			// atPos > 0 needs at least one character before '@'; an email like "@host" or one with
			// no '@' is returned whole.
			if (atPos > 0) {
				String before = email.substring(0, atPos);
				int dotPos = before.indexOf('.');
				// E.g. "john.smith@host" gives "john" (dot at index 4), while "jo.smith@host"
				// keeps "jo.smith" because its dot is at index 2.
				if (dotPos >= 3) {
					return before.substring(0, dotPos);
				}
				return before;
			} else {
				return email;
			}
		}
		return "Unnamed user";
	}

	public String getSchoolName() {
		return schoolName;
	}

	public String getSchoolUid() {
		return schoolUid;
	}

	public String getSecret() {
		return secret;
	}

	public int getUID() {
		return uid;
	}

	public boolean hasLeaderboardsEnabled() {
		return leaderboardsEnabled;
	}

	/**
	 * Returns the stored sign-in method string, not a boolean.
	 */
	public String hasSignedInVia() {
		return signedInVia;
	}

	/**
	 * A non-empty school uid marks a student; null or "" means not.
	 */
	public boolean isAStudent() {
		return !TextUtils.isEmpty(schoolUid);
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setHomeCustomization(String homeCustomization) {
		this.homeCustomization = homeCustomization;
	}

	public void setLeaderboardsEnabled(boolean leaderboardsEnabled) {
		this.leaderboardsEnabled = leaderboardsEnabled;
	}

	public void setLicenseData(String licenseData) {
		this.licenseData = licenseData;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public void setSchoolUid(String schoolUid) {
		this.schoolUid = schoolUid;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public void setSignedInVia(String signedInVia) {
		this.signedInVia = signedInVia;
	}

	public void setUID(int uid) {
		this.uid = uid;
	}
}
