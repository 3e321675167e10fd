/*
 * Mutable static scale factors that stay at 1.0 until screen setup changes them.
 */
package com.uc.prjcmn;

/**
 * Screen scale factors against the 720x1280 reference layout, and the default font size.
 */
public class RS {
	public static float X_Z = 1.0f;
	public static float Y_Z = 1.0f;
	public static float DEFAULT_FONTSIZE = 20.0f;
}
