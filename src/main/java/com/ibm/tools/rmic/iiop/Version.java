package com.ibm.tools.rmic.iiop;

public class Version {
  public static final String PROJECT_NAME = "IBM Compiler for RMI over IIOP";
  /**
   * BUILD is declared before FULL, so it is already set when FULL is built from it.
   */
  public static final String BUILD = getBuildId();
  public static final String FULL = "IBM Compiler for RMI over IIOP build " + BUILD;
  
  private static String runtimeBuildLevel;
  private static short runtimeVersionMajor = 0;
  private static short inlineVersionMajor = 6144;  /* defined major version */
  
  static {
    // If the runtime Version class cannot be loaded, runtimeBuildLevel stays null, and
    // runtimeIsLoadable reports false.
    try {
      Class.forName("com.ibm.rmi.util.Version");
      try {
        runtimeBuildLevel = com.ibm.rmi.util.Version.getBuildLevel();
      } catch (NoSuchMethodError e) {
        // runtime lacks this method
        runtimeBuildLevel = "unknown";
      }
      try {
        // Each runtime getter is guarded on its own, so a missing getVersionMajor leaves the major
        // version at 0 without losing the build level.
        runtimeVersionMajor = com.ibm.rmi.util.Version.getVersionMajor();
      } catch (NoSuchMethodError noMethodException) {
        // runtime lacks this method; major version stays 0
      }
    } catch (ClassNotFoundException e) {
      runtimeBuildLevel = null;
    }
  }
 
  private static String getBuildId() {
    return "orb80-20150108.00";
  }
  
  public static String asString() { return FULL; }

  public static String getBuildLevel() { return BUILD; }

  public static String getRuntimeBuildLevel() { return runtimeBuildLevel; }

  public static boolean runtimeIsLoadable() {
    // Returns true even when the build level is "unknown", because only a missing class leaves it
    // null.
    return runtimeBuildLevel != null;
  }
  public static boolean runtimeAndToolsAreCompatible() {
    // Returns false whenever the runtime class or its getVersionMajor is missing, since 0 never
    // equals 6144.
    return (runtimeVersionMajor == inlineVersionMajor);
  }
  public static short getVersionMajor() {
    return inlineVersionMajor;
  }
  public static short getRuntimeVersionMajor() {
    return runtimeVersionMajor;
  }
  
  public static void main(String[] args) {
    System.out.println(FULL);
  }
}
