/*
 * Plain data holder for a note on a verse, with its text, date and color.
 */
package com.dalletra.dailybread.item;

import java.util.Date;

public class NoteItem {
	public String verse;
	public String text;
	public Date date;
	public int color;
}
