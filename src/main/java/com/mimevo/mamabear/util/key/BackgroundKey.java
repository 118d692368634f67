/*
 * Defines three distinct int codes, 997, 998 and 999, that tell background choices apart.
 */
package com.mimevo.mamabear.util.key;

public class BackgroundKey {

	public static final int DRAWABLE = 998;
	public static final int PHOTO = 999;
	public static final int NOTHING = 997;
	
}
