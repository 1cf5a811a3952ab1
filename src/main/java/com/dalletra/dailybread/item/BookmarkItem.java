/*
 * Plain data holder for a bookmarked verse; print joins all five fields into one debug string.
 */
package com.dalletra.dailybread.item;

import java.util.Date;

public class BookmarkItem {
	public String title;
	public String book;
	public int color;
	public Date date;
	public String verse;
	
	public String print() {
		return "BookmarkItem:\n"+
			   "  title:"+title+
			   "  book:"+book+
			   "  color:"+color+
			   "  date:"+date+
			   "  verse:"+verse;
	}
}
