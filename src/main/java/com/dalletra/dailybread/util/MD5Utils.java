/*
 * Computes a file's MD5 digest as Base64 text, for comparison with a stored hash.
 */
package com.dalletra.dailybread.util;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Utils {
    /**
     * The MD5 of the file's bytes in Base64 without line breaks, the form of Firebase Storage's
     * getMd5Hash(). Returns null when the file cannot be read.
     */
    public static String calculateMD5Base64(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reads in 8 KB chunks so the file is never held whole in memory; only the bytes each
            // read returns are hashed.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
