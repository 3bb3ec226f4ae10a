package com.ibm.crypto.provider;

/**
 * <code>ByteAdder</code> provides the variable length addition
 * of bytes. Each parameter is interpreted as a positive arbitrary length 
 * big-integer. The result is returned as a <code>byte</code> array. 
 * The length of the result is fixed.
 * <p>
 * If the specified length can not hold the sum of the variable length addition,
 * the most significant bits are lost.
 */

public class ByteAdder {
    /**
     * Adds the input arrays into a new <code>byte</code> array of the
     * specified length.
     * <p>
     * Each parameter is interpreted as a positive big-endian integer. 
     * Input bytes that lie beyond the specified new length, counted 
     * from the last index, are ignored. <code>null</code> inputs are skipped.
     * <p>
     * @param newlen is the length of the new <code>byte[]</code> array.
     * @param bytes are the input byte arrays.
     * @return <code>byte[]</code> array containing results of the addition of 
     * bytes. 
     * @throws <code>IllegalStateException</code> if the running sum
     * overflows a <code>long</code>. 
     */
    public static byte[] add(int newlen, byte[] ... bytes) {
        byte[] result = new byte[newlen];
        long sum, prevsum;
        sum = 0;
        for (int i = 0; i < newlen; i++) {
            for (byte[] b : bytes) {
                // add the bytes with the same index 
                if (b != null && b.length > i) {
                    prevsum = sum;
                    sum += ((long)b[b.length - 1 - i]) & 0xFF;
                    if (prevsum > sum) {
                        // overflow occurred
                        throw new IllegalStateException(MESSAGE);
                    }
                }
            }        
            result[newlen - 1 - i] = (byte)sum;
            sum = sum >> 8; // keep the overflow 
        }
        return result;        
    }

    private ByteAdder() { }
    
    private static final String MESSAGE;

    static {
        final char[] sbpps = "".toCharArray();
        // unmask with a repeating five-value XOR key
        final int[] mask = { 90, 28, 28, 127, 16 };
        for (int i = 0; i < sbpps.length; i++) {
            sbpps[i] ^= mask[i % 5];
        }
        MESSAGE = new String(sbpps).intern();
    }

}
