/*
 * Builds or parses a PKCS#8 EC private key. Built from a value and a curve, algid comes from
 * ECPublicKey.algorithmId and key holds the DER of SEQUENCE { INTEGER 1, OCTET STRING }, after
 * which encode() is called. Built from bytes, decode() is used, and parseKeyBits reads algid and
 * key back into the curve and the private value.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * An EC private key, PKCS#8 encoded with an ECPrivateKey structure (version 1, the private value).
 */
final class ECPrivateKey extends PrivateKeyInfo implements java.security.interfaces.ECPrivateKey {

    static final long serialVersionUID = 1L;

    private BigInteger s;
    private ECParameterSpec params;

    ECPrivateKey(BigInteger s, ECParameterSpec params) throws InvalidKeyException, InvalidParameterSpecException {
        this.s = s;
        this.params = params;
        this.algid = ECPublicKey.algorithmId(params);
        byte[] value = ECParameters.stripLeadingZeros(s.toByteArray());
        // The octet string has a fixed width equal to the curve order's byte length, rounded up:
        // an order of 256 bits gives 32 bytes, and one of 521 bits gives 66.
        int length = (params.getOrder().bitLength() + 7) / 8;
        if (value.length > length) {
            throw new InvalidKeyException("Private value too large for the curve");
        }
        byte[] octets = new byte[length];
        // The value is right-aligned with leading zeros: the two bytes 01 FF on a 32-byte curve
        // become 30 zero bytes followed by 01 FF.
        System.arraycopy(value, 0, octets, length - value.length, value.length);
        try {
            DerOutputStream contents = new DerOutputStream();
            contents.putInteger(1);
            contents.putOctetString(octets);
            DerOutputStream out = new DerOutputStream();
            out.write(DerValue.tag_Sequence, contents);
            this.key = out.toByteArray();
            encode();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    ECPrivateKey(byte[] encoded) throws InvalidKeyException {
        try {
            decode(encoded);
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    protected void parseKeyBits() throws IOException {
        params = ECPublicKey.parameters(algid);
        DerValue value = new DerValue(key);
        if (value.getTag() != DerValue.tag_Sequence) {
            throw new IOException("Invalid EC private key");
        }
        DerInputStream in = value.getData();
        if (!BigInteger.ONE.equals(in.getInteger())) {
            throw new IOException("Invalid EC private key version");
        }
        // The value is read as unsigned, so a first byte at or above 0x80 still gives a positive
        // value; nothing after the octet string is read.
        s = new BigInteger(1, in.getOctetString());
    }

    public BigInteger getS() {
        return s;
    }

    public ECParameterSpec getParams() {
        return params;
    }
}
