/*
 * Wraps data in PKCS#1 v1.5 block type 1 or 2 padding of a fixed block size and strips it again,
 * or passes it through unchanged for the none and raw types. getInstance checks the type and size
 * once. pad and unpad then rely on the stored size and, for block type 2, on the stored random
 * source.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

/**
 * RSA paddings: PKCS#1 v1.5 block type 1 (signatures) and 2 (encryption), none, and the raw type of
 * RSASSA-PSS, whose encoded message is built already and passes through at the key's length.
 */
final class RSAPadding {

    /**
     * The type 1 and 2 values are also written as the block's second byte by pad and checked by
     * unpad.
     */
    static final int PAD_BLOCKTYPE_1 = 1;
    static final int PAD_BLOCKTYPE_2 = 2;
    static final int PAD_NONE = 3;
    static final int PAD_RAW = 5;

    private final int type;
    private final int paddedSize;
    private final SecureRandom random;

    private RSAPadding(int type, int paddedSize, SecureRandom random) {
        this.type = type;
        this.paddedSize = paddedSize;
        this.random = random;
    }

    static RSAPadding getInstance(int type, int paddedSize) throws InvalidAlgorithmParameterException {
        return getInstance(type, paddedSize, null);
    }

    static RSAPadding getInstance(int type, int paddedSize, SecureRandom random)
        throws InvalidAlgorithmParameterException {
        if (type != PAD_BLOCKTYPE_1 && type != PAD_BLOCKTYPE_2 && type != PAD_NONE && type != PAD_RAW) {
            throw new InvalidAlgorithmParameterException("Unsupported padding type " + type);
        }
        // Only the PKCS#1 block types have the 64-byte floor; none and raw accept any positive
        // size.
        if (paddedSize <= 0 || ((type == PAD_BLOCKTYPE_1 || type == PAD_BLOCKTYPE_2) && paddedSize < 64)) {
            throw new InvalidAlgorithmParameterException("Padded size must be at least 64");
        }
        return new RSAPadding(type, paddedSize, random == null ? JCAUtil.getSecureRandom() : random);
    }

    /** The most data bytes one padded block holds. */
    int getMaxDataSize() {
        // Eleven bytes of overhead: the leading zero, the type byte, at least eight padding bytes
        // and the zero separator. A 256-byte block holds at most 245 data bytes.
        return (type == PAD_BLOCKTYPE_1 || type == PAD_BLOCKTYPE_2) ? paddedSize - 11 : paddedSize;
    }

    byte[] pad(byte[] data) throws BadPaddingException {
        if (data.length > getMaxDataSize()) {
            throw new BadPaddingException("Data must be shorter than " + (getMaxDataSize() + 1) + " bytes");
        }
        if (type == PAD_NONE || type == PAD_RAW) {
            return data.clone();
        }
        byte[] padded = new byte[paddedSize];
        // Example: a 128-byte block with 20 data bytes gives 105 padding bytes at indexes 2 to
        // 106, the zero separator at 107 and data from 108; byte 0 stays zero from array creation.
        int fill = paddedSize - 3 - data.length;
        padded[1] = (byte) type;
        if (type == PAD_BLOCKTYPE_1) {
            Arrays.fill(padded, 2, 2 + fill, (byte) 0xff);
        } else {
            byte[] one = new byte[1];
            for (int i = 2; i < 2 + fill; i++) {
                // Type 2 padding bytes are redrawn until nonzero, since unpad finds the start of
                // the data at the first zero byte.
                do {
                    random.nextBytes(one);
                } while (one[0] == 0);
                padded[i] = one[0];
            }
        }
        System.arraycopy(data, 0, padded, paddedSize - data.length, data.length);
        return padded;
    }

    byte[] unpad(byte[] padded) throws BadPaddingException {
        if (padded.length != paddedSize) {
            throw new BadPaddingException("Decryption error: wrong block length");
        }
        if (type == PAD_NONE || type == PAD_RAW) {
            return padded.clone();
        }
        if (padded[0] != 0 || padded[1] != type) {
            throw new BadPaddingException("Decryption error: wrong block type");
        }
        int i = 2;
        // Stops at the first zero after the type byte; type 1 also requires every byte before it
        // to be 0xff.
        for (; i < paddedSize && padded[i] != 0; i++) {
            if (type == PAD_BLOCKTYPE_1 && padded[i] != (byte) 0xff) {
                throw new BadPaddingException("Decryption error: padding byte is not 0xff");
            }
        }
        // No separator at all, or one before index 10, means fewer than eight padding bytes.
        if (i == paddedSize || i < 10) {
            throw new BadPaddingException("Decryption error: padding too short");
        }
        return Arrays.copyOfRange(padded, i + 1, paddedSize);
    }
}
