/*
 * Tests the generated BlockNodeConfig codecs: stream and array writes giving the same bytes,
 * protobuf and JSON round trips, unknown fields in strict and lenient parsing, the optional
 * maxMessageSizeBytes, agreement with protobuf-java, and malformed input.
 */
package com.evnovia.node.internal.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evnovia.node.internal.network.legacy.BlockNodeConnections;
import com.evnovia.pbj.runtime.ParseException;
import com.evnovia.pbj.runtime.io.ByteArrayData;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.DynamicMessage;
import java.util.Arrays;
import org.junit.Test;

public class BlockNodeConfigTest {
    /** A quote and a non-ASCII letter in the address; a negative priority takes a 10-byte varint. */
    private static final BlockNodeConfig CONFIG = new BlockNodeConfig("bn-1.example.com \"é\"", 40840, -1, 4 << 20);

    private static byte[] bytes(BlockNodeConfig config) {
        final byte[] bytes = new byte[config.protobufSize()];
        assertEquals(bytes.length, BlockNodeConfig.PROTOBUF.write(config, bytes, 0));
        return bytes;
    }

    private static BlockNodeConfig parse(byte[] bytes, boolean strict, boolean keepUnknown) throws ParseException {
        return BlockNodeConfig.PROTOBUF.parse(new ByteArrayData(bytes), strict, keepUnknown, 8, 1024);
    }

    @Test
    public void protobufWriteToStreamAndArrayAndParseBack() throws Exception {
        final byte[] streamBytes = new byte[CONFIG.protobufSize()];
        final ByteArrayData stream = new ByteArrayData(streamBytes);
        // The stream write must end at protobufSize and give the same bytes as the array write.
        BlockNodeConfig.PROTOBUF.write(CONFIG, stream);
        assertEquals(streamBytes.length, stream.position());
        assertArrayEquals(bytes(CONFIG), streamBytes);
        assertEquals(CONFIG, parse(streamBytes, true, false));
    }

    @Test
    public void unknownFieldIsKeptSkippedOrRejected() throws Exception {
        final byte[] known = bytes(CONFIG);
        // Tag = field << 3 | wire type: 9 << 3 = 72 is field 9 as a varint, and (10 << 3) | 2 = 82
        // is field 10, length-delimited with length 2.
        final byte[] unknown = {9 << 3, 5, (10 << 3) | 2, 2, 'h', 'i'}; // field 9 varint 5, field 10 "hi"
        final byte[] both = Arrays.copyOf(known, known.length + unknown.length);
        System.arraycopy(unknown, 0, both, known.length, unknown.length);

        final BlockNodeConfig kept = parse(both, false, true);
        assertEquals(2, kept.getUnknownFields().size());
        // Writing the kept record again gives the input back byte for byte, and so does its copy
        // through copyBuilder.
        assertArrayEquals(both, bytes(kept));
        assertArrayEquals(both, bytes(kept.copyBuilder().build()));
        // Lenient parsing without keeping skips the unknown fields, so the result equals CONFIG,
        // while strict parsing throws on them.
        assertEquals(CONFIG, parse(both, false, false));
        assertThrows(ParseException.class, () -> parse(both, true, false));
    }

    @Test
    public void maxMessageSizeBytesAbsentZeroAndSetSurvive() throws Exception {
        // null is absent, 0 is zero and 7 is a set value; each must come back as given from both
        // codecs, so absent and zero stay distinct.
        for (Integer size : new Integer[] {null, 0, 7}) {
            final BlockNodeConfig config = CONFIG.copyBuilder().maxMessageSizeBytes(size).build();
            assertEquals(size, parse(bytes(config), true, false).maxMessageSizeBytes());
            assertEquals(size, BlockNodeConfig.JSON.parse(BlockNodeConfig.JSON.toJSON(config), true).maxMessageSizeBytes());
        }
    }

    @Test
    public void jsonOutAndBackAndUnknownFieldRejectedInStrictMode() throws Exception {
        assertEquals(CONFIG, BlockNodeConfig.JSON.parse(BlockNodeConfig.JSON.toJSON(CONFIG), true));
        // The extra field holds an array with a nested object, so lenient parsing must skip a
        // whole nested value.
        final String json = "{\"port\": 5, \"extra\": [1, {\"a\": true}]}";
        assertEquals(5, BlockNodeConfig.JSON.parse(json, false).port());
        assertThrows(ParseException.class, () -> BlockNodeConfig.JSON.parse(json, true));
    }

    @Test
    public void protobufJavaReadsTheSameFieldValues() throws Exception {
        final Descriptor type = BlockNodeConnections.getDescriptor().findMessageTypeByName("BlockNodeConfig");
        final DynamicMessage message = DynamicMessage.parseFrom(type, bytes(CONFIG));
        // protobuf-java finds no unknown fields, so every field number and wire type written
        // matches its descriptor.
        assertTrue(message.getUnknownFields().asMap().isEmpty());
        assertEquals(CONFIG.address(), message.getField(type.findFieldByName("address")));
        assertEquals(CONFIG.port(), message.getField(type.findFieldByName("port")));
        assertEquals(CONFIG.priority(), message.getField(type.findFieldByName("priority")));
        final DynamicMessage wrapper = (DynamicMessage) message.getField(type.findFieldByName("maxMessageSizeBytes"));
        assertEquals(CONFIG.maxMessageSizeBytes(), wrapper.getField(wrapper.getDescriptorForType().findFieldByName("value")));
    }

    @Test
    public void malformedBytesEndInParseException() {
        // Five bytes are fewer than the whole encoding, so the parser runs out of input.
        final byte[] truncated = Arrays.copyOf(bytes(CONFIG), 5);
        // Tag 8 is field 1 with wire type 0, a varint, while address is length-delimited.
        final byte[] wrongWireType = {1 << 3, 1}; // address as a varint
        // Tag 0 names field 0, which protobuf never allows.
        final byte[] fieldZero = {0, 1};
        for (byte[] bytes : new byte[][] {truncated, wrongWireType, fieldZero}) {
            assertThrows(ParseException.class, () -> parse(bytes, false, true));
        }
    }
}
