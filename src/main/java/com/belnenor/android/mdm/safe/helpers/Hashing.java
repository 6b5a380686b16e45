package com.belnenor.android.mdm.safe.helpers;

import java.security.MessageDigest;

/**
 * Message digests as lowercase hex strings.
 */
public class Hashing {

    /** SHA-1 of the bytes as 40 lowercase hex characters, or null if it can't be computed. */
    public static String computeSHA1Hash(byte[] in) {
        return computeHash("SHA-1", in);
    }

    /** SHA-512 of the bytes as 128 lowercase hex characters, or null if it can't be computed. */
    public static String computeSHA512Hash(byte[] in) {
        return computeHash("SHA-512", in);
    }

    /**
     * Null input gives null, not the digest of zero bytes. An unknown algorithm name or any other
     * failure is printed and also gives null, so callers must check for null.
     */
    static String computeHash(String algorithm, byte[] in) {
        if (in == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            return toHex(md.digest(in));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The byte is sign-extended, so the mask must follow the shift. For 0xAB (-85), b >> 4
            // is -6, masked to 10, giving 'a'. forDigit yields lowercase.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
