/*
 * Stand-in for the PKCS#8 private key class of the IBM security library, which is not available here:
 * a PrivateKeyInfo (version, algorithm identifier, key octets); decode() hands the key to parseKeyBits().
 */
package com.ibm.security.pkcs8;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;

public class PrivateKeyInfo implements PrivateKey {

    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    protected byte[] key;
    private byte[] encodedKey;

    public PrivateKeyInfo() {
    }

    public PrivateKeyInfo(byte[] encoded) throws IOException {
        decode(encoded);
    }

    /** Builds the key's PKCS#8 encoding from algid and key. */
    protected void encode() throws IOException {
        DerOutputStream contents = new DerOutputStream();
        contents.putInteger(BigInteger.ZERO);
        algid.encode(contents);
        contents.putOctetString(key);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, contents);
        encodedKey = out.toByteArray();
    }

    /** Reads a PKCS#8 PrivateKeyInfo, then the subclass's key. */
    protected void decode(byte[] encoded) throws IOException {
        DerValue info = new DerValue(encoded);
        if (info.getTag() != DerValue.tag_Sequence) {
            throw new IOException("invalid PKCS#8 key: not a SEQUENCE");
        }
        DerInputStream in = info.getData();
        BigInteger version = in.getInteger();
        if (version.signum() != 0 && !version.equals(BigInteger.ONE)) {
            throw new IOException("invalid PKCS#8 key: version " + version);
        }
        algid = AlgorithmId.parse(in.getDerValue());
        key = in.getOctetString();
        parseKeyBits();
        encodedKey = encoded.clone();
    }

    /** Reads the key; subclasses override it. */
    protected void parseKeyBits() throws IOException {
    }

    public String getAlgorithm() {
        return algid.getName();
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public byte[] getEncoded() {
        if (encodedKey == null) {
            try {
                encode();
            } catch (IOException e) {
                return null;
            }
        }
        return encodedKey.clone();
    }
}
