/*
 * Decodes and encodes InternalCallContext in protobuf wire format, where callData is field 1.
 * parse reads tags until the input ends and keeps the last callData it sees. The write methods
 * emit that field through the schema's CALL_DATA definition, while measureRecord and
 * getDefaultInstance delegate to the record.
 */
package com.evnovia.hapi.node.contract.codec;

import com.evnovia.hapi.node.contract.InternalCallContext;
import com.evnovia.hapi.node.contract.schema.InternalCallContextSchema;
import com.evnovia.pbj.runtime.Codec;
import com.evnovia.pbj.runtime.ParseException;
import com.evnovia.pbj.runtime.ProtoArrayWriterTools;
import com.evnovia.pbj.runtime.ProtoConstants;
import com.evnovia.pbj.runtime.ProtoParserTools;
import com.evnovia.pbj.runtime.ProtoWriterTools;
import com.evnovia.pbj.runtime.UnknownFieldException;
import com.evnovia.pbj.runtime.io.ReadableSequentialData;
import com.evnovia.pbj.runtime.io.WritableSequentialData;
import com.evnovia.pbj.runtime.io.buffer.Bytes;
import com.evnovia.pbj.runtime.io.stream.EOFException;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.IOException;

/**
 * Protobuf codec of InternalCallContext, in the way of BlockNodeConfigProtoCodec. InternalCallContext keeps no unknown fields:
 * strict mode rejects them, otherwise they are skipped.
 */
public final class InternalCallContextProtoCodec implements Codec<InternalCallContext> {
    @Override
    public @NonNull InternalCallContext parse(final @NonNull ReadableSequentialData input, final boolean strictMode, final boolean parseUnknownFields, final int maxDepth, final int maxSize) throws ParseException {
        // Checked once on entry, so a negative maxDepth fails before any byte is read.
        if (maxDepth < 0) throw new ParseException("Reached maximum allowed depth of nested messages");
        try {
            Bytes temp_callData = Bytes.EMPTY;
            while (input.hasRemaining()) {
                int tag;
                try {
                    // A tag that cannot be read because the data ran out ends the loop instead of
                    // failing.
                    tag = input.readVarInt(false);
                } catch(EOFException e) {
                    break;
                }
                // The low three bits are the wire type: for tag 10, field is 1 and tag & 7 is 2.
                final int field = tag >>> 3;
                if (tag == 10) { // callData: field 1, length-delimited
                    temp_callData = ProtoParserTools.readBytes(input, maxSize);
                } else if (field == 0 || InternalCallContextSchema.getField(field) != null) {
                    throw new IOException("Bad tag [" + tag + "], field [" + field + "]");
                } else if (strictMode) {
                    throw new UnknownFieldException(field);
                } else {
                    // ProtoConstants.get throws for a wire type above 5.
                    ProtoParserTools.skipField(input, ProtoConstants.get(tag & 7), maxSize);
                }
            }
            return new InternalCallContext(temp_callData);
        } catch (Exception anyException) {
            // A ParseException raised inside the try keeps its own type; anything else, including
            // the IOException and UnknownFieldException above, is wrapped in one.
            if (anyException instanceof ParseException parseException) {
                throw parseException;
            }
            throw new ParseException(anyException);
        }
    }

    @Override
    public void write(final @NonNull InternalCallContext data, final @NonNull WritableSequentialData out) {
        ProtoWriterTools.writeBytes(out, InternalCallContextSchema.CALL_DATA, data.callData(), true);
    }

    @Override
    public int write(@NonNull final InternalCallContext data, @NonNull final byte[] output, final int startOffset) {
        // Writes the same field into output starting at startOffset and returns what the array
        // writer returns.
        return ProtoArrayWriterTools.writeBytes(output, startOffset, InternalCallContextSchema.CALL_DATA, data.callData(), true);
    }

    @Override
    public int measureRecord(InternalCallContext data) {
        // The size comes from the record itself, so it has to agree with what the write methods
        // produce.
        return data.protobufSize();
    }

    @Override
    public InternalCallContext getDefaultInstance() {
        return InternalCallContext.DEFAULT;
    }
}
