/*
 * Plain data holder for one news entry; the image-load flag starts false.
 */
package com.dalletra.dailybread.item;

public class NewsItem {
	public CharSequence heading;
	public CharSequence dateText;
	
	public String imageUrl;
	public String url;
	
	public boolean isImageLoad = false;
}
