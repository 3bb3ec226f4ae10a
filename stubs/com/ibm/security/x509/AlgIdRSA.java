/*
 * Stand-in for the RSA algorithm identifier of the IBM X.509 library, which is not available here:
 * rsaEncryption with NULL parameters.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;

public class AlgIdRSA extends AlgorithmId {

    public AlgIdRSA() {
        super(oid(RSA_OID), new DerValue(DerValue.tag_Null, new byte[0]));
    }
}
