/*
 * Checks that PushMessage survives a round trip through its binary form. Presence flags must track
 * exactly the fields that were set, and fields the message does not know must be passed over.
 * Building from the default instance, cloning a builder or copying a message must keep presence as
 * it was. Every test that decodes goes through read, so a change in parsing shows up in all three
 * tests.
 */
package cn.jpush.proto.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.jpush.c;
import com.google.protobuf.jpush.d;
import com.google.protobuf.jpush.g;

import org.junit.Test;

public class PushMessageTest {

    private static PushMessage read(byte[] bytes) {
        return ((PushMessageBuilder) PushMessage.newBuilder().b(d.a(bytes), new g())).build();
    }

    @Test
    public void aMessageIsWrittenAndReadBackWithOnlyItsFields() throws Exception {
        byte[] bytes = PushMessage.newBuilder().setTimestamp(1700000000L).setExtra(c.a("x")).build().toByteArray();
        // The exact encoded bytes are pinned, so any change of field numbers or wire encoding
        // fails here before the read-back checks run.
        assertArrayEquals(new byte[]{8, (byte) 0x80, (byte) 0xe2, (byte) 0xcf, (byte) 0xaa, 6, 26, 1, 'x'}, bytes);

        PushMessage message = read(bytes);
        assertTrue(message.hasTimestamp());
        assertEquals(1700000000L, message.getTimestamp());
        // Payload was never set, so after decoding it must report absent rather than present and
        // empty.
        assertFalse(message.hasPayload());
        assertTrue(message.hasExtra());
        assertEquals("x", message.getExtra().toString());
    }

    @Test
    public void unknownFieldsAreSkipped() {
        // field 5 (varint 7), then field 2 (payload "p")
        PushMessage message = read(new byte[]{40, 7, 18, 1, 'p'});
        assertEquals("p", message.getPayload().toString());
        // The skipped field must not be taken for the timestamp, and it must not stop the payload
        // that follows it from being read.
        assertFalse(message.hasTimestamp());
    }

    @Test
    public void theDefaultInstanceAddsNothingAndACloneKeepsPresence() {
        PushMessage empty = PushMessage.newBuilder(PushMessage.getDefaultInstance()).build();
        assertFalse(empty.hasTimestamp() || empty.hasPayload() || empty.hasExtra());

        PushMessageBuilder builder = PushMessage.newBuilder().setPayload(c.a("p"));
        PushMessage copy = ((PushMessageBuilder) builder.clone()).build();
        assertTrue(copy.hasPayload());
        assertFalse(copy.hasTimestamp());
        // newBuilder with a message seeds the builder from it, so the copy keeps the timestamp
        // present and leaves extra absent.
        PushMessage merged = PushMessage.newBuilder(PushMessage.newBuilder().setTimestamp(3).build()).build();
        assertTrue(merged.hasTimestamp());
        assertFalse(merged.hasExtra());
    }
}
