/*
 * Declares an empty class with no fields or methods.
 */
package com.dalletra.dailybread.util;

public class BooknameMapping {
}
