package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Provider;
import java.security.Security;

import org.junit.jupiter.api.Test;

class ProviderTest {

    @Test
    void everyServiceResolvesThroughIBMJCE() throws Exception {
        Security.addProvider(IBMJCE.getInstance());
        Provider p = Security.getProvider("IBMJCE");
        assertSame(IBMJCE.getInstance(), p);
        for (Provider.Service s : p.getServices()) {
            // RSASSA-PSS asks for its default digest by a hidden (empty) name
            if (!s.getAlgorithm().equals("RSASSA-PSS")) {
                assertNotNull(s.newInstance(null), s.getType() + "." + s.getAlgorithm());
            }
        }
        assertEquals("IBMJCE", p.getName());
    }

    @Test
    void selfCheckTellsOwnClassesFromOthers() {
        assertTrue(IBMJCE.a(AESKeyGenerator.class));
        assertFalse(IBMJCE.a(String.class));
        assertFalse(IBMJCE.a(ProviderTest.class));
    }
}
