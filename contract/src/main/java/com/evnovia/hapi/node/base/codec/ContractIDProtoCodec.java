/*
 * Decodes and encodes a ContractID on the protobuf wire as a single int64 field numbered 1. parse
 * reads tags until the input runs out, keeps the last contractNum seen, and turns every failure
 * into a ParseException. The two write methods encode the same field to a stream or into a byte
 * array. measureRecord hands sizing to the record's protobufSize, which uses the same schema
 * field.
 */
package com.evnovia.hapi.node.base.codec;

import com.evnovia.hapi.node.base.ContractID;
import com.evnovia.hapi.node.base.schema.ContractIDSchema;
import com.evnovia.pbj.runtime.Codec;
import com.evnovia.pbj.runtime.ParseException;
import com.evnovia.pbj.runtime.ProtoArrayWriterTools;
import com.evnovia.pbj.runtime.ProtoConstants;
import com.evnovia.pbj.runtime.ProtoParserTools;
import com.evnovia.pbj.runtime.ProtoWriterTools;
import com.evnovia.pbj.runtime.UnknownFieldException;
import com.evnovia.pbj.runtime.io.ReadableSequentialData;
import com.evnovia.pbj.runtime.io.WritableSequentialData;
import com.evnovia.pbj.runtime.io.stream.EOFException;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.IOException;

/**
 * Protobuf codec of ContractID, in the way of BlockNodeConfigProtoCodec. ContractID keeps no unknown fields:
 * strict mode rejects them, otherwise they are skipped.
 */
public final class ContractIDProtoCodec implements Codec<ContractID> {
    @Override
    public @NonNull ContractID parse(final @NonNull ReadableSequentialData input, final boolean strictMode, final boolean parseUnknownFields, final int maxDepth, final int maxSize) throws ParseException {
        if (maxDepth < 0) throw new ParseException("Reached maximum allowed depth of nested messages");
        try {
            long temp_contractNum = 0;
            while (input.hasRemaining()) {
                int tag;
                try {
                    // An EOFException while reading a tag ends the loop, so input that stops at a
                    // field boundary yields the fields read so far.
                    tag = input.readVarInt(false);
                } catch(EOFException e) {
                    break;
                }
                // The low three bits are the wire type and the rest is the field number; for
                // example, tag 16 is field 2 with wire type 0.
                final int field = tag >>> 3;
                if (tag == 8) { // contractNum: field 1, varint
                    temp_contractNum = ProtoParserTools.readInt64(input);
                } else if (field == 0 || ContractIDSchema.getField(field) != null) {
                    throw new IOException("Bad tag [" + tag + "], field [" + field + "]");
                } else if (strictMode) {
                    throw new UnknownFieldException(field);
                } else {
                    // ProtoConstants.get throws for a wire type above 5.
                    ProtoParserTools.skipField(input, ProtoConstants.get(tag & 7), maxSize);
                }
            }
            return new ContractID(temp_contractNum);
        } catch (Exception anyException) {
            // A ParseException is rethrown unchanged so it is not wrapped twice; any other
            // failure, such as UnknownFieldException or the IOException above, becomes a
            // ParseException.
            if (anyException instanceof ParseException parseException) {
                throw parseException;
            }
            throw new ParseException(anyException);
        }
    }

    @Override
    public void write(final @NonNull ContractID data, final @NonNull WritableSequentialData out) {
        ProtoWriterTools.writeLong(out, ContractIDSchema.CONTRACT_NUM, data.contractNum(), true);
    }

    @Override
    public int write(@NonNull final ContractID data, @NonNull final byte[] output, final int startOffset) {
        // The array writer's result, the byte count that callers use to advance their offset, is
        // passed straight back.
        return ProtoArrayWriterTools.writeInt64(output, startOffset, ContractIDSchema.CONTRACT_NUM, data.contractNum(), true);
    }

    @Override
    public int measureRecord(ContractID data) {
        return data.protobufSize();
    }

    @Override
    public ContractID getDefaultInstance() {
        return ContractID.DEFAULT;
    }
}
