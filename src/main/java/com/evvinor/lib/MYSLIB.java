package com.evvinor.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class MYSLIB {
	/**
	 * The decoded image at the path, or null for an empty, missing or unreadable path.
	 */
	public static Bitmap getBitmapFromFile(String p_strPath) {
		if (p_strPath == null || p_strPath.isEmpty() || !new File(p_strPath).isFile())
			return null;

		return BitmapFactory.decodeFile(p_strPath);
	}
}
