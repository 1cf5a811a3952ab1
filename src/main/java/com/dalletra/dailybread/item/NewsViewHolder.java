/*
 * Holds the text and image views of one news row, matching the news item fields.
 */
package com.dalletra.dailybread.item;

import android.widget.ImageView;
import android.widget.TextView;

public class NewsViewHolder {
	public TextView heading;
	public TextView dateText;
	public TextView url;
	
	public ImageView imageFile;
}
