/*
 * Shows a protobuf and a JSON round trip for two generated records: each is sized, written to a
 * byte array and turned into JSON, and both forms are parsed back and printed beside the original.
 */
package com.evnovia.node.internal.network;

import com.evnovia.hapi.node.base.AccountID;
import com.evnovia.hapi.node.contract.EvmTransactionResult;
import com.evnovia.pbj.runtime.Codec;
import com.evnovia.pbj.runtime.JsonCodec;
import com.evnovia.pbj.runtime.io.ByteArrayData;
import com.evnovia.pbj.runtime.io.buffer.Bytes;

/**
 * Example: writes a BlockNodeConfig and an EvmTransactionResult with a sender as protobuf bytes and as
 * JSON, parses both back and prints them.
 */
public final class CodecExample {
    public static void main(String[] args) throws Exception {
        show(BlockNodeConfig.PROTOBUF, BlockNodeConfig.JSON, BlockNodeConfig.newBuilder()
                .address("block-node-1.example.com").port(40840).priority(1).maxMessageSizeBytes(4 << 20).build());
        // senderId is given an AccountID builder rather than a built record.
        show(EvmTransactionResult.PROTOBUF, EvmTransactionResult.JSON, EvmTransactionResult.newBuilder()
                .senderId(AccountID.newBuilder().accountNum(1001)).gasUsed(21000)
                .resultData(Bytes.wrap(new byte[] {0, 0, 0, 42})).build());
    }

    private static <T> void show(Codec<T> protobuf, JsonCodec<T> json, T item) throws Exception {
        // The array is sized to the measured record length, so write fills it from offset 0.
        final byte[] bytes = new byte[protobuf.measureRecord(item)];
        protobuf.write(item, bytes, 0);
        final String text = json.toJSON(item);
        System.out.println(item);
        System.out.println("protobuf bytes: " + Bytes.wrap(bytes));
        System.out.println("parsed back:    " + protobuf.parse(new ByteArrayData(bytes)));
        System.out.println("JSON: " + text);
        // The second argument is the strict flag, which, as BlockNodeConfigTest shows, rejects
        // unknown fields.
        System.out.println("parsed back:    " + json.parse(text, true));
        System.out.println();
    }
}
