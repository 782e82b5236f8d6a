/* Stand-in for the protobuf runtime that JPush ships renamed (com.google.protobuf.jpush); it hands the work on to com.google.protobuf:protobuf-java. */
package com.google.protobuf.jpush;

/** A message builder that merges fields read from an input stream. */
public interface l {
    l b(d input, g extensionRegistry);
}
