/*
 * Image filter that multiplies each pixel's red, green and blue by a 0-100 percentage and keeps
 * alpha: 100 leaves colors unchanged, 0 gives black.
 */
package net.renvovel.gfx.filter;

import java.awt.image.RGBImageFilter;

public class DarkFilter	extends RGBImageFilter {
	private int darkness;
	public DarkFilter(int d) {
		if (d < 0 || d > 100)
			throw new IllegalArgumentException("Darkness must be an integer in range 0-100");
		darkness = d;
    	canFilterIndexColorModel = true;
	}
	@Override
	public int filterRGB(int x, int y, int rgb) {
		// At 50, a red of 200 becomes 100.
		int r = (int) (darkness * (rgb & 0x00ff0000) / (1 << 16) / 100.0);
		int g = (int) (darkness * (rgb & 0x0000ff00) / (1 << 8) / 100.0);
		int b = (int) (darkness * (rgb & 0x000000ff) / 100.0);
		return (rgb & 0xff000000) | (r * (1 << 16)) | (g * (1 << 8)) | b;
	}
}
