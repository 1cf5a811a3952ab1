/*
 * Plain data holder for one row of a bread list. Every constructor stores the verse in line1 and
 * the Bible version in line2, and they differ only in which optional fields they also set.
 */
package com.dalletra.dailybread.item;

public class BreadListItem {
	public CharSequence title;
	public CharSequence line1;
	public CharSequence line2;
	public CharSequence direction;
	public String image;
	public String link;
	public String dateTag;
	public int color;

	/**
	 * Fields that a constructor does not set keep Java defaults: null references and a color of 0.
	 */
	public BreadListItem() {
		super();
	}

	public BreadListItem(CharSequence title, CharSequence verse,
						 CharSequence bibleVersion, String image, String link) {
		super();
		this.title = title;
		this.line1 = verse;
		this.line2 = bibleVersion;
		this.image = image;
		this.link = link;
	}

	public BreadListItem(CharSequence title, CharSequence verse,
						 CharSequence bibleVersion, CharSequence direction,
						 String image, String link) {
		super();
		this.title = title;
		this.line1 = verse;
		this.line2 = bibleVersion;
		this.direction = direction;
		this.image = image;
		this.link = link;
	}
	
	public BreadListItem(CharSequence title, CharSequence verse,
			CharSequence bibleVersion) {
		super();
		this.title = title;
		this.line1 = verse;
		this.line2 = bibleVersion;
	}
	
	public BreadListItem(CharSequence title, CharSequence verse,
			CharSequence bibleVersion, int color) {
		super();
		this.title = title;
		this.line1 = verse;
		this.line2 = bibleVersion;
		this.color = color;
	}
	
	/**
	 * No constructor sets the date tag, so it stays null until setTag runs or the public field is
	 * assigned.
	 */
	public void setTag(String tag) {
		this.dateTag = tag;
	}
	
	public String getTag() {
		return dateTag;		
	}
	
}
