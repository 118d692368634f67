/*
 * Lists the cub colour choices; each carries a lowercase string that toString returns and that
 * getFromString matches exactly to map stored text back to a constant.
 */
package com.mimevo.mamabear.util;

import java.util.NoSuchElementException;

public enum CubColor {
	ORANGE ("orange"),
	RED    ("red"),
	GREEN  ("green"),
	BLUE   ("blue"),
	YELLOW ("yellow");

	private String color;

	CubColor(String theColor) {
		color = theColor;
	}

	public String getValue() { 
		return color; 
	}

	public static CubColor getFromString(String theColorValue) {
		for (CubColor aColor : CubColor.values()) {
			if (aColor.getValue().equals(theColorValue)) {
				return aColor;
			}
		}
		// Unknown or null input throws instead of returning a default.
		throw new NoSuchElementException("No Color exist with the value: " + theColorValue);
	}

	@Override
	public String toString() {
		return color;
	}
};
