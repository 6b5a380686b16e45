package com.belnenor.android.mdm.safe.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 checksums of files and strings, as lowercase hex.
 */
public class FileHelper {

    /**
     * MD5 of the string's UTF-8 bytes (the encoding FileWriter uses on Android, so it matches
     * getMd5OfFile of a file written from the same string). Never null: "" on failure.
     */
    public static String getMD5ofString(String s) {
        if (s == null) {
            return "";
        }
        try {
            // Callers compare these strings, so every failure gives "" and never null.
            String hash = Hashing.computeHash("MD5", s.getBytes("UTF-8"));
            // A null hash also becomes "".
            return (hash == null) ? "" : hash;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** MD5 of the file's content as 32 lowercase hex characters, "" if it can't be read. */
    public static String getMd5OfFile(String path) {
        // Directories and missing files give "" without opening anything.
        if (path == null || !new File(path).isFile()) {
            return "";
        }
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            // Read in 8 KB chunks, so large files are never held in memory whole.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
            return Hashing.toHex(md.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            // Closed in finally, also when reading fails halfway.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {}
            }
        }
    }
}
