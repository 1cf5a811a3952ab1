/*
 * Converts Traditional Chinese text to Simplified Chinese when that option is chosen, and swaps
 * -TC. for -SC. in resource file names. Constructing an instance fills all the static state: it
 * stores the context, builds the two override tables, loads the per-character table from T2S.txt
 * in the assets, and reads the saved language choice. It must therefore run before any translate
 * call that converts. After that, the static translate methods return text unchanged for the
 * traditional setting and otherwise pass it through translateToSimplifiedChinese. The choice is
 * held both in the preferences under TRANS_OPTION and in the static languageType, and each setter
 * changes only one of them.
 */
package com.dalletra.dailybread.util;

import android.content.Context;
import android.util.Log;

import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.DailyBreadPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class TranslationManager {

	/**
	 * Set by the constructor and used by translate(int).
	 */
	private static Context context;

	/**
	 * Replacements for single characters, checked before T2S.
	 */
	private static HashMap<String, String> extraTable1;
	/**
	 * Replacements for two-character sequences, checked before either single-character source.
	 * Some entries map a pair to itself, so those characters skip the single-character lookups.
	 */
	private static HashMap<String, String> extraTable2;

	private static final String FILENAME = "T2S.txt";

	public static final String TRANS_OPTION = "TRANSLATION_OPTION";

	/**
	 * Index n holds the first character of line n of T2S.txt.
	 */
	private static char[] T2S;

	/**
	 * These two values are only compared and stored, never used as numbers.
	 */
	public final static int TRADITIONAL_CHINESE = 1978;
	public final static int SIMPLIFIED_CHINESE = 2012;
	/**
	 * Loaded from the preferences when an instance is created. setLanguageType changes it without
	 * saving.
	 */
	protected static int languageType;
	private static final String TRANS = TranslationManager.class.getSimpleName();

	private void prepareExtraTable() {
		extraTable1 = new HashMap<String, String>();
		extraTable1.put("\u6de8", "\u51c0");
		extraTable1.put("\u7a40", "\u8c37");
		extraTable1.put("\u85c9", "\u501f");
		extraTable1.put("\u934a", "\u94fe");
		extraTable1.put("\u7c72", "\u5401");
		extraTable1.put("\u7260", "\u5b83");
		extraTable1.put("\u5dd6", "\u5ca9");
		extraTable1.put("\u992c", "\u7cca");
		extraTable1.put("\u884a", "\u8511");
		extraTable1.put("\u9918", "\u4f59");
		extraTable1.put("\u5f91", "\u5f84");
		extraTable1.put("\u8a17", "\u6258");
		extraTable1.put("\u9031", "\u5468");
		extraTable1.put("\u8b9a", "\u8d5e");
		extraTable1.put("\u7c64", "\u7b7e");
		extraTable1.put("\u756b", "\u753b");
		extraTable1.put("\u6b4e", "\u53f9");
		extraTable1.put("\u59ea", "\u4f84");
		extraTable1.put("\u9935", "\u5582");
		extraTable1.put("\u8986", "\u8986");
		extraTable1.put("\u6996", "\u8c37");
		extraTable1.put("\u8b6d", "\u6bc0");
		extraTable1.put("\u940f", "\u940f");
		extraTable1.put("\u9b28", "\u54c4");
		extraTable1.put("\u7526", "\u82cf");
		extraTable1.put("\u590d", "\u8986");
		extraTable1.put("\u5d19", "\u4ed1");
		extraTable1.put("\u617e", "\u6b32");
		extraTable1.put("\u760b", "\u75af");
		extraTable1.put("\u9a0c", "\u9b03");

		extraTable2 = new HashMap<String, String>();
		extraTable2.put("\u751a\u9ebc", "\u4ec0\u4e48");
		extraTable2.put("\u751a\u9ebd", "\u4ec0\u4e48");
		extraTable2.put("\u8457\u4f5c", "\u8457\u4f5c");
		extraTable2.put("\u8457\u540d", "\u8457\u540d");
		extraTable2.put("\u540d\u8457", "\u540d\u8457");
		extraTable2.put("\u62fe\u907a", "\u62fe\u907a");
		extraTable2.put("\u5f77\u5f7f", "\u4eff\u4f5b");
		extraTable2.put("\u4f48\u9053", "\u5e03\u9053");
		extraTable2.put("\u751a\u4e48", "\u4ec0\u4e48");
		extraTable2.put("\u5f77\u5f7f", "\u4eff\u4f5b");
		extraTable2.put("\u795e\u8e5f", "\u795e\u8ff9");
		extraTable2.put("\u7526\u9192", "\u82cf\u9192");
		extraTable2.put("\u8986\u8f4d", "\u8986\u8f99");
		extraTable2.put("\u935b\u7149", "\u953b\u70bc");
		extraTable2.put("\u935b\u934a", "\u953b\u70bc");
		extraTable2.put("(\u5718", "(\u5718");
		extraTable2.put("\u55ab)", "\u55ab)");
		extraTable2.put("\u5951)", "\u5951)");
		extraTable2.put("(\u5c08", "(\u5c08");
		extraTable2.put("\u4e8b\u8e5f", "\u4e8b\u8ff9");
		extraTable2.put("\u75f3\u760b", "\u9ebb\u98ce");
		extraTable2.put("\u75f2\u760b", "\u9ebb\u98ce");
		extraTable2.put("\u88dd\u760b", "\u88c5\u75af");

		extraTable2.put("\u50be\u8986", "\u50be\u8986");
		extraTable2.put("\u8986\u4ea1", "\u8986\u4ea1");
		extraTable2.put("\u53cd\u590d", "\u53cd\u8986");
		extraTable2.put("\u75f3\u760b", "\u9ebb\u98ce");
		extraTable2.put("\u985b\u590d", "\u985b\u8986");
		extraTable2.put("\u6170\u501f", "\u6170\u85c9");
		extraTable2.put("\u6170\u85c9", "\u6170\u85c9");

	}

	private void initialize(Context context) {
		prepareExtraTable();
		// Room for 60000 lines. Lookups reach at most index 0xffee minus 0x42b7, which is 48439.
		T2S = new char[60000];
		languageType = getLanguageTypeFromPref();
		InputStream inputStream;
		try {
			inputStream = context.getAssets().open(FILENAME);
			if (inputStream != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				String line = null;
				int lineCount = 0;
				while ((line = reader.readLine()) != null) {
					// Only the first character of each line is kept.
					T2S[lineCount] = line.charAt(0);
					lineCount++;
				}
				Log.d(TRANS, FILENAME + " read with no. of lines:" + lineCount);
				reader.close();
			}
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TRANS, e.toString());
		}

	}

	public static int getLanguageTypeFromPref() {
		DailyBreadPreferences prefs = DailyBreadApplication.getInstance().getPreferences();
		int languageType = prefs.getInt(TRANS_OPTION, TRADITIONAL_CHINESE);
		return languageType;
	}

	/**
	 * Reads the preferences rather than languageType, so after a call to setLanguageType alone the
	 * two can disagree.
	 */
	public static boolean isSimplifiedChinese() {
		DailyBreadPreferences prefs = DailyBreadApplication.getInstance().getPreferences();
		int languageType = prefs.getInt(TRANS_OPTION, TRADITIONAL_CHINESE);
		if (languageType == SIMPLIFIED_CHINESE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Any value other than the two constants is stored as TRADITIONAL_CHINESE.
	 */
	public static void setLanguageTypeToPref(int what) {
		DailyBreadPreferences prefs = DailyBreadApplication.getInstance().getPreferences();
		if (what == TRADITIONAL_CHINESE || what == SIMPLIFIED_CHINESE) {
			prefs.setInt(TRANS_OPTION, what);
		}
		else {
			prefs.setInt(TRANS_OPTION, TRADITIONAL_CHINESE);
		}
	}

	public TranslationManager(Context context) {
		TranslationManager.context = context;
		initialize(context);
	}

	/**
	 * Changes only the in-memory choice and leaves the preferences as they were.
	 */
	public static void setLanguageType(int language) {
		if (language == TRADITIONAL_CHINESE || language == SIMPLIFIED_CHINESE) {
			languageType = language;
		}
		else {
			languageType = TRADITIONAL_CHINESE;
		}
	}

	/**
	 * Uses the context stored by the constructor, so an instance must have been created first.
	 */
	public static String translate(int resId) {
		return translate(context, resId);
	}

	public static String translate(Context ctx, int resId) {
		if (languageType == TRADITIONAL_CHINESE) {
			return ctx.getString(resId);
		}
		else {
			return translateToSimplifiedChinese(ctx.getString(resId));
		}
	}
	/**
	 * null and empty input come back as they are. For the simplified setting, the converted text
	 * also has -TC. replaced by -SC., which the CharSequence overload does not do.
	 */
	public static String translate(String what) {
		if (what == null) {
			return null;
		}
		if("".equals(what)){
			return what;
		}
		if (languageType == TRADITIONAL_CHINESE) {
			return what;
		}
		else {
			return translateToSimplifiedChinese(what).replace("-TC.", "-SC.");
		}
	}

	public static String translate(CharSequence what) {
		if (what == null) {
			return null;
		}
		if("".equals(what.toString())){
			return what.toString();
		}
		if (languageType == TRADITIONAL_CHINESE) {
			return what.toString();
		}
		else {
			return translateToSimplifiedChinese(what.toString());
		}
	}

	/**
	 * Follows languageType, not the preferences. Names without -TC. are returned unchanged.
	 */
	public static String translateResourceFile(String resFile) {
		if (languageType == SIMPLIFIED_CHINESE && resFile.contains("-TC.")) {
			return resFile.replace("-TC.", "-SC.");
		}
		else {
			return resFile;
		}
	}

	/**
	 * Scans UTF-16 units from left to right and uses the first match: a two-unit key in
	 * extraTable2, then a one-unit key in extraTable1, then T2S for code points from 0x42b7 to
	 * 0xffee, and otherwise the unit as it is. A two-unit match consumes both units. For a
	 * three-unit input whose first two units form a key, the pair is replaced and the third unit
	 * goes through the single lookups. Since 0x42b7 is 17079, code point 0x42b8 reads T2S[1], the
	 * second line of the file.
	 */
	private static String translateToSimplifiedChinese(String what) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < what.length(); i++) {
			int hexValue = what.codePointAt(i);
			String doubleChar = null;
			if (i + 1 < what.length()) {
				doubleChar = what.substring(i, i + 2);
			}
			// doubleChar is null at the last unit and null is not a key, so the last unit always
			// falls through to the single lookups.
			if (extraTable2.containsKey(doubleChar) && i + 1 < what.length()) {
				sb.append(extraTable2.get(doubleChar));
				i++;
			}
			else if (extraTable1.containsKey(String.valueOf(what.charAt(i)))) {
				sb.append(extraTable1.get(String.valueOf(what.charAt(i))));
			}
			else if (hexValue >= 0x42b7 && hexValue <= 0xffee && !Character.isSurrogate(what.charAt(i))) {
				// T2S.txt holds one simplified character per line, starting at code point 0x42b7
				sb.append(T2S[hexValue - 17079]);
			}
			else {
				// Reached by units that match no table, including surrogates and those outside the
				// T2S range.
				sb.append(what.charAt(i));
			}

		}
		return sb.toString();
	}

}
