/*
 * Plain data holder pairing a field number and its question text with a text value.
 */
package com.dalletra.dailybread.item;

public class MedNoteItem {
	public int fieldNum;
	public String questionText;
	public String text;
}
