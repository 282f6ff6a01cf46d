package fr.valdetia.rhomeo.core.util;

import java.util.Arrays;

/**
 * Encryption result container
 */
public class EncryptionResult {

    /** Encrypted value container */
    public final String output;
    /** Key container */
    private final byte[] key;
    /** SecureRandom container */
    private final byte[] sr;

    /**
     * Default constructor
     * 
     * @param output Encrypted output message
     * @param key Encryption key
     * @param sr SecureRandom bytes
     */
    public EncryptionResult(String output, byte[] key, byte[] sr) {
        this.output = output;
        // Arrays are stored as passed, so later changes by the caller show through the getters.
        this.key = key;
        this.sr = sr;
    }

    public String getOutput() {
        return output;
    }

    public byte[] getKey() {
        // Returns a copy so callers cannot alter the stored key; a null key throws
        // NullPointerException here.
        return Arrays.copyOf(key, key.length);
    }

    public byte[] getSecureRandom() {
        return Arrays.copyOf(sr, sr.length);
    }

}
