/* Stand-in for the protobuf runtime that JPush ships renamed (com.google.protobuf.jpush); it hands the work on to com.google.protobuf:protobuf-java. */
package com.google.protobuf.jpush;

/** The extension registry; the messages here have no extensions. */
public final class g {
}
