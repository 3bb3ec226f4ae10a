/*
 * Stand-in for the algorithm identifier class of the IBM X.509 library, which is not available here:
 * an AlgorithmIdentifier (OID and optional parameters), its name, DER form and parameters.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.util.Map;

public class AlgorithmId {

    static final String RSA_OID = "1.2.840.113549.1.1.1";
    static final String DSA_OID = "1.2.840.10040.4.1";

    private static final Map<String, String> NAMES = Map.of(
            RSA_OID, "RSA",
            DSA_OID, "DSA",
            "1.2.840.10045.2.1", "EC",
            "1.2.840.113549.1.3.1", "DH",
            "1.3.14.3.2.26", "SHA-1",
            "2.16.840.1.101.3.4.2.1", "SHA-256",
            "1.2.840.113549.2.7", "HmacSHA1");

    private final ObjectIdentifier oid;
    private final DerValue params;

    public AlgorithmId(ObjectIdentifier oid) {
        this(oid, null);
    }

    /** @param params the parameters, or null when the identifier has none */
    public AlgorithmId(ObjectIdentifier oid, DerValue params) {
        this.oid = oid;
        this.params = params;
    }

    static ObjectIdentifier oid(String dotted) {
        try {
            return new ObjectIdentifier(dotted);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Reads an AlgorithmIdentifier SEQUENCE. */
    public static AlgorithmId parse(DerValue value) throws IOException {
        if (value.getTag() != DerValue.tag_Sequence) {
            throw new IOException("algorithm identifier is not a SEQUENCE");
        }
        DerInputStream in = value.getData();
        in.reset();
        ObjectIdentifier oid = in.getOID();
        DerValue params = in.available() == 0 ? null : in.getDerValue();
        if (in.available() != 0) {
            throw new IOException("extra data in algorithm identifier");
        }
        if (DSA_OID.equals(oid.toString()) && params != null && params.getTag() == DerValue.tag_Sequence) {
            DerInputStream pqg = params.getData();
            AlgIdDSA dsa = new AlgIdDSA(pqg.getInteger(), pqg.getInteger(), pqg.getInteger());
            if (pqg.available() != 0) {
                throw new IOException("extra data in DSA parameters");
            }
            return dsa;
        }
        return new AlgorithmId(oid, params);
    }

    /** The algorithm's standard name, or the OID's text when it is not a known one. */
    public String getName() {
        return NAMES.getOrDefault(oid.toString(), oid.toString());
    }

    /** The DER of the parameters, or null when there are none. */
    public byte[] getEncodedParams() throws IOException {
        return params == null ? null : params.toByteArray();
    }

    public void encode(DerOutputStream out) throws IOException {
        DerOutputStream contents = new DerOutputStream();
        contents.putOID(oid);
        byte[] encodedParams = getEncodedParams();
        if (encodedParams != null) {
            contents.write(encodedParams);
        }
        out.write(DerValue.tag_Sequence, contents);
    }

    /** The parameters read by the JDK's AlgorithmParameters of the algorithm, or null when there are none to read. */
    public AlgorithmParameters getAlgParameters() {
        try {
            byte[] encodedParams = getEncodedParams();
            if (encodedParams == null || params.getTag() == DerValue.tag_Null) {
                return null;
            }
            AlgorithmParameters algParams = AlgorithmParameters.getInstance(getName());
            algParams.init(encodedParams);
            return algParams;
        } catch (IOException | GeneralSecurityException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return getName();
    }
}
