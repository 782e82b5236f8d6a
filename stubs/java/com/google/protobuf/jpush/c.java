/* Stand-in for the protobuf runtime that JPush ships renamed (com.google.protobuf.jpush); it hands the work on to com.google.protobuf:protobuf-java. */
package com.google.protobuf.jpush;

import com.google.protobuf.ByteString;

/** An immutable byte string. */
public final class c {
    /** The empty byte string. */
    public static final c a = new c(ByteString.EMPTY);

    final ByteString bytes;

    c(ByteString bytes) {
        this.bytes = bytes;
    }

    /** The UTF-8 bytes of text. */
    public static c a(String text) {
        return new c(ByteString.copyFromUtf8(text));
    }

    /** The bytes read as UTF-8. */
    @Override
    public String toString() {
        return bytes.toStringUtf8();
    }
}
