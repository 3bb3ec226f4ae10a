/*
 * Plain stand-in for the version class of the ORB runtime, which is not on this machine.
 * It answers as a runtime of the tools' own build would.
 */
package com.ibm.rmi.util;

public final class Version {

    private Version() {
    }

    public static String getBuildLevel() {
        return "orb80-20150108.00";
    }

    public static short getVersionMajor() {
        return 6144;
    }
}
