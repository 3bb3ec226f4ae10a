/*
 * Plain stand-in for the z/OS RACF key ring services, which this machine does not have: no key ring is
 * found here, so every request answers with no records.
 */
package com.ibm.crypto.provider;

import java.util.Hashtable;

public class RACF {

    /** The return code of a request that found no key ring. */
    public static final int NOT_FOUND = 8;

    private final Hashtable<String, RACFObject> records = new Hashtable<>();
    private boolean debug;

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** Reads the records of the owner's key ring; here none, with RACF's return code for a missing ring. */
    public int getRecords(String owner, String function, String ring) {
        records.clear();
        if (debug) {
            System.err.println("RACF: no key ring " + ring + " of " + owner + " on this machine");
        }
        return NOT_FOUND;
    }

    /** The records read, by label. */
    public Hashtable<String, RACFObject> getRACFHashtable() {
        return records;
    }
}
