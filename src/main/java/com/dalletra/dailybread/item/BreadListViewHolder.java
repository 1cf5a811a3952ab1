/*
 * Groups the text and image views of one list row in public fields that mirror the fields of a
 * bread list item.
 */
package com.dalletra.dailybread.item;

import android.widget.ImageView;
import android.widget.TextView;

public class BreadListViewHolder {
	public TextView title;
	public TextView line1;
	public TextView line2;
	public TextView direction;
	public TextView link;
	public TextView color;
		
	public ImageView imageFile;
}
