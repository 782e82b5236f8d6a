/* Stand-in for the protobuf runtime that JPush ships renamed (com.google.protobuf.jpush); it hands the work on to com.google.protobuf:protobuf-java. */
package com.google.protobuf.jpush;

/** The base of generated message builders. */
public abstract class i extends b {
    /** A copy of this builder. */
    public abstract i c();
}
