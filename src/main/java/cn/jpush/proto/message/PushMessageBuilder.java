/*
 * Accumulates the three PushMessage fields with presence bits and copies them into a new
 * PushMessage in buildPartial or build. Values arrive through the setters, through absorb from
 * another message, or through readFrom, which both the a and b overrides call to parse input. The
 * copying overrides c, clone and d all go through copy, which round-trips the state through
 * buildPartial and absorb.
 */
package cn.jpush.proto.message;

import com.google.protobuf.jpush.b;
import com.google.protobuf.jpush.c;
import com.google.protobuf.jpush.d;
import com.google.protobuf.jpush.g;
import com.google.protobuf.jpush.i;
import com.google.protobuf.jpush.l;
import com.google.protobuf.jpush.m;

public final class PushMessageBuilder extends i {
    /**
     * Same bit layout as PushMessage.bitField0_: 1 is timestamp, 2 is payload, 4 is extra.
     */
    private int bitField0_;
    private c extra;
    private c payload;
    private long timestamp;

    /**
     * Starts with the default instance's values and no presence bits, so a message built at once
     * reports false from every has* method.
     */
    PushMessageBuilder() {
        this.timestamp = 0;
        this.payload = c.a;
        this.extra = c.a;
    }

    public final PushMessageBuilder setTimestamp(long value) {
        // The bit is set even for 0, so an explicit 0 is still written when the message is
        // serialised.
        this.bitField0_ |= 1;
        this.timestamp = value;
        return this;
    }

    public final PushMessageBuilder setPayload(c value) {
        // Null is rejected before any state changes, so a failed call leaves bit 2 and the old
        // payload untouched.
        if (value == null) {
            throw new NullPointerException();
        }
        this.bitField0_ |= 2;
        this.payload = value;
        return this;
    }

    public final PushMessageBuilder setExtra(c value) {
        if (value == null) {
            throw new NullPointerException();
        }
        this.bitField0_ |= 4;
        this.extra = value;
        return this;
    }

    @Override 
    public final b a(d input, g extensionRegistry) {
        return readFrom(input, extensionRegistry);
    }

    @Override 
    public final l b(d input, g extensionRegistry) {
        return readFrom(input, extensionRegistry);
    }

    public final PushMessage build() {
        PushMessage result = buildPartial();
        // build adds only the i() check to buildPartial; when it reports false, m is thrown
        // instead of returning the message.
        if (result.i()) {
            return result;
        }
        throw new m();
    }

    public final PushMessage buildPartial() {
        // to_bitField0_ starts at 1 and is cleared when the timestamp bit is missing, then bits 2
        // and 4 are added. For example, builder bits 6 give 0, then 2, then 6. Values are copied
        // whatever the bits say.
        int to_bitField0_ = 1;
        PushMessage result = new PushMessage(this, (byte) 0);
        int from_bitField0_ = this.bitField0_;
        if ((from_bitField0_ & 1) != 1) {
            to_bitField0_ = 0;
        }
        result.timestamp = this.timestamp;
        if ((from_bitField0_ & 2) == 2) {
            to_bitField0_ |= 2;
        }
        result.payload = this.payload;
        if ((from_bitField0_ & 4) == 4) {
            to_bitField0_ |= 4;
        }
        result.extra = this.extra;
        result.bitField0_ = to_bitField0_;
        return result;
    }

    public final PushMessageBuilder absorb(PushMessage other) {
        // The default instance is skipped by identity since it carries no presence bits. Present
        // fields go through the setters, so their bits are set in this builder too.
        if (other != PushMessage.getDefaultInstance()) {
            if (other.hasTimestamp()) {
                setTimestamp(other.getTimestamp());
            }
            if (other.hasPayload()) {
                setPayload(other.getPayload());
            }
            if (other.hasExtra()) {
                setExtra(other.getExtra());
            }
        }
        return this;
    }

    // Reads tagged fields until end of input or an unskippable tag.
    private PushMessageBuilder readFrom(d input, g extensionRegistry) {
        while (true) {
            int tag = input.a();
            // Tags follow the protobuf layout of field << 3 | wire type: 8 is field 1 as a varint,
            // and 18 and 26 are fields 2 and 3 as length-delimited values.
            switch (tag) {
                // A tag of 0 ends parsing, returning the builder with whatever was read so far.
                case 0:
                    return this;
                case 8:
                    this.bitField0_ |= 1;
                    this.timestamp = input.b();
                    break;
                case 18:
                    this.bitField0_ |= 2;
                    this.payload = input.d();
                    break;
                case 26:
                    this.bitField0_ |= 4;
                    this.extra = input.d();
                    break;
                default:
                    // Any other tag goes to input.b(tag): reading continues on true and stops on
                    // false, and the field is not stored in the builder either way.
                    if (input.b(tag)) {
                        break;
                    }
                    return this;
            }
        }
    }

    /**
     * Because of the round trip, only fields with presence bits carry over; the others keep the
     * fresh builder's defaults.
     */
    private PushMessageBuilder copy() {
        return new PushMessageBuilder().absorb(buildPartial());
    }

    @Override 
    public final i c() {
        return copy();
    }

    @Override 
    public final Object clone() {
        return copy();
    }

    @Override 
    public final b d() {
        return copy();
    }
}
