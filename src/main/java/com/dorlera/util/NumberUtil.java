/*
 * Rounds, compares and formats doubles to a fixed count of decimal places. compareDouble rounds
 * both values half-up through roundTo before comparing, and each roundTo overload builds a
 * BigDecimal from the double's decimal string.
 */
package com.dorlera.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;

public class NumberUtil {
	private NumberUtil() {
	}

	public static int compareDouble(double d1, double d2, int scale) {
		// Rounding first makes near values equal: compareDouble(1.004, 1.001, 2) rounds both to
		// 1.0 and returns 0.
		final double d1r = roundTo(d1, scale);
		final double d2r = roundTo(d2, scale);
		return Double.compare(d1r, d2r);
	}

	public static String formatDouble(double d, int scale) {
		final NumberFormat nf = NumberFormat.getInstance();
		nf.setGroupingUsed(false);
		// Equal minimum and maximum give exactly scale digits, so 1234.5 at scale 2 formats as
		// 1234.50, with the default locale's decimal separator.
		nf.setMinimumFractionDigits(scale);
		nf.setMaximumFractionDigits(scale);
		return nf.format(d);
	}

	public static double roundTo(double d, int scale) {
		return roundTo(d, scale, RoundingMode.HALF_UP);
	}

	public static double roundTo(double d, int scale, int roundingMode) {
		if (scale < 0)
			throw new IllegalArgumentException("Less Than Zero: precision");
		if (roundingMode < BigDecimal.ROUND_UP || roundingMode > BigDecimal.ROUND_UNNECESSARY) {
			throw new IllegalArgumentException("Invalid Rounding Mode: " + roundingMode);
		}
		// The string form keeps the shown digits, so 2.675 rounds half-up to 2.68; NaN or infinity
		// makes BigDecimal throw NumberFormatException.
		BigDecimal bd = new BigDecimal(String.valueOf(d));
		return bd.setScale(scale, roundingMode).doubleValue();
	}

	public static double roundTo(double d, int scale, RoundingMode roundingMode) {
		if (scale < 0)
			throw new IllegalArgumentException("Less Than Zero: precision");
		if (roundingMode == null) {
			throw new IllegalArgumentException("Null rounding mode");
		}
		BigDecimal bd = new BigDecimal(String.valueOf(d));
		return bd.setScale(scale, roundingMode).doubleValue();
	}
}
