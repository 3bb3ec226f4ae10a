/*
 * Stand-in for the object identifier class of the IBM security utilities, which are not available
 * here: an OID of two components at least, its dotted text and its DER contents.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ObjectIdentifier {

    private final int[] components;

    public ObjectIdentifier(int[] components) throws IOException {
        if (components == null || components.length < 2) {
            throw new IOException("an object identifier needs two components at least");
        }
        if (components[0] < 0 || components[0] > 2 || components[1] < 0
                || (components[0] < 2 && components[1] > 39)) {
            throw new IOException("invalid object identifier");
        }
        for (int c : components) {
            if (c < 0) {
                throw new IOException("invalid object identifier");
            }
        }
        this.components = components.clone();
    }

    public ObjectIdentifier(String dotted) throws IOException {
        this(parse(dotted));
    }

    private static int[] parse(String dotted) throws IOException {
        try {
            return Arrays.stream(dotted.split("\\.", -1)).mapToInt(Integer::parseInt).toArray();
        } catch (NumberFormatException e) {
            throw new IOException("invalid object identifier: " + dotted);
        }
    }

    static ObjectIdentifier fromContents(byte[] contents) throws IOException {
        List<Integer> values = new ArrayList<>();
        long value = 0;
        for (int i = 0; i < contents.length; i++) {
            value = (value << 7) | (contents[i] & 0x7f);
            if (value > Integer.MAX_VALUE) {
                throw new IOException("object identifier component too large");
            }
            if ((contents[i] & 0x80) == 0) {
                values.add((int) value);
                value = 0;
            } else if (i == contents.length - 1) {
                throw new IOException("truncated object identifier");
            }
        }
        if (values.isEmpty()) {
            throw new IOException("empty object identifier");
        }
        int first = values.get(0);
        int[] result = new int[values.size() + 1];
        result[0] = Math.min(first / 40, 2);
        result[1] = first - 40 * result[0];
        for (int i = 1; i < values.size(); i++) {
            result[i + 1] = values.get(i);
        }
        return new ObjectIdentifier(result);
    }

    byte[] contents() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeComponent(out, 40 * components[0] + components[1]);
        for (int i = 2; i < components.length; i++) {
            writeComponent(out, components[i]);
        }
        return out.toByteArray();
    }

    private static void writeComponent(ByteArrayOutputStream out, int value) {
        int shift = 28;
        while (shift > 0 && (value >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | ((value >>> shift) & 0x7f));
        }
        out.write(value & 0x7f);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectIdentifier
                && Arrays.equals(components, ((ObjectIdentifier) other).components);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(components);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int c : components) {
            if (text.length() > 0) {
                text.append('.');
            }
            text.append(c);
        }
        return text.toString();
    }
}
