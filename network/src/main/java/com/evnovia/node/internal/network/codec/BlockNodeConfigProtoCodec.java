package com.evnovia.node.internal.network.codec;

import com.evnovia.node.internal.network.BlockNodeConfig;
import com.evnovia.node.internal.network.schema.BlockNodeConfigSchema;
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
import com.evnovia.pbj.runtime.io.stream.EOFException;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BlockNodeConfigProtoCodec implements Codec<BlockNodeConfig> {
    /**
     * Shared by every parse. It starts at 1 and grows to the largest unknown field count seen, so
     * later lists start large enough.
     */
    private static int initialUnknownFieldsArraySize = 1;

    /**
     * Parse from bytes off the stream. Throws a ParseException if anything goes wrong, including a field that
     * doesn't validate against the schema or an invalid or corrupted protobuf byte stream.
     *
     * @return An instance of T as defined by this codec
     * @throws ParseException if the data is not valid protobuf bytes or cannot be read
     */
    @Override
    public @NonNull BlockNodeConfig parse(final @NonNull ReadableSequentialData input, final boolean strictMode, final boolean parseUnknownFields, final int maxDepth, final int maxSize) throws ParseException {
        if (maxDepth < 0) throw new ParseException("Reached maximum allowed depth of nested messages");
        try {
            // define record fields
            String temp_address = "";
            int temp_port = 0;
            int temp_priority = 0;
            Integer temp_maxMessageSizeBytes = null;
            List<UnknownField> unknownFields = null;
            // read all fields from input
            while (input.hasRemaining()) {
                int tag;
                try {
                    // Running out of bytes while reading a tag ends the record instead of failing
                    // the parse.
                    tag = input.readVarInt(false);
                } catch(EOFException e) {
                    break;
                }
                final int field = tag >>> 3;
                final FieldDefinition f = BlockNodeConfigSchema.getField(field);
                // Each tag is the field number times 8 plus the wire type: address 1*8+2=10, port
                // 2*8+0=16, priority 3*8+0=24, maxMessageSizeBytes 4*8+2=34. A known field that
                // arrives with any other wire type falls to default and is rejected there.
                switch (tag) {
                    case 10 -> { // address: field 1, length-delimited
                        temp_address = ProtoParserTools.readString(input, maxSize);
                    }
                    case 16 -> { // port: field 2, varint
                        temp_port = ProtoParserTools.readInt32(input);
                    }
                    case 24 -> { // priority: field 3, varint
                        temp_priority = ProtoParserTools.readInt32(input);
                    }
                    // Encoded as a wrapper message whose single field 1 is a varint, so the inner
                    // tag is 1*8+0=8.
                    case 34 -> { // maxMessageSizeBytes: field 4, length-delimited
                        final Integer value;
                        // this is a sub message type so need to parse value as a message
                        final int valueTypeMessageSize = input.readVarInt(false);
                        if (valueTypeMessageSize > 0) {
                            long beforeLimit = input.limit();
                            // Narrows the readable limit to the wrapper's length so the inner read
                            // cannot run past it, then restores the outer limit afterwards.
                            input.limit(input.position() + valueTypeMessageSize);
                            int valueFieldTag = input.readVarInt(false);
                            // Asserts run only when assertions are enabled; otherwise the inner
                            // tag goes unchecked.
                            assert valueFieldTag >>> 3 == 1;
                            assert (valueFieldTag & 7) == 0;
                            value = ProtoParserTools.readUint32(input);
                            input.limit(beforeLimit);
                        } else {
                            // A zero-length wrapper means the field is present with value 0, not
                            // absent.
                            value = 0;
                        }
                        temp_maxMessageSizeBytes = value;
                    }
                    default -> {
                        final int wireType = tag & 7;
                        // Field number 0 is never valid in protobuf.
                        if (field == 0) {
                            throw new IOException("Bad protobuf encoding. We read a field value of " + field);
                        }
                        // Protobuf defines no wire types above 5.
                        if (wireType > 5) {
                            throw new IOException("Cannot understand wire_type of " + wireType);
                        }
                        if (f == null) {
                            if (strictMode) {
                                throw new UnknownFieldException(field);
                            } else {
                                if (parseUnknownFields) {
                                    // if we have not already initialised unknownFields then do so now
                                    if (unknownFields == null) {
                                        unknownFields = new ArrayList<>(initialUnknownFieldsArraySize);
                                    }
                                    // add unknown field
                                    unknownFields.add(new UnknownField(field, ProtoConstants.get(wireType),
                                            ProtoParserTools.extractField(input, ProtoConstants.get(wireType), maxSize)));
                                } else {
                                    // skip unknown field and don't store it
                                    ProtoParserTools.skipField(input,ProtoConstants.get(wireType), maxSize);
                                }
                            }
                        } else {
                            // The field number is in the schema, but the tag matched no case, so
                            // the wire type does not fit the field.
                            throw new IOException("Bad tag [" + tag + "], field [" + field + "] wireType [" + wireType + "]");
                        }
                    }
                }
            }
            // sort unknown fields into ascending order
            if (unknownFields != null) {
                // Sorted by UnknownField's natural ordering, so the stored order does not follow
                // arrival order. equals walks the list in order.
                Collections.sort(unknownFields);
                initialUnknownFieldsArraySize = Math.max(initialUnknownFieldsArraySize, unknownFields.size());
            }
            // build and return record
            return new BlockNodeConfig(
                    temp_address, temp_port, temp_priority, temp_maxMessageSizeBytes, unknownFields);
        } catch (Exception anyException) {
            // Rethrown as is, so callers get the original ParseException rather than one nested in
            // another.
            if (anyException instanceof ParseException parseException) {
                // Explicit and intentional rethrow.
                throw parseException;
            }
            throw new ParseException(anyException);
        }
    }

    /**
     * Write the object to the output stream.
     * 
     * @param data The object to be serialized
     * @param out The stream to write to
     * @throws IOException If an error occurs while writing
     */
    @Override
    public void write(final @NonNull BlockNodeConfig data,final @NonNull WritableSequentialData out) throws IOException {
        // write known fields to stream
        ProtoWriterTools.writeString(out, BlockNodeConfigSchema.ADDRESS, data.address(), true);
        ProtoWriterTools.writeInteger(out, BlockNodeConfigSchema.PORT, data.port(), true);
        ProtoWriterTools.writeInteger(out, BlockNodeConfigSchema.PRIORITY, data.priority(), true);
        ProtoWriterTools.writeOptionalInteger(out, BlockNodeConfigSchema.MAX_MESSAGE_SIZE_BYTES, data.maxMessageSizeBytes());

        // write out unknown fields
        if (!data.getUnknownFields().isEmpty()) {
            data.getUnknownFields().forEach((UnknownField uf) -> {
                // Unknown fields are always written after all known fields, whatever their
                // position in the input. The tag is built the same way protobufSize counts it.
                final int tag =(uf.field() << 3) + uf.wireType().ordinal();
                out.writeVarInt(tag, false);
                uf.bytes().writeTo(out);
            });
        }
    }

    @Override
    public int write(@NonNull final BlockNodeConfig data, @NonNull final byte[] output, final int startOffset) {
        // write known fields to the array
        int offset = startOffset;
        // Each call returns the bytes it wrote. The array must already have room, and protobufSize
        // gives the exact amount needed.
        offset += ProtoArrayWriterTools.writeString(output,offset, BlockNodeConfigSchema.ADDRESS, data.address(), true);
        offset += ProtoArrayWriterTools.writeInt32(output,offset, BlockNodeConfigSchema.PORT, data.port(), true);
        offset += ProtoArrayWriterTools.writeInt32(output,offset, BlockNodeConfigSchema.PRIORITY, data.priority(), true);
        offset += ProtoArrayWriterTools.writeOptionalUInt32Value(output,offset, BlockNodeConfigSchema.MAX_MESSAGE_SIZE_BYTES, data.maxMessageSizeBytes());

        // write out unknown fields
        for (UnknownField uf: data.getUnknownFields()) {
            final int tag = (uf.field() << 3) + uf.wireType().ordinal();
            offset += ProtoArrayWriterTools.writeUnsignedVarInt(output, offset, tag);
            offset += uf.bytes().writeTo(output, offset);
        }
        // Returns the number of bytes written, not the end offset.
        return offset - startOffset;
    }

    /**
     * Measure how many bytes of the input one record takes, by parsing it.
     */
    public int measure(final @NonNull ReadableSequentialData input) throws ParseException {
        // Advances input past one record; the result is how far parsing moved the position.
        final long start = input.position();
        parse(input);
        final long end = input.position();
        return (int)(end-start);
    }

    @Override
    public int measureRecord(BlockNodeConfig data) {
        // Uses the record's cached size instead of encoding it again.
        return data.protobufSize();
    }

    /**
     * Fast equality check for an object of type T with a serialized byte stream. Parses the object from the
     * input stream and calls equals on the two objects.
     * 
     * @param item Instance of the item to compare the binary to
     * @param input The data to be deserialized into an instance of T and compared
     * @return true if the deserialized instance of T is equal to the item instance
     * @throws ParseException if the input cannot be parsed
     */
    @Override
    public boolean fastEquals(@NonNull BlockNodeConfig item, @NonNull ReadableSequentialData input)
            throws ParseException {
        // Decodes the whole input before comparing; there is no byte-level shortcut.
        return item.equals(parse(input));
    }

    @Override
    public BlockNodeConfig getDefaultInstance() {
        return BlockNodeConfig.DEFAULT;
    }
}
