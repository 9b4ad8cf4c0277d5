/*
 * Checks EvmTransactionResult's protobuf and JSON codecs on one fully populated record: round
 * trips, unknown fields kept through copyBuilder, an empty encoding for DEFAULT, and the depth
 * limit.
 */
package com.evnovia.hapi.node.contract;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.evnovia.hapi.node.base.AccountID;
import com.evnovia.hapi.node.base.ContractID;
import com.evnovia.hapi.node.base.HookId;
import com.evnovia.pbj.runtime.ParseException;
import com.evnovia.pbj.runtime.io.ByteArrayData;
import com.evnovia.pbj.runtime.io.buffer.Bytes;
import com.evnovia.pbj.runtime.jsonparser.JSONParser;
import java.util.Arrays;
import org.junit.Test;

public class EvmTransactionResultTest {
    /** Every field set; the hook id is a nested message at its default value, present all the same. */
    private static final EvmTransactionResult RESULT = EvmTransactionResult.newBuilder()
            .senderId(new AccountID(1001))
            .contractId(new ContractID(2002))
            .resultData(Bytes.wrap(new byte[] {0, 1, -1}))
            .errorMessage("reverted: \"no\"\n")
            .gasUsed(21000)
            .internalCallContext(new InternalCallContext(Bytes.wrap(new byte[] {7})))
            .executedHookId(new HookId(0))
            .build();

    /**
     * Sizes the buffer with protobufSize and asserts that the array writer fills exactly that many
     * bytes.
     */
    private static byte[] bytes(EvmTransactionResult result) {
        final byte[] bytes = new byte[result.protobufSize()];
        assertEquals(bytes.length, EvmTransactionResult.PROTOBUF.write(result, bytes, 0));
        return bytes;
    }

    @Test
    public void protobufAndJsonRoundTripsWithNestedMessages() throws Exception {
        // Strict parsing with depth 2 and size 1024 must give back an equal record.
        assertEquals(RESULT, EvmTransactionResult.PROTOBUF.parse(new ByteArrayData(bytes(RESULT)), true, false, 2, 1024));
        assertEquals(RESULT, EvmTransactionResult.JSON.parse(EvmTransactionResult.JSON.toJSON(RESULT), true));
    }

    @Test
    public void copyBuilderKeepsUnknownFields() throws Exception {
        final byte[] known = bytes(RESULT);
        final byte[] both = Arrays.copyOf(known, known.length + 2);
        // 15 << 3 is 120, a tag with wire type 0; field 15 is not in the schema, so the parser
        // treats it as unknown.
        both[known.length] = 15 << 3; // field 15, varint 5
        both[known.length + 1] = 5;
        // Non-strict parsing with parseUnknownFields true keeps the extra field, and the rebuilt
        // copy must write it back byte for byte after the known fields.
        final EvmTransactionResult kept = EvmTransactionResult.PROTOBUF.parse(new ByteArrayData(both), false, true, 2, 1024);
        assertArrayEquals(both, bytes(kept.copyBuilder().build()));
    }

    @Test
    public void defaultWritesNoBytes() throws Exception {
        assertEquals(0, bytes(EvmTransactionResult.DEFAULT).length);
        // Writing DEFAULT into a zero-length buffer must not throw.
        EvmTransactionResult.PROTOBUF.write(EvmTransactionResult.DEFAULT, new ByteArrayData(new byte[0]));
    }

    @Test
    public void depthLimitEndsInParseException() throws Exception {
        final byte[] bytes = bytes(RESULT);
        // With maxDepth 0, parsing RESULT, whose fields include nested messages, must fail in both
        // codecs.
        assertThrows(ParseException.class,
                () -> EvmTransactionResult.PROTOBUF.parse(new ByteArrayData(bytes), false, false, 0, 1024));
        final JSONParser.ObjContext json = JSONParser.parse(EvmTransactionResult.JSON.toJSON(RESULT));
        assertThrows(ParseException.class, () -> EvmTransactionResult.JSON.parse(json, false, 0, 1024));
    }
}
