/*
 * Holds one followed account: username, bio, website, picture, full name and id, plus a checked
 * flag a list screen flips to track selection. Bio, website and picture can be written here but
 * never read back.
 */
package com.mimevo.mamabear.view.mama.settings.socialMedia.instagram;

/**
 * One Instagram follow ({username, bio, website, profile_picture, full_name, id}) in the
 * restricted-friends list, with its selected flag. fullName is "" until set.
 */
public class InstagramFollowers {
	private String username;
	private String bio;
	private String website;
	private String profilePic;
	/**
	 * Starts as an empty string rather than null, so reading the full name before any set gives ""
	 * and needs no null check.
	 */
	private String fullName = "";
	private String id;
	private boolean checked;

	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public void setBio(String bio) { this.bio = bio; }
	public void setWebsite(String website) { this.website = website; }
	public void setProfilePic(String profilePic) { this.profilePic = profilePic; }
	public String getFullName() { return fullName; }
	public void setFullName(String fullName) { this.fullName = fullName; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public boolean isChecked() { return checked; }
	public void setChecked(boolean checked) { this.checked = checked; }
}
