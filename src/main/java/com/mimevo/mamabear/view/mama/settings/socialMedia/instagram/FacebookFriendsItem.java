/*
 * Holds one friend entry as an id and a display name, plus a checked flag that a list screen flips
 * to track which rows the user has picked; it has no behaviour of its own.
 */
package com.mimevo.mamabear.view.mama.settings.socialMedia.instagram;

/**
 * One Facebook friend (Graph me/friends {id, name}) in the restricted-friends list, with its
 * selected flag.
 */
public class FacebookFriendsItem {
	private String name;
	private String id;
	private boolean checked;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public boolean isChecked() { return checked; }
	public void setChecked(boolean checked) { this.checked = checked; }
}
