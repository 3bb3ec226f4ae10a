/*
 * Stand-in for the DSA algorithm identifier of the IBM X.509 library, which is not available here:
 * the DSA OID with its parameters p, q and g.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.DSAParams;

public class AlgIdDSA extends AlgorithmId implements DSAParams {

    private final BigInteger p;
    private final BigInteger q;
    private final BigInteger g;

    public AlgIdDSA(BigInteger p, BigInteger q, BigInteger g) {
        super(oid(DSA_OID));
        this.p = p;
        this.q = q;
        this.g = g;
    }

    public BigInteger getP() {
        return p;
    }

    public BigInteger getQ() {
        return q;
    }

    public BigInteger getG() {
        return g;
    }

    @Override
    public byte[] getEncodedParams() throws IOException {
        DerOutputStream pqg = new DerOutputStream();
        pqg.putInteger(p);
        pqg.putInteger(q);
        pqg.putInteger(g);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, pqg);
        return out.toByteArray();
    }
}
