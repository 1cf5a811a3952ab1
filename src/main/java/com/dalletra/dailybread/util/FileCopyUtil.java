/*
 * Copies a file in 1 KB chunks from inputPath to outputPath, replacing any existing output. Any
 * exception is logged and not rethrown, so the caller gets no signal that the copy failed.
 */
package com.dalletra.dailybread.util;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopyUtil {
    public static void copyFile(String inputPath, String outputPath) {

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(inputPath);
            out = new FileOutputStream(outputPath);

            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 only at end of stream, and each write copies just the bytes actually
            // read.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            out.flush();
            out.close();
        }
        catch (Exception e) {
            Log.e("tag", e.getMessage());
        }

    }
}
