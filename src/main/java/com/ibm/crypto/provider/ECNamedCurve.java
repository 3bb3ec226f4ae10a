/*
 * Looks up elliptic curve parameters by name or OID through SunEC's "EC" AlgorithmParameters. The
 * curves listed in CURVES are resolved and cached the first time that set is requested. Each
 * instance keeps only a name, which getEncoded resolves the same way.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named elliptic curve. The curve data comes from the JDK's SunEC provider.
 */
final class ECNamedCurve {

    /**
     * These are the curves getNamedCurves offers, and its map keeps them in this order.
     */
    private static final String[] CURVES = {"secp256r1", "secp384r1", "secp521r1"};

    private static Map<String, ECParameterSpec> curves;

    private final String name;

    ECNamedCurve(String name) {
        this.name = name;
    }

    private static AlgorithmParameters sunEC(String nameOrOid) throws GeneralSecurityException {
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC", "SunEC");
        params.init(new ECGenParameterSpec(nameOrOid));
        return params;
    }

    /** The curve of this name or OID, or null when it is unknown. */
    static ECParameterSpec getECParameterSpec(String nameOrOid) {
        try {
            return sunEC(nameOrOid).getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException e) {
            // Any failure, whether an unknown name or a missing SunEC provider, maps to null.
            return null;
        }
    }

    /** The named curves, by name. */
    static synchronized Map<String, ECParameterSpec> getNamedCurves() {
        // The map is built once under the class lock; a curve SunEC cannot resolve is left out
        // rather than failing the whole map.
        if (curves == null) {
            Map<String, ECParameterSpec> map = new LinkedHashMap<>();
            for (String curve : CURVES) {
                ECParameterSpec spec = getECParameterSpec(curve);
                if (spec != null) {
                    map.put(curve, spec);
                }
            }
            curves = Collections.unmodifiableMap(map);
        }
        return curves;
    }

    /** The DER of the curve's OID. */
    byte[] getEncoded() throws IOException {
        // The name is resolved on each call, so an unknown name fails only here, not in the
        // constructor.
        try {
            return sunEC(name).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IOException("Unknown curve " + name, e);
        }
    }
}
