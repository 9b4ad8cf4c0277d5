/*
 * Decodes and encodes an EvmTransactionResult on the protobuf wire. parse reads tags until the
 * input ends, stores seven known fields by tag and passes the four message fields to the protobuf
 * codecs of AccountID, ContractID, InternalCallContext and HookId. Depending on the flags, unknown
 * field numbers are rejected, kept as raw bytes or skipped. Both write methods emit the fields in
 * the same order the tags list them, then append any kept unknown fields. measureRecord uses the
 * record's protobufSize.
 */
package com.evnovia.hapi.node.contract.codec;

import com.evnovia.hapi.node.base.AccountID;
import com.evnovia.hapi.node.base.ContractID;
import com.evnovia.hapi.node.base.HookId;
import com.evnovia.hapi.node.contract.EvmTransactionResult;
import com.evnovia.hapi.node.contract.InternalCallContext;
import com.evnovia.hapi.node.contract.schema.EvmTransactionResultSchema;
import com.evnovia.pbj.runtime.Codec;
import com.evnovia.pbj.runtime.FieldDefinition;
import com.evnovia.pbj.runtime.ParseException;
import com.evnovia.pbj.runtime.ProtoArrayWriterTools;
import com.evnovia.pbj.runtime.ProtoConstants;
import com.evnovia.pbj.runtime.ProtoParserTools;
import com.evnovia.pbj.runtime.ProtoWriterTools;
import com.evnovia.pbj.runtime.UnknownField;
import com.evnovia.pbj.runtime.UnknownFieldException;
import com.evnovia.pbj.runtime.io.ReadableSequentialData;
import com.evnovia.pbj.runtime.io.WritableSequentialData;
import com.evnovia.pbj.runtime.io.buffer.Bytes;
import com.evnovia.pbj.runtime.io.stream.EOFException;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Protobuf codec of EvmTransactionResult, in the way of BlockNodeConfigProtoCodec. */
public final class EvmTransactionResultProtoCodec implements Codec<EvmTransactionResult> {
    /**
     * Parse from bytes off the stream. Nested messages are parsed with one less depth. Throws a ParseException if
     * anything goes wrong.
     */
    @Override
    public @NonNull EvmTransactionResult parse(final @NonNull ReadableSequentialData input, final boolean strictMode, final boolean parseUnknownFields, final int maxDepth, final int maxSize) throws ParseException {
        // Thrown outside the try, so it reaches the caller as is; a message nested deeper than
        // maxDepth fails at the level where the count drops below zero.
        if (maxDepth < 0) throw new ParseException("Reached maximum allowed depth of nested messages");
        try {
            // define record fields
            AccountID temp_senderId = null;
            ContractID temp_contractId = null;
            // Absent fields keep these defaults: null messages, empty bytes, an empty string and
            // zero.
            Bytes temp_resultData = Bytes.EMPTY;
            String temp_errorMessage = "";
            long temp_gasUsed = 0;
            InternalCallContext temp_internalCallContext = null;
            HookId temp_executedHookId = null;
            // This stays null unless an unknown field is kept, so a message without unknown fields
            // allocates no list.
            List<UnknownField> unknownFields = null;
            // read all fields from input
            while (input.hasRemaining()) {
                int tag;
                try {
                    // An EOFException while reading a tag ends the loop, so input that stops at a
                    // field boundary yields the fields read so far.
                    tag = input.readVarInt(false);
                } catch(EOFException e) {
                    break;
                }
                final int field = tag >>> 3;
                // Looked up before the switch but used only in the default branch, to tell a known
                // field with the wrong wire type apart from an unknown field.
                final FieldDefinition f = EvmTransactionResultSchema.getField(field);
                // The tag is the field number times 8 plus the wire type: 2 for all but gasUsed (0).
                switch (tag) {
                    // Example: tag 10 is field 1 with wire type 2, a length-delimited AccountID. A
                    // second occurrence replaces the first instead of merging with it.
                    case 10 -> temp_senderId = ProtoParserTools.readMessage(
                            input, AccountID.PROTOBUF, strictMode, parseUnknownFields, maxDepth - 1, maxSize);
                    case 18 -> temp_contractId = ProtoParserTools.readMessage(
                            input, ContractID.PROTOBUF, strictMode, parseUnknownFields, maxDepth - 1, maxSize);
                    case 26 -> temp_resultData = ProtoParserTools.readBytes(input, maxSize);
                    case 34 -> temp_errorMessage = ProtoParserTools.readString(input, maxSize);
                    // A repeated scalar keeps the last value read, the same as the message fields.
                    case 40 -> temp_gasUsed = ProtoParserTools.readInt64(input);
                    case 50 -> temp_internalCallContext = ProtoParserTools.readMessage(
                            input, InternalCallContext.PROTOBUF, strictMode, parseUnknownFields, maxDepth - 1, maxSize);
                    case 58 -> temp_executedHookId = ProtoParserTools.readMessage(
                            input, HookId.PROTOBUF, strictMode, parseUnknownFields, maxDepth - 1, maxSize);
                    default -> {
                        final int wireType = tag & 7;
                        // Field 0 is not a valid protobuf field number, so any tag from 0 to 7
                        // fails here.
                        if (field == 0) {
                            throw new IOException("Bad protobuf encoding. We read a field value of " + field);
                        }
                        // Wire types 6 and 7 are undefined; rejecting them here keeps them from
                        // reaching ProtoConstants.get below.
                        if (wireType > 5) {
                            throw new IOException("Cannot understand wire_type of " + wireType);
                        }
                        // A null definition means the number is not in the schema. strictMode is
                        // checked first, so it wins over parseUnknownFields.
                        if (f == null) {
                            if (strictMode) {
                                throw new UnknownFieldException(field);
                            } else if (parseUnknownFields) {
                                if (unknownFields == null) {
                                    unknownFields = new ArrayList<>();
                                }
                                // The raw value is extracted with maxSize as the limit and stored
                                // with its field number and wire type, so write can emit it again.
                                unknownFields.add(new UnknownField(field, ProtoConstants.get(wireType),
                                        ProtoParserTools.extractField(input, ProtoConstants.get(wireType), maxSize)));
                            } else {
                                ProtoParserTools.skipField(input, ProtoConstants.get(wireType), maxSize);
                            }
                        } else {
                            // Reached when a known field arrives with the wrong wire type, for
                            // example tag 42 (field 5, wire type 2) where gasUsed expects tag 40.
                            throw new IOException("Bad tag [" + tag + "], field [" + field + "] wireType [" + wireType + "]");
                        }
                    }
                }
            }
            if (unknownFields != null) {
                // The list is sorted by UnknownField's own ordering, so the record does not
                // receive it in input order.
                Collections.sort(unknownFields);
            }
            return new EvmTransactionResult(temp_senderId, temp_contractId, temp_resultData, temp_errorMessage,
                    temp_gasUsed, temp_internalCallContext, temp_executedHookId, unknownFields);
        } catch (Exception anyException) {
            // A ParseException, including one from a nested readMessage, is rethrown unchanged;
            // any other failure is wrapped once.
            if (anyException instanceof ParseException parseException) {
                throw parseException;
            }
            throw new ParseException(anyException);
        }
    }

