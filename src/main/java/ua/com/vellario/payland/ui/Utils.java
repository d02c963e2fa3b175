/*
 * Holds static view helpers; createScaledBitmap turns an icon of any size into a list row icon
 * sized for the display's density.
 */
package ua.com.vellario.payland.ui;

import android.content.Context;
import android.graphics.Bitmap;

public class Utils {

	/**
	 * Size of a list row icon in dp (the product icons are 96 px).
	 */
	private static final int ICON_SIZE_DP = 48;

	/**
	 * Scales the bitmap so its longer side is 48 dp on this display, keeping its proportions.
	 */
	public static Bitmap createScaledBitmap(Context context, Bitmap bmp) {
		float density = context.getResources().getDisplayMetrics().density;
		// The longer side is mapped to 48 dp. With density 2.0, a 96×64 bitmap gets scale 96/96 =
		// 1.0 and stays 96×64. With density 1.5, it gets 72/96 = 0.75 and becomes 72×48.
		float scale = (ICON_SIZE_DP * density) / Math.max(bmp.getWidth(), bmp.getHeight());
		// The floor of 1 px keeps a very thin bitmap from being scaled to a width or height of 0,
		// which createScaledBitmap would reject.
		int width = Math.max(1, Math.round(bmp.getWidth() * scale));
		int height = Math.max(1, Math.round(bmp.getHeight() * scale));
		return Bitmap.createScaledBitmap(bmp, width, height, true);
	}
}
