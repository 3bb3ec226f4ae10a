/*
 * Holds an 8-byte initialization vector and converts it between an IvParameterSpec, a DER OCTET
 * STRING encoding and a readable hex dump. One of the engineInit variants must run before the
 * getters, because they all read the iv field that init sets. The format arguments are ignored, so
 * the DER form is always read and written.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public final class BlowfishParameters extends AlgorithmParametersSpi {

    /**
     * Exactly 8 bytes once set, because both init paths reject any other length.
     */
    private byte[] iv;

    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException {
        if (!(paramSpec instanceof IvParameterSpec)) {
            throw new InvalidParameterSpecException(STRINGS[3]);
        }
        byte[] iv = ((IvParameterSpec)paramSpec).getIV();
        if (iv.length != 8)
            throw new InvalidParameterSpecException(STRINGS[2]);
        // Keeps its own copy, so later changes to the caller's array do not alter these
        // parameters.
        this.iv = iv.clone();

    }

    protected void engineInit(byte[] params) throws IOException {
        DerInputStream der;
        try {
            // A buffer that makes the DER parser index past its end is reported as IOException,
            // the type this method declares.
            der = new DerInputStream(params);
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            throw new IOException(aioobe.getMessage());
        }
        byte[] iv = der.getOctetString();
        // The encoding must be a single OCTET STRING with no trailing bytes, and its content must
        // be 8 bytes long.
        if (der.available() != 0)
            throw new IOException(STRINGS[1]);
        if (iv.length != 8)
            throw new IOException(STRINGS[0]);
        this.iv = iv;
    }

    protected void engineInit(byte[] params, String format)
            throws IOException {
        engineInit(params);
    }

    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(
            Class<T> paramSpec)
        throws InvalidParameterSpecException
    {
        try {
            Class ivClass = Class.forName(STRINGS[6]);
            // Rejects any requested class that is not the class named by STRINGS[6] or a subtype
            // of it.
            if (!ivClass.isAssignableFrom(paramSpec)) {
                throw new InvalidParameterSpecException(STRINGS[7]);
            }
        } catch (ClassNotFoundException cnfe) {
            throw new InvalidParameterSpecException(STRINGS[8] + cnfe.getMessage());
        };
        // Each call builds a new spec from the stored IV.
        return paramSpec.cast(new IvParameterSpec(iv));

    }

    protected byte[] engineGetEncoded() throws IOException {
        DerOutputStream out = new DerOutputStream();
        // This is the form engineInit(byte[]) reads back, so encoding and then initialising from
        // the result yields the same IV.
        out.putOctetString(iv);
        return out.toByteArray();
    }

    protected byte[] engineGetEncoded(String format)
            throws IOException {
        return this.engineGetEncoded();
    }

    protected String engineToString() {
        String result = STRINGS[4];
        HexDumpEncoder hd = new HexDumpEncoder();
        // The hex dump of the IV is placed between two message fragments.
        result += hd.encodeBuffer(iv);
        result += STRINGS[5];
        return result;
    }


    private static final String[] STRINGS;
    
    static {
        // Message strings are stored masked with a repeating five-value XOR key.
        final String[] c = new String[9];
        
        {
            final char[][] x = new char[9][];
        
            x[0] = "".toCharArray();
            x[1] = "".toCharArray();
            x[2] = "".toCharArray();
            x[3] = "".toCharArray();
            x[4] = "".toCharArray();
            x[5] = "".toCharArray();
            x[6] = "".toCharArray();
            x[7] = "".toCharArray();
            x[8] = "".toCharArray();

            final int[] mask = { 4, 82, 99, 35, 50 };
        
            for (int b = 0; b < x.length; ++b) {
                char[] cc = x[b];
                for (int i = 0, len = cc.length; i < len; i++) {
                    cc[i] = (char)(cc[i] ^ mask[i % 5]);
                }
                c[b] = new String(cc).intern();
            }
        
        }
        
        STRINGS = c;
        
    }

}
