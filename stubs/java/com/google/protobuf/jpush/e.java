/* Stand-in for the protobuf runtime that JPush ships renamed (com.google.protobuf.jpush); it hands the work on to com.google.protobuf:protobuf-java. */
package com.google.protobuf.jpush;

import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

/** Writes the protobuf wire format. */
public final class e {
    final CodedOutputStream output;

    e(CodedOutputStream output) {
        this.output = output;
    }

    public void a(int field, long value) throws IOException {
        output.writeInt64(field, value);
    }

    public void a(int field, c value) throws IOException {
        output.writeBytes(field, value.bytes);
    }

    public static int b(int field, long value) {
        return CodedOutputStream.computeInt64Size(field, value);
    }

    public static int b(int field, c value) {
        return CodedOutputStream.computeBytesSize(field, value.bytes);
    }
}
