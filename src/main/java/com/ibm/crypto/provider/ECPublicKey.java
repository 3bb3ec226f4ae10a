/*
 * Builds or parses an X.509 EC public key. Built from a point and a curve, algid is set to
 * id-ecPublicKey with the curve's ECParameters encoding, and the key bits are set to the encoded
 * point before encode() is called. Built from bytes, decode() is used, and parseKeyBits turns
 * algid and the key bits back into the curve and the point. ECPrivateKey shares the static helpers
 * to build and read its algid the same way.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.BitArray;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidParameterSpecException;

/**
 * An EC public key, X.509 encoded; its parameters are encoded through ECParameters.
 */
final class ECPublicKey extends X509Key implements java.security.interfaces.ECPublicKey {

    static final long serialVersionUID = 1L;

    private ECPoint w;
    private ECParameterSpec params;

    ECPublicKey(ECPoint w, ECParameterSpec params) throws InvalidKeyException, InvalidParameterSpecException {
        this.w = w;
        this.params = params;
        this.algid = algorithmId(params);
        byte[] point = ECParameters.encodePoint(w, params.getCurve());
        // The bit length is the point's byte length times 8, so the bit string has no unused bits.
        setKey(new BitArray(point.length * 8, point));
        encode();
    }

    ECPublicKey(byte[] encoded) throws InvalidKeyException {
        decode(encoded);
    }

    /** The id-ecPublicKey identifier with the curve's parameters. */
    static AlgorithmId algorithmId(ECParameterSpec params) throws InvalidKeyException, InvalidParameterSpecException {
        ECParameters ecParameters = new ECParameters();
        ecParameters.engineInit(params);
        try {
            return new AlgorithmId(new ObjectIdentifier("1.2.840.10045.2.1"),
                new DerValue(ecParameters.encodeECParameters()));
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    /** The curve that the identifier's parameters name or hold. */
    static ECParameterSpec parameters(AlgorithmId algorithmId) throws IOException {
        byte[] encodedParams = algorithmId.getEncodedParams();
        // Absent parameters and parameters that ECParameters cannot decode are both reported as
        // the same IOException.
        ECParameterSpec spec = encodedParams == null ? null : ECParameters.decodeECParameters(encodedParams);
        if (spec == null) {
            throw new IOException("Unknown or missing EC parameters");
        }
        return spec;
    }

    protected void parseKeyBits() throws InvalidKeyException {
        try {
            params = parameters(algid);
            w = ECParameters.decodePoint(getKey().toByteArray(), params.getCurve());
        } catch (IOException e) {
            // The IOException is wrapped so that both a bad algid and a bad point reach callers as
            // InvalidKeyException.
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    public ECPoint getW() {
        return w;
    }

    public ECParameterSpec getParams() {
        return params;
    }
}
