/*
 * Static helpers with no shared state: stack-trace text for a caught Throwable, rescaling a number
 * through the prefixes K to T, and a file copy behind a free-space check. CopyFile returns int
 * codes rather than throwing, and logs each failure with CaughtException's text.
 */
package com.wa.util;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

public class WAUtils {

	private static final String TAG = "WarfLib:WAUtils";

	/**
	 * Returns the stack trace of e as text.
	 */
	public static String CaughtException(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * A number with a unit prefix: "", "K", "M", "G" or "T".
	 */
	public static class NumberUnit {
		public float Num;
		public String Unit;
	}

	private static final String[] UNITS = {"", "K", "M", "G", "T"};

	/**
	 * Steps the number up by 1000 at a time through K, M, G and T while it is 1000 or more, and
	 * keeps two decimals: 2400 "M" gives 2.4 "G".
	 */
	public static NumberUnit ConvertNumberUnit(NumberUnit src) {
		NumberUnit des = new NumberUnit();
		double num = src.Num;
		int unit = Arrays.asList(UNITS).indexOf(src.Unit);
		// Stops at T, so 5000 T stays 5000 T.
		while (num >= 1000 && unit < UNITS.length - 1) {
			num /= 1000;
			unit++;
		}
		// Rounds to two decimals in double before narrowing to float: 2.456 gives round(245.6) =
		// 246, then 2.46.
		des.Num = Math.round(num * 100) / 100f;
		des.Unit = UNITS[unit];
		return des;
	}

	/**
	 * Copies src to dst.
	 * @return 0 when done, -2 when dst's folder has less usable space than src's length, -1 on
	 *         any other failure
	 */
	public static int CopyFile(String src, String dst) {
		File srcFile = new File(src);
		File dstDir = new File(dst).getAbsoluteFile().getParentFile();
		// A dst folder that does not exist reports 0 usable space, so any non-empty src gives -2.
		if (dstDir != null && dstDir.getUsableSpace() < srcFile.length()) {
			return -2;
		}
		try {
			Files.copy(srcFile.toPath(), Paths.get(dst), StandardCopyOption.REPLACE_EXISTING);
			return 0;
		} catch (Throwable e) {
			WALog.e(TAG, "CopyFile Throwable:" + CaughtException(e));
			return -1;
		}
	}
}
