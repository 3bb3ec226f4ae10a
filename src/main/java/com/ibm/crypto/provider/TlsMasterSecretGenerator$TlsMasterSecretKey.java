package com.ibm.crypto.provider;

import ibm.security.internal.interfaces.TlsMasterSecret;

/**
 * @serial include
 */
final class TlsMasterSecretGenerator$TlsMasterSecretKey
        implements TlsMasterSecret {

    private static final long serialVersionUID = -2482619999063672417L;
    private byte[] key;
    private final int majorVersion, minorVersion;

    TlsMasterSecretGenerator$TlsMasterSecretKey(byte[] key, int major, int minor) {
        this.key = key;
        this.majorVersion = major;
        this.minorVersion = minor;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public String getAlgorithm() {
        return STRINGS[0];
    }

    public String getFormat() {
        return STRINGS[1];
    }

    public byte[] getEncoded() {
        return key.clone();
    }
    private static final String[] STRINGS;

    static {
        String[] table = new String[2];
        String[] target = table;
        int index = 0;
        int step = -1;
        String encoded = "";
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                chars[pos] ^= (pos % 5) == 0
                        ? 111
                        : (pos % 5) == 1
                                ? 32
                                : (pos % 5) == 2
                                        ? 36
                                        : (pos % 5) == 3
                                                ? 126
                                                : 103;
            }
            String decoded = new String(chars).intern();
            switch (step) {
                case 0:
                    target[index] = decoded;
                    STRINGS = table;
                    break;
                default:
                    target[index] = decoded;
                    target = table;
                    index = 0x1;
                    encoded = "";
                    step = 0;
                    continue;
            }
            break;
        }
    }
}
