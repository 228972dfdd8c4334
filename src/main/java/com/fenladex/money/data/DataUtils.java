/*
 * Stateless helpers for rounding, for naming dated backup and archive files, for finding or
 * creating the app's storage directories and for checking the Android version. The private
 * constructor leaves INSTANCE as the only object. Directories come from three places: shared
 * external storage, the app-specific external files area and the path saved in preferences.
 */
package com.fenladex.money.data;

import android.os.Build;
import android.os.Environment;

import com.fenladex.money.app.MoneyApp;
import com.fenladex.money.ui.RequestCodes;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DataUtils {
	public static final DataUtils INSTANCE = new DataUtils();

	private DataUtils() {
	}

	/**
	 * Builds the BigDecimal from the exact binary value of the double, so round(2.675, 2) gives
	 * 2.67 and not 2.68, because 2.675 is stored slightly below itself.
	 */
	public double round(double value, int precision) {
		if (precision < 0) throw new IllegalArgumentException();

		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(precision, BigDecimal.ROUND_HALF_UP);
		return bd.doubleValue();
	}

	public float toFloat(double value) {
		BigDecimal b = new BigDecimal(value);
		return b.floatValue();
	}

	/**
	 * forceMkdir throws IOException if the folder cannot be created, so callers never get a path
	 * to a folder that is missing.
	 */
	public File getExternalAppDir() throws java.io.IOException {
		File dir = Environment.getExternalStorageDirectory();
		dir = new File(dir, RequestCodes.INSTANCE.getAppDirName());
		if (!dir.exists()) FileUtils.forceMkdir(dir);

		return dir;
	}

	/**
	 * Index 0 adds no suffix; index 2 gives moneyApp_yyyy_MM_dd(2).mappb, with today's date in the
	 * device's default time zone.
	 */
	public String buildFileName(int index) {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy_MM_dd");
		String str = "";
		if (index != 0) {
			str = String.format("(%d)", index);
		}
		str = "moneyApp_" + sf.format(new Date()) + str + ".mappb";
		return str;
	}

	/**
	 * Same naming as buildFileName but with the .mappba extension, e.g. index 1 gives
	 * moneyApp_yyyy_MM_dd(1).mappba.
	 */
	public String buildArchiveName(int index) {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy_MM_dd");
		String str = "";
		if (index != 0) {
			str = String.format("(%d)", index);
		}
		str = "moneyApp_" + sf.format(new Date()) + str + ".mappba";

		return str;
	}

	public File getBackupDir() throws java.io.IOException {
		File dir = MoneyApp.getInstance().getExternalFilesDir(null);
		dir = new File(dir, RequestCodes.INSTANCE.getAppDirName());
		dir = new File(dir, "backup");
		if (!dir.exists()) FileUtils.forceMkdir(dir);

		return dir;
	}

	public File getDbDir() {
		String path = MoneyApp.getInstance().getAppPreferences().getBackupPath();
		File dir = new File(path);
		// The mkdirs result is not checked, so the returned folder may still be missing if it
		// could not be created.
		if (!dir.exists()) dir.mkdirs();
		return dir;
	}

	public boolean isSdk14OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public boolean isSdk21OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
}
