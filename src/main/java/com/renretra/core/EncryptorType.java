/*
 * Maps each hashing or encryption kind to a fixed integer code, and maps a code back to its kind.
 */
package com.renretra.core;

/**
 * Represents several hashing/encryption types
 */
public enum EncryptorType {
    NONE(0),
    SHA1(1),
    MD5(2),
    SHA256(3),
    AES(4);
    private static EncryptorType[] values = EncryptorType.values();
    private final int value;
    EncryptorType(int value) {
        this.value = value;
    }

    /**
     * Uses the code as an array index, so it works only while each code equals its declaration
     * position; a code outside 0 to 4 throws ArrayIndexOutOfBoundsException.
     */
    public static EncryptorType valueOf(int value) {
        return EncryptorType.values[value];
    }

    public final int getValue() {
        return value;
    }
}
