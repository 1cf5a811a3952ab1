/*
 * Turns a daily reading reference such as 以賽亞書6：1~13 into a link to an online Bible chapter.
 * getLink passes the text to pasrseTodayBibleVerseDetails, which splits it into the book name and
 * the chapter and verse ranges, stores them in a TodayBibleVerse, and calls parseBibleVerse for
 * each verse number. getLink then uses only the book name, looked up in bibleMap, and the begin
 * chapter. bibleMap and alphabets are static, filled once, and written nowhere else here.
 */
package com.dalletra.dailybread.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class NotesXMLBibleLinkFormatter {

	public static final String TAG = NotesXMLBibleLinkFormatter.class.getSimpleName();
	public static final String BIBLE_HYPERLINK = "http://rcuv.hkbs.org.hk/RCUV_1/";
	public static final String BIBLE_HYPERLINK_SEPARATOR = "/";
	/**
	 * Keyed by the full Traditional Chinese book name exactly as it leads the reading text. Each
	 * value is the three-character book code that becomes a path segment of the link.
	 */
	private static final Map<String, String> bibleMap;

	/**
	 * The index of a matched suffix letter becomes the part number of the BibleVerse, so a gives
	 * 0, b gives 1 and c gives 2.
	 */
	private static final String[] alphabets = { "a", "b", "c" };

	/**
	 * Parsed form of one reading. Fields the text does not supply keep their defaults, 0 for
	 * chapters and null for verses. The alt fields hold a second range that follows a full-width
	 * comma.
	 */
	private static class TodayBibleVerse {
		private String todayBibleVerseBookname;
		private int todayBibleVerseBeginChapter;
		private DailySevenStepsParser.BibleVerse todayBibleVerseBeginVerse;

		private int todayBibleVerseEndChapter;
		private DailySevenStepsParser.BibleVerse todayBibleVerseEndVerse;

		private int altTodayBibleVerseBeginChapter;
		private DailySevenStepsParser.BibleVerse altTodayBibleVerseBeginVerse;

		private int altTodayBibleVerseEndChapter;
		private DailySevenStepsParser.BibleVerse altTodayBibleVerseEndVerse;
	}

	static {
		bibleMap = new HashMap<String, String>();
		bibleMap.put("創世記", "GEN");
		bibleMap.put("出埃及記", "EXO");
		bibleMap.put("利未記", "LEV");
		bibleMap.put("民數記", "NUM");
		bibleMap.put("申命記", "DEU");
		bibleMap.put("約書亞記", "JOS");
		bibleMap.put("士師記", "JDG");
		bibleMap.put("路得記", "RUT");
		bibleMap.put("撒母耳記上", "1SA");
		bibleMap.put("撒母耳記下", "2SA");
		bibleMap.put("列王記上", "1KI");
		bibleMap.put("列王記下", "2KI");
		bibleMap.put("歷代志上", "1CH");
		bibleMap.put("歷代志下", "2CH");
		bibleMap.put("以斯拉記", "EZR");
		bibleMap.put("尼希米記", "NEH");
		bibleMap.put("以斯帖記", "EST");
		bibleMap.put("約伯記", "JOB");
		bibleMap.put("詩篇", "PSA");
		bibleMap.put("箴言", "PRO");
		bibleMap.put("傳道書", "ECC");
		bibleMap.put("雅歌", "SNG");
		bibleMap.put("以賽亞書", "ISA");
		bibleMap.put("耶利米書", "JER");
		bibleMap.put("耶利米哀歌", "LAM");
		bibleMap.put("以西結書", "EZK");
		bibleMap.put("但以理書", "DAN");
		bibleMap.put("何西阿書", "HOS");
		bibleMap.put("約珥書", "JOL");
		bibleMap.put("阿摩司書", "AMO");
		bibleMap.put("俄巴底亞書", "OBA");
		bibleMap.put("約拿書", "JON");
		bibleMap.put("彌迦書", "MIC");
		bibleMap.put("那鴻書", "NAM");
		bibleMap.put("哈巴谷書", "HAB");
		bibleMap.put("西番雅書", "ZEP");
		bibleMap.put("哈該書", "HAG");
		bibleMap.put("撒迦利亞書", "ZEC");
		bibleMap.put("瑪拉基書", "MAL");
		bibleMap.put("馬太福音", "MAT");
		bibleMap.put("馬可福音", "MRK");
		bibleMap.put("路加福音", "LUK");
		bibleMap.put("約翰福音", "JHN");
		bibleMap.put("使徒行傳", "ACT");
		bibleMap.put("羅馬書", "ROM");
		bibleMap.put("哥林多前書", "1CO");
		bibleMap.put("哥林多後書", "2CO");
		bibleMap.put("加拉太書", "GAL");
		bibleMap.put("以弗所書", "EPH");
		bibleMap.put("腓立比書", "PHP");
		bibleMap.put("歌羅西書", "COL");
		bibleMap.put("帖撒羅尼迦前書", "1TH");
		bibleMap.put("帖撒羅尼迦後書", "2TH");
		bibleMap.put("提摩太前書", "1TI");
		bibleMap.put("提摩太後書", "2TI");
		bibleMap.put("提多書", "TIT");
		bibleMap.put("腓利門書", "PHM");
		bibleMap.put("希伯來書", "HEB");
		bibleMap.put("雅各書", "JAS");
		bibleMap.put("彼得前書", "1PE");
		bibleMap.put("彼得後書", "2PE");
		bibleMap.put("約翰一書", "1JN");
		bibleMap.put("約翰二書", "2JN");
		bibleMap.put("約翰三書", "3JN");
		bibleMap.put("猶大書", "JUD");
		bibleMap.put("啟示錄", "REV");

	}

	/**
	 * Trace for 以賽亞書6：1~13: the book name maps to ISA and the begin chapter is 6, so the result is
	 * BIBLE_HYPERLINK followed by ISA/6/. A code is found only when the book name matches a
	 * bibleMap key exactly.
	 */
	public static String getLink(String todayEntry) {
		TodayBibleVerse bibleVerse = pasrseTodayBibleVerseDetails(todayEntry);
		return BIBLE_HYPERLINK + bibleMap.get(bibleVerse.todayBibleVerseBookname) + BIBLE_HYPERLINK_SEPARATOR + bibleVerse.todayBibleVerseBeginChapter + BIBLE_HYPERLINK_SEPARATOR;
	}

	// e.g. 以賽亞書6：1~13
	private static TodayBibleVerse pasrseTodayBibleVerseDetails(String todayBibleVerse) {
		String[] token = null;
		TodayBibleVerse bibleVerse = new TodayBibleVerse();
		// The book name is the text before the first digit 1 to 9, which relies on chapter numbers
		// never starting with 0. Trailing empty pieces are kept, so "詩篇23" splits too. If the
		// split yields a single piece, every field keeps its default.
		token = todayBibleVerse.split("[1-9]", -1);
		if (token.length > 1) {
			bibleVerse.todayBibleVerseBookname = token[0];
			// Cutting by the name's length, rather than splitting again, keeps the chapter's first
			// digit, so 以賽亞書6：1~13 leaves 6：1~13.
			String restOfBible = todayBibleVerse.substring(bibleVerse.todayBibleVerseBookname.length());
			// Only the text before the first full-width comma becomes the main range. The piece
			// after it is parsed into the alt fields, and any further pieces are ignored.
			token = restOfBible.split("，");
			if (token.length > 1) {
				restOfBible = token[0];
				String altBibleVerse = token[1];
				token = altBibleVerse.split("~");
				// An alternate piece without a tilde sets no alt field.
				if (token.length > 1) {
					String tempAltTodayBibleVerseBegin = token[0];

					String[] subtoken = tempAltTodayBibleVerseBegin.split("：");
					if (subtoken.length > 1) {
						bibleVerse.altTodayBibleVerseBeginChapter = Integer.parseInt(subtoken[0]);
						bibleVerse.altTodayBibleVerseBeginVerse = parseBibleVerse(subtoken[1]);
					}

					String tempAltTodayBibleVerseEnd = token[1];
					subtoken = tempAltTodayBibleVerseEnd.split("：");
					if (subtoken.length > 1) {
						bibleVerse.altTodayBibleVerseEndChapter = Integer.parseInt(subtoken[0]);
						bibleVerse.altTodayBibleVerseEndVerse = parseBibleVerse(subtoken[1]);
					} else if (subtoken.length == 1) {
						bibleVerse.altTodayBibleVerseEndChapter = bibleVerse.altTodayBibleVerseBeginChapter;
						bibleVerse.altTodayBibleVerseEndVerse = parseBibleVerse(subtoken[0]);
					}
				}
			}

			// Example: 6：1~13 splits into 6：1 and 13. The begin gives chapter 6 and verse 1; the
			// end has no colon, so it takes chapter 6 and verse 13.
			token = restOfBible.split("~");
			if (token.length > 1) {
				String tempTodayBibleVerseBegin = token[0];
				String[] subtoken = tempTodayBibleVerseBegin.split("：");
				if (subtoken.length > 1) {
					// Integer.parseInt throws NumberFormatException on a chapter that is not plain
					// digits, and this method lets it propagate to getLink's caller.
					bibleVerse.todayBibleVerseBeginChapter = Integer.parseInt(subtoken[0]);
					bibleVerse.todayBibleVerseBeginVerse = parseBibleVerse(subtoken[1]);
				} else if (subtoken.length == 1) {
					// A begin with no colon is read as a verse in chapter 1, so 猶大書3~5 gives
					// chapter 1, verses 3 to 5.
					bibleVerse.todayBibleVerseBeginChapter = 1;
					bibleVerse.todayBibleVerseBeginVerse = parseBibleVerse(subtoken[0]);
				}

				String tempTodayBibleVerseEnd = token[1];
				subtoken = tempTodayBibleVerseEnd.split("：");
				if (subtoken.length > 1) {
					bibleVerse.todayBibleVerseEndChapter = Integer.parseInt(subtoken[0]);
					bibleVerse.todayBibleVerseEndVerse = parseBibleVerse(subtoken[1]);
				} else if (subtoken.length == 1) {
					bibleVerse.todayBibleVerseEndChapter = bibleVerse.todayBibleVerseBeginChapter;
					bibleVerse.todayBibleVerseEndVerse = parseBibleVerse(subtoken[0]);
				}
			} else {
				// A whole chapter or a single verse: the number before any colon is the chapter.
				bibleVerse.todayBibleVerseBeginChapter = Integer.parseInt(token[0].split("：")[0]);
			}

			Log.d(TAG, "Got details: " + bibleVerse.todayBibleVerseBookname + " " + bibleVerse.todayBibleVerseBeginChapter + ":" + bibleVerse.todayBibleVerseBeginVerse + " to " + bibleVerse.todayBibleVerseEndChapter + ":" + bibleVerse.todayBibleVerseEndVerse);
		}

		return bibleVerse;
	}

	/**
	 * Reads a verse number with an optional part letter. For 12b, the check for a fails, the check
	 * for b succeeds, the last character is cut, and the result is verse 12, part 1. A plain 7
	 * gives verse 7, part -1. Only the final character is removed, so the letter must come last,
	 * and any other non-digit text makes Integer.valueOf throw NumberFormatException.
	 */
	private static DailySevenStepsParser.BibleVerse parseBibleVerse(String verseIdentifier) {
		for (int i = 0; i < alphabets.length; i++) {
			if (verseIdentifier.contains(alphabets[i])) {
				return new DailySevenStepsParser.BibleVerse(Integer.valueOf(verseIdentifier.substring(0, verseIdentifier.length() - 1)), i);
			}
		}

		return new DailySevenStepsParser.BibleVerse(Integer.valueOf(verseIdentifier), -1);
	}

}
