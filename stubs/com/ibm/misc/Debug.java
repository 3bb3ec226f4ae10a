/*
 * Stand-in for the tracing class of the IBM misc utilities, which is not available here. Tracing is off
 * unless the system property com.ibm.misc.Debug names the component (or is "all"); then each call prints
 * one line to standard error.
 */
package com.ibm.misc;

import java.util.Arrays;

public class Debug {

    private final String component;

    private Debug(String component) {
        this.component = component;
    }

    /** A tracer for the component, or null while tracing is off for it. */
    public static Debug getInstance(String component) {
        String setting = System.getProperty("com.ibm.misc.Debug");
        if (setting == null || !(setting.equals("all") || Arrays.asList(setting.split(",")).contains(component))) {
            return null;
        }
        return new Debug(component);
    }

    private void print(String kind, String className, String method, String detail) {
        System.err.println("[" + component + "] " + kind + " " + className + "." + method + (detail == null ? "" : " " + detail));
    }

    public void entry(long type, String className, String method) {
        print("entry", className, method, null);
    }

    public void entry(long type, String className, String method, Object argument1, Object argument2) {
        print("entry", className, method, argument1 + ", " + argument2);
    }

    public void entry(long type, String className, String method, Object[] arguments) {
        print("entry", className, method, Arrays.toString(arguments));
    }

    public void exit(long type, String className, String method) {
        print("exit", className, method, null);
    }

    public void exit(long type, String className, String method, Object result) {
        print("exit", className, method, String.valueOf(result));
    }

    public void exception(long type, String className, String method, Throwable thrown) {
        print("exception", className, method, String.valueOf(thrown));
    }

    public void text(long type, String className, String method, String text) {
        print("text", className, method, text);
    }
}
