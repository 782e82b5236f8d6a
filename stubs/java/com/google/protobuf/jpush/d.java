/* Stand-in for the protobuf runtime that JPush ships renamed (com.google.protobuf.jpush); it hands the work on to com.google.protobuf:protobuf-java. */
package com.google.protobuf.jpush;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.io.UncheckedIOException;

/** Reads the protobuf wire format. */
public final class d {
    private final CodedInputStream input;

    private d(CodedInputStream input) {
        this.input = input;
    }

    public static d a(byte[] data) {
        return new d(CodedInputStream.newInstance(data));
    }

    /** The next tag, or 0 at the end of the input. */
    public int a() {
        try {
            return input.readTag();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An int64 field's value. */
    public long b() {
        try {
            return input.readInt64();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A bytes field's value. */
    public c d() {
        try {
            return new c(input.readBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Skips the field of this tag; false when the tag ends a group or the input. */
    public boolean b(int tag) {
        try {
            return input.skipField(tag);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
