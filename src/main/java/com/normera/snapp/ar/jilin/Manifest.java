/*
 * Defines the name of the app-specific permission for JPush messages as a string constant.
 */
package com.normera.snapp.ar.jilin;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.normera.snapp.ar.jilin.permission.JPUSH_MESSAGE";
    }
}
