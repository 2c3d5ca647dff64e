package com.mirorix.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class contains methods for work with color codes.
 */
public class Color
{
	/**
	 * Converts RGBA to ARGB
	 * @param rgba rgba code
	 * @return argb code
	 * @throws RuntimeException if unknown incoming format color
	 */
	public static String rgbaToArgb(String rgba) throws RuntimeException{
		String alpha, red, green, blue;
		StringBuilder argb = new StringBuilder();
		// Every "0x" and "#" is removed wherever it appears. A null argument throws
		// NullPointerException.
		rgba = rgba.replaceAll("0x|#", "");
		Matcher matcher = Pattern.compile("[^0-9A-Fa-f]").matcher(rgba);
		if(rgba.length() != 8 || matcher.find()) throw new RuntimeException("Error: unknown format color");
		else{
			// The alpha pair moves from last to first: "#FF000080" becomes "#80FF0000".
			alpha = rgba.substring(6);
			red = rgba.substring(0, 2);
			green = rgba.substring(2, 4);
			blue = rgba.substring(4, 6);
			argb.append("#")
					.append(alpha)
					.append(red)
					.append(green)
					.append(blue);
		}
		return argb.toString();
	}
}
