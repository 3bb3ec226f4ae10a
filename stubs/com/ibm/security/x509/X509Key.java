/*
 * Stand-in for the X.509 public key base class of the IBM X.509 library, which is not available here:
 * a SubjectPublicKeyInfo (algorithm identifier and key bits); decode() hands the key bits to parseKeyBits().
 */
package com.ibm.security.x509;

import com.ibm.security.util.BitArray;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;

public class X509Key implements PublicKey {

    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    private BitArray bitStringKey;
    private byte[] encodedKey;

    protected void setKey(BitArray key) {
        this.bitStringKey = key;
    }

    protected BitArray getKey() {
        return bitStringKey;
    }

    /** Builds the key's X.509 encoding from algid and the key bits. */
    protected void encode() throws InvalidKeyException {
        try {
            DerOutputStream contents = new DerOutputStream();
            algid.encode(contents);
            contents.putBitString(bitStringKey.toByteArray());
            DerOutputStream out = new DerOutputStream();
            out.write(DerValue.tag_Sequence, contents);
            encodedKey = out.toByteArray();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    /** Reads an X.509 SubjectPublicKeyInfo, then the subclass's key bits. */
    protected void decode(byte[] encoded) throws InvalidKeyException {
        try {
            DerValue spki = new DerValue(encoded);
            if (spki.getTag() != DerValue.tag_Sequence) {
                throw new InvalidKeyException("invalid X.509 key: not a SEQUENCE");
            }
            DerInputStream in = spki.getData();
            algid = AlgorithmId.parse(in.getDerValue());
            byte[] bits = in.getBitString();
            if (in.available() != 0) {
                throw new InvalidKeyException("invalid X.509 key: extra data");
            }
            setKey(new BitArray(bits.length * 8, bits));
            parseKeyBits();
            encodedKey = encoded.clone();
        } catch (IOException e) {
            throw new InvalidKeyException("invalid X.509 key: " + e.getMessage());
        }
    }

    /** Reads the key bits; subclasses override it. */
    protected void parseKeyBits() throws IOException, InvalidKeyException {
    }

    public String getAlgorithm() {
        return algid.getName();
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        if (encodedKey == null) {
            try {
                encode();
            } catch (InvalidKeyException e) {
                return null;
            }
        }
        return encodedKey.clone();
    }
}
