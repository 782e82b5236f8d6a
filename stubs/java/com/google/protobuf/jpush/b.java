/* Stand-in for the protobuf runtime that JPush ships renamed (com.google.protobuf.jpush); it hands the work on to com.google.protobuf:protobuf-java. */
package com.google.protobuf.jpush;

/** The base of message builders. */
public abstract class b implements l {
    public abstract b a(d input, g extensionRegistry);

    /** A copy of this builder. */
    public abstract b d();
}
