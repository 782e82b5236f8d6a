/*
 * Represents a message with three optional fields: a numeric timestamp, and payload and extra of
 * type c. Bits 1, 2 and 4 of bitField0_ record which fields are present. Instances come from
 * PushMessageBuilder.buildPartial, which assigns the package-private fields directly, or from the
 * shared default instance. Serialising through a writes only the fields whose bit is set, and it
 * first runs c, which computes and caches the encoded size.
 */
package cn.jpush.proto.message;

import com.google.protobuf.jpush.c;
import com.google.protobuf.jpush.e;
import com.google.protobuf.jpush.h;

import java.io.IOException;

public final class PushMessage extends h {
    /**
     * Shared empty message: its bitField0_ stays 0, so every has* method reports false while the
     * getters return 0 or c.a. PushMessageBuilder.absorb compares against this instance by
     * identity.
     */
    private static final PushMessage defaultInstance;

    static {
        defaultInstance = new PushMessage();
        defaultInstance.timestamp = 0;
        defaultInstance.payload = c.a;
        defaultInstance.extra = c.a;
    }
    /**
     * Presence bits are 1 for timestamp, 2 for payload and 4 for extra; for example, 5 means
     * timestamp and extra were set but payload was not.
     */
    int bitField0_;
    com.google.protobuf.jpush.c extra;
    /**
     * -1 marks both caches as not yet computed; i stores 1 here and c stores the size below.
     */
    private byte memoizedIsInitialized = -1;
    private int memoizedSerializedSize = -1;
    com.google.protobuf.jpush.c payload;
    long timestamp;

    /**
     * The builder argument is not read; buildPartial assigns the fields after construction.
     */
    private PushMessage(PushMessageBuilder builder) {
        super((byte) 0);
    }

    PushMessage(PushMessageBuilder builder, byte unused) {
        this(builder);
    }

    private PushMessage() {
    }

    public final boolean hasTimestamp() {
        return (this.bitField0_ & 1) == 1;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final boolean hasPayload() {
        return (this.bitField0_ & 2) == 2;
    }

    public final c getPayload() {
        return this.payload;
    }

    public final boolean hasExtra() {
        return (this.bitField0_ & 4) == 4;
    }

    public final c getExtra() {
        return this.extra;
    }

    @Override
    public final void a(e output) throws IOException {
        // The size is computed and cached before any field is written, and fields go out in
        // field-number order 1, 2, 3.
        c();
        if ((this.bitField0_ & 1) == 1) {
            output.a(1, this.timestamp);
        }
        if ((this.bitField0_ & 2) == 2) {
            output.a(2, this.payload);
        }
        if ((this.bitField0_ & 4) == 4) {
            output.a(3, this.extra);
        }
    }

    @Override
    public final int c() {
        // Once cached, the size is returned without recomputing, so fields must not change after
        // the first call.
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((this.bitField0_ & 1) == 1) {
            // Plain assignment suffices because size is still 0 at this point.
            size = e.b(1, this.timestamp);
        }
        if ((this.bitField0_ & 2) == 2) {
            size += e.b(2, this.payload);
        }
        if ((this.bitField0_ & 4) == 4) {
            size += e.b(3, this.extra);
        }
        this.memoizedSerializedSize = size;
        return size;
    }

    public final boolean i() {
        // No field is required, so the check succeeds and caches 1 on first use.
        byte b = this.memoizedIsInitialized;
        if (b != -1) {
            return b == 1;
        }
        this.memoizedIsInitialized = 1;
        return true;
    }

    public static PushMessage getDefaultInstance() {
        return defaultInstance;
    }

    /**
     * Only fields marked present in prototype are copied into the fresh builder.
     */
    public static PushMessageBuilder newBuilder(PushMessage prototype) {
        return new PushMessageBuilder().absorb(prototype);
    }

    public static PushMessageBuilder newBuilder() {
        return new PushMessageBuilder();
    }
}
