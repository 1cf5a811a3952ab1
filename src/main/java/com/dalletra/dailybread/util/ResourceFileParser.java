/*
 * Reads a text file from the app's assets, either as a list of lines or as one string. Both
 * methods return null when the file cannot be opened. When a read fails partway, they return what
 * was read up to that point.
 */
package com.dalletra.dailybread.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ResourceFileParser {

	public static List<String> parseContentFile(Context context, String filename) {
		AssetManager am = context.getAssets();
		List<String> contents = new ArrayList<String>();

		InputStream is;
		try {
			is = am.open(filename);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// No charset is given, so bytes are decoded with the platform default.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line;

		try {

			while ((line = reader.readLine()) != null) {
				contents.add(line);
			}

			reader.close();
			is.close();

		} catch (IOException e) {
			e.printStackTrace();
			// Returns the lines read before the failure.
			return contents;
		}

		return contents;
	}

	public static String parseScriptureFile(Context context, String filename) {
		AssetManager am = context.getAssets();
		String scripture = "";

		InputStream is;
		try {
			is = am.open(filename);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line;

		try {

			while ((line = reader.readLine()) != null) {
				// readLine strips line endings and none are added back, so lines a and b join as
				// ab.
				scripture += line;
			}

			reader.close();
			is.close();

		} catch (IOException e) {
			e.printStackTrace();
			return scripture;
		}

		return scripture;
	}
}
