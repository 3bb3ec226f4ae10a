/*
 * Stand-in for the DER output stream of the IBM security utilities, which are not available here:
 * writes DER values into a growing byte array.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

public class DerOutputStream extends ByteArrayOutputStream {

    public DerOutputStream() {
        super();
    }

    public DerOutputStream(int size) {
        super(size);
    }

    public void write(byte tag, byte[] contents) throws IOException {
        write(tag);
        DerValue.writeLength(this, contents.length);
        write(contents);
    }

    public void write(byte tag, DerOutputStream contents) throws IOException {
        write(tag, contents.toByteArray());
    }

    public void putInteger(BigInteger i) throws IOException {
        write(DerValue.tag_Integer, i.toByteArray());
    }

    public void putInteger(int i) throws IOException {
        putInteger(BigInteger.valueOf(i));
    }

    public void putOctetString(byte[] octets) throws IOException {
        write(DerValue.tag_OctetString, octets);
    }

    public void putBitString(byte[] bits) throws IOException {
        byte[] contents = new byte[bits.length + 1];
        System.arraycopy(bits, 0, contents, 1, bits.length);
        write(DerValue.tag_BitString, contents);
    }

    public void putOID(ObjectIdentifier oid) throws IOException {
        write(DerValue.tag_ObjectId, oid.contents());
    }

    public void putDerValue(DerValue value) throws IOException {
        write(value.toByteArray());
    }

    public void putSequence(DerValue[] items) throws IOException {
        DerOutputStream contents = new DerOutputStream();
        for (DerValue item : items) {
            contents.putDerValue(item);
        }
        write(DerValue.tag_Sequence, contents);
    }
}
