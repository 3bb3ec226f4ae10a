/*
 * Stand-in for the DER input stream of the IBM security utilities, which are not available here:
 * reads DER values one after another from a byte array.
 */
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;

public class DerInputStream {

    private final byte[] buffer;
    private int position;

    public DerInputStream(byte[] data) {
        this.buffer = data.clone();
    }

    public DerValue getDerValue() throws IOException {
        if (available() == 0) {
            throw new IOException("no more DER data");
        }
        ByteArrayInputStream in = new ByteArrayInputStream(buffer, position, buffer.length - position);
        DerValue v = new DerValue(in);
        position = buffer.length - in.available();
        return v;
    }

    public BigInteger getInteger() throws IOException {
        return getDerValue().getInteger();
    }

    public BigInteger getBigInteger() throws IOException {
        return getInteger();
    }

    public byte[] getOctetString() throws IOException {
        return getDerValue().getOctetString();
    }

    public byte[] getBitString() throws IOException {
        return getDerValue().getBitString();
    }

    public ObjectIdentifier getOID() throws IOException {
        return getDerValue().getOID();
    }

    /** Reads a SEQUENCE and returns its items. */
    public DerValue[] getSequence(int expectedSize) throws IOException {
        DerValue seq = getDerValue();
        if (seq.getTag() != DerValue.tag_Sequence) {
            throw new IOException("DER value is not a SEQUENCE");
        }
        DerInputStream items = new DerInputStream(seq.getValue());
        java.util.List<DerValue> list = new java.util.ArrayList<>(expectedSize);
        while (items.available() > 0) {
            list.add(items.getDerValue());
        }
        return list.toArray(new DerValue[0]);
    }

    public int available() {
        return buffer.length - position;
    }

    public void reset() {
        position = 0;
    }
}
