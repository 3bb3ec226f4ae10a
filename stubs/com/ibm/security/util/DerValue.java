/*
 * Stand-in for the DER value class of the IBM security utilities, which are not available here:
 * one tag-length-value item of a small DER codec, with only the members this project calls.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class DerValue {

    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_Null = 0x05;
    public static final byte tag_ObjectId = 0x06;
    public static final byte tag_Sequence = 0x30;

    private final byte tag;
    private final byte[] value;
    private DerInputStream data;

    public DerValue(byte tag, byte[] value) {
        this.tag = tag;
        this.value = value.clone();
    }

    /** Reads one value that must fill the whole encoding. */
    public DerValue(byte[] encoding) throws IOException {
        DerInputStream in = new DerInputStream(encoding);
        DerValue v = in.getDerValue();
        if (in.available() != 0) {
            throw new IOException("extra data after DER value");
        }
        this.tag = v.tag;
        this.value = v.value;
    }

    /** Reads the next value from a stream. */
    public DerValue(InputStream in) throws IOException {
        int t = in.read();
        if (t < 0) {
            throw new IOException("no DER value");
        }
        int length = readLength(in);
        byte[] content = in.readNBytes(length);
        if (content.length != length) {
            throw new IOException("short DER value");
        }
        this.tag = (byte) t;
        this.value = content;
    }

    static int readLength(InputStream in) throws IOException {
        int first = in.read();
        if (first < 0) {
            throw new IOException("no DER length");
        }
        if (first < 0x80) {
            return first;
        }
        int count = first & 0x7f;
        if (count == 0 || count > 4) {
            throw new IOException("unsupported DER length");
        }
        int length = 0;
        for (int i = 0; i < count; i++) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("short DER length");
            }
            length = (length << 8) | b;
        }
        if (length < 0) {
            throw new IOException("DER length too large");
        }
        return length;
    }

    public byte getTag() {
        return tag;
    }

    /** The contents as a stream; the same stream is handed out on every call. */
    public DerInputStream getData() {
        if (data == null) {
            data = new DerInputStream(value);
        }
        return data;
    }

    public DerInputStream toDerInputStream() {
        return getData();
    }

    byte[] getValue() {
        return value.clone();
    }

    private void checkTag(byte expected, String what) throws IOException {
        if (tag != expected) {
            throw new IOException("DER value is not " + what);
        }
    }

    public BigInteger getInteger() throws IOException {
        checkTag(tag_Integer, "an INTEGER");
        if (value.length == 0) {
            throw new IOException("empty INTEGER");
        }
        return new BigInteger(value);
    }

    public byte[] getOctetString() throws IOException {
        checkTag(tag_OctetString, "an OCTET STRING");
        return value.clone();
    }

    public byte[] getBitString() throws IOException {
        checkTag(tag_BitString, "a BIT STRING");
        if (value.length == 0 || value[0] != 0) {
            throw new IOException("BIT STRING with unused bits");
        }
        byte[] bits = new byte[value.length - 1];
        System.arraycopy(value, 1, bits, 0, bits.length);
        return bits;
    }

    public ObjectIdentifier getOID() throws IOException {
        checkTag(tag_ObjectId, "an OBJECT IDENTIFIER");
        return ObjectIdentifier.fromContents(value);
    }

    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        writeLength(out, value.length);
        out.write(value);
        return out.toByteArray();
    }

    static void writeLength(ByteArrayOutputStream out, int length) {
        if (length < 0x80) {
            out.write(length);
            return;
        }
        int count = length > 0xffffff ? 4 : length > 0xffff ? 3 : length > 0xff ? 2 : 1;
        out.write(0x80 | count);
        for (int i = count - 1; i >= 0; i--) {
            out.write(length >>> (8 * i));
        }
    }
}
