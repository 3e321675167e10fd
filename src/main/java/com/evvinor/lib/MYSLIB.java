/*
 * Static helper that decodes an image file into a Bitmap and closes the stream however decoding
 * ends.
 */
package com.evvinor.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;

public class MYSLIB {
	/**
	 * The decoded image at the path, or null for an empty, missing or unreadable path.
	 */
	public static Bitmap getBitmapFromFile(String p_strPath) {
		if (p_strPath == null)
			return null;

		try (FileInputStream is = new FileInputStream(p_strPath)) {
			// BitmapFactory also returns null when the bytes are not a decodable image.
			return BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			return null;
		}
	}
}
