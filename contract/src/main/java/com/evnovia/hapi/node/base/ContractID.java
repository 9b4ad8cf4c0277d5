package com.evnovia.hapi.node.base;

import com.evnovia.hapi.node.base.codec.ContractIDJsonCodec;
import com.evnovia.hapi.node.base.codec.ContractIDProtoCodec;
import com.evnovia.hapi.node.base.schema.ContractIDSchema;
import com.evnovia.pbj.runtime.Codec;
import com.evnovia.pbj.runtime.JsonCodec;
import com.evnovia.pbj.runtime.ProtoWriterTools;

/**
 * The ID of a contract.
 *
 * @param contractNum The number of the contract.
 */
public record ContractID(long contractNum) {
    /** Declared before DEFAULT, as in BlockNodeConfig. */
    public static final Codec<ContractID> PROTOBUF = new ContractIDProtoCodec();
    public static final JsonCodec<ContractID> JSON = new ContractIDJsonCodec();
    public static final ContractID DEFAULT = newBuilder().build();

    /** Returns the protobuf encoded size of this record. */
    public int protobufSize() {
        return ProtoWriterTools.sizeOfLong(ContractIDSchema.CONTRACT_NUM, contractNum, true);
    }

    /** Return a builder for building a new instance of this record. */
    public static Builder newBuilder() {
        return new Builder();
    }

    /** Builder class for a ContractID record instance. */
    public static final class Builder {
        private long contractNum = 0;

        public Builder contractNum(long contractNum) {
            this.contractNum = contractNum;
            return this;
        }

        public ContractID build() {
            return new ContractID(contractNum);
        }
    }
}
