/* Stand-in for the protobuf runtime that JPush ships renamed (com.google.protobuf.jpush); it hands the work on to com.google.protobuf:protobuf-java. */
package com.google.protobuf.jpush;

import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

/** The base of generated messages. */
public abstract class h {
    protected h() {
    }

    protected h(byte unused) {
    }

    /** Writes the message's fields. */
    public abstract void a(e output) throws IOException;

    /** The message's serialized size. */
    public abstract int c();

    public final byte[] toByteArray() throws IOException {
        byte[] result = new byte[c()];
        CodedOutputStream output = CodedOutputStream.newInstance(result);
        a(new e(output));
        output.checkNoSpaceLeft();
        return result;
    }
}
