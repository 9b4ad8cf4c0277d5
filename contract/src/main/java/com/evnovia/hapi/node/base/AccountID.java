package com.evnovia.hapi.node.base;

import com.evnovia.hapi.node.base.codec.AccountIDJsonCodec;
import com.evnovia.hapi.node.base.codec.AccountIDProtoCodec;
import com.evnovia.hapi.node.base.schema.AccountIDSchema;
import com.evnovia.pbj.runtime.Codec;
import com.evnovia.pbj.runtime.JsonCodec;
import com.evnovia.pbj.runtime.ProtoWriterTools;

/**
 * The ID of an account.
 *
 * @param accountNum The number of the account.
 */
public record AccountID(long accountNum) {
    /** Declared before DEFAULT, as in BlockNodeConfig. */
    public static final Codec<AccountID> PROTOBUF = new AccountIDProtoCodec();
    public static final JsonCodec<AccountID> JSON = new AccountIDJsonCodec();
    public static final AccountID DEFAULT = newBuilder().build();

    /** Returns the protobuf encoded size of this record. */
    public int protobufSize() {
        return ProtoWriterTools.sizeOfLong(AccountIDSchema.ACCOUNT_NUM, accountNum, true);
    }

    /** Return a builder for building a new instance of this record. */
    public static Builder newBuilder() {
        return new Builder();
    }

    /** Builder class for an AccountID record instance. */
    public static final class Builder {
        private long accountNum = 0;

        public Builder accountNum(long accountNum) {
            this.accountNum = accountNum;
            return this;
        }

        public AccountID build() {
            return new AccountID(accountNum);
        }
    }
}