    @Override
    public void write(final @NonNull EvmTransactionResult data, final @NonNull WritableSequentialData out) throws IOException {
        // Fields are written in tag order, 1 through 7, and kept unknown fields are appended after
        // them.
        ProtoWriterTools.writeMessage(out, EvmTransactionResultSchema.SENDER_ID, data.senderId(), AccountID.PROTOBUF);
        ProtoWriterTools.writeMessage(out, EvmTransactionResultSchema.CONTRACT_ID, data.contractId(), ContractID.PROTOBUF);
        ProtoWriterTools.writeBytes(out, EvmTransactionResultSchema.RESULT_DATA, data.resultData(), true);
        ProtoWriterTools.writeString(out, EvmTransactionResultSchema.ERROR_MESSAGE, data.errorMessage(), true);
        ProtoWriterTools.writeLong(out, EvmTransactionResultSchema.GAS_USED, data.gasUsed(), true);
        ProtoWriterTools.writeMessage(out, EvmTransactionResultSchema.INTERNAL_CALL_CONTEXT, data.internalCallContext(), InternalCallContext.PROTOBUF);
        ProtoWriterTools.writeMessage(out, EvmTransactionResultSchema.EXECUTED_HOOK_ID, data.executedHookId(), HookId.PROTOBUF);
        // write out unknown fields
        for (UnknownField uf : data.getUnknownFields()) {
            // The tag is rebuilt as the field number shifted left by 3 plus the ordinal of the
            // wire-type enum, so that enum's order must match the wire-type numbers; for example,
            // field 9 with wire type 0 gives 72.
            out.writeVarInt((uf.field() << 3) + uf.wireType().ordinal(), false);
            // The stored bytes are copied unchanged after the tag.
            uf.bytes().writeTo(out);
        }
    }

    @Override
    public int write(@NonNull final EvmTransactionResult data, @NonNull final byte[] output, final int startOffset) {
        // Example: with startOffset 10 and 6 bytes written across all fields, offset ends at 16
        // and 6 is returned.
        int offset = startOffset;
        offset += ProtoArrayWriterTools.writeMessage(output, offset, EvmTransactionResultSchema.SENDER_ID, data.senderId(), AccountID.PROTOBUF);
        offset += ProtoArrayWriterTools.writeMessage(output, offset, EvmTransactionResultSchema.CONTRACT_ID, data.contractId(), ContractID.PROTOBUF);
        offset += ProtoArrayWriterTools.writeBytes(output, offset, EvmTransactionResultSchema.RESULT_DATA, data.resultData(), true);
        offset += ProtoArrayWriterTools.writeString(output, offset, EvmTransactionResultSchema.ERROR_MESSAGE, data.errorMessage(), true);
        offset += ProtoArrayWriterTools.writeInt64(output, offset, EvmTransactionResultSchema.GAS_USED, data.gasUsed(), true);
        offset += ProtoArrayWriterTools.writeMessage(output, offset, EvmTransactionResultSchema.INTERNAL_CALL_CONTEXT, data.internalCallContext(), InternalCallContext.PROTOBUF);
        offset += ProtoArrayWriterTools.writeMessage(output, offset, EvmTransactionResultSchema.EXECUTED_HOOK_ID, data.executedHookId(), HookId.PROTOBUF);
        for (UnknownField uf : data.getUnknownFields()) {
            // Uses the same tag rule as the stream writer, written as an unsigned varint.
            offset += ProtoArrayWriterTools.writeUnsignedVarInt(output, offset, (uf.field() << 3) + uf.wireType().ordinal());
            offset += uf.bytes().writeTo(output, offset);
        }
        // Returns the number of bytes written, not the end offset.
        return offset - startOffset;
    }

    @Override
    public int measureRecord(EvmTransactionResult data) {
        return data.protobufSize();
    }

    @Override
    public EvmTransactionResult getDefaultInstance() {
        return EvmTransactionResult.DEFAULT;
    }
}
