package com.evnovia.hapi.node.contract;

import com.evnovia.hapi.node.contract.codec.InternalCallContextJsonCodec;
import com.evnovia.hapi.node.contract.codec.InternalCallContextProtoCodec;
import com.evnovia.hapi.node.contract.schema.InternalCallContextSchema;
import com.evnovia.pbj.runtime.Codec;
import com.evnovia.pbj.runtime.JsonCodec;
import com.evnovia.pbj.runtime.ProtoWriterTools;
import com.evnovia.pbj.runtime.io.buffer.Bytes;

/**
 * The internal call context of a transaction.
 *
 * @param callData The data the call was made with.
 */
public record InternalCallContext(Bytes callData) {
    /** Declared before DEFAULT, as in BlockNodeConfig. */
    public static final Codec<InternalCallContext> PROTOBUF = new InternalCallContextProtoCodec();
    public static final JsonCodec<InternalCallContext> JSON = new InternalCallContextJsonCodec();
    public static final InternalCallContext DEFAULT = newBuilder().build();

    /** Null is stored as Bytes.EMPTY, so callData() never returns null. */
    public InternalCallContext {
        callData = callData != null ? callData : Bytes.EMPTY;
    }

    /** Returns the protobuf encoded size of this record. */
    public int protobufSize() {
        return ProtoWriterTools.sizeOfBytes(InternalCallContextSchema.CALL_DATA, callData, true);
    }

    /** Return a builder for building a new instance of this record. */
    public static Builder newBuilder() {
        return new Builder();
    }

    /** Builder class for an InternalCallContext record instance. */
    public static final class Builder {
        private Bytes callData = Bytes.EMPTY;

        public Builder callData(Bytes callData) {
            this.callData = callData;
            return this;
        }

        public InternalCallContext build() {
            return new InternalCallContext(callData);
        }
    }
}
