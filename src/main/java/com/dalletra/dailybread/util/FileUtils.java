/*
 * Copies a PDF asset into the cache file Ref.pdf and returns that file. Every call writes to the
 * same name, replacing the previous copy. I/O errors are thrown to the caller.
 */
package com.dalletra.dailybread.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
	public static File loadPdf(Context context, String pdfFilename) throws IOException {
		File refFile = new File(context.getCacheDir(), "Ref.pdf");
		if(refFile.exists()) {
			refFile.delete();
		}
		// deleteOnExit marks the file for removal when the virtual machine exits normally.
		refFile.deleteOnExit();
		Log.d("FileUtils", "loadPDFFile:"+refFile.getAbsolutePath());
		InputStream is = context.getAssets().open(pdfFilename);
		FileOutputStream fos = new FileOutputStream(refFile);
		byte[] buf = new byte[1024];
		int len;
		while ((len = is.read(buf)) > 0) {
			fos.write(buf, 0, len);
		}
		fos.flush();
		fos.close();
		is.close();
		return refFile;
	}
}
