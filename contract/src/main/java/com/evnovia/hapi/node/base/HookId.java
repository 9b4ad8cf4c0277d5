package com.evnovia.hapi.node.base;

import com.evnovia.hapi.node.base.codec.HookIdJsonCodec;
import com.evnovia.hapi.node.base.codec.HookIdProtoCodec;
import com.evnovia.hapi.node.base.schema.HookIdSchema;
import com.evnovia.pbj.runtime.Codec;
import com.evnovia.pbj.runtime.JsonCodec;
import com.evnovia.pbj.runtime.ProtoWriterTools;

/**
 * The ID of a hook.
 *
 * @param id The number of the hook.
 */
public record HookId(long id) {
    /** Declared before DEFAULT, as in BlockNodeConfig. */
    public static final Codec<HookId> PROTOBUF = new HookIdProtoCodec();
    public static final JsonCodec<HookId> JSON = new HookIdJsonCodec();
    public static final HookId DEFAULT = newBuilder().build();

    /** Returns the protobuf encoded size of this record. */
    public int protobufSize() {
        return ProtoWriterTools.sizeOfLong(HookIdSchema.ID, id, true);
    }

    /** Return a builder for building a new instance of this record. */
    public static Builder newBuilder() {
        return new Builder();
    }

    /** Builder class for a HookId record instance. */
    public static final class Builder {
        private long id = 0;

        public Builder id(long id) {
            this.id = id;
            return this;
        }

        public HookId build() {
            return new HookId(id);
        }
    }
}
