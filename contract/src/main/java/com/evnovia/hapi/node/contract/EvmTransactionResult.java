package com.evnovia.hapi.node.contract;

import com.evnovia.hapi.node.base.AccountID;
import com.evnovia.hapi.node.base.ContractID;
import com.evnovia.hapi.node.base.HookId;
import com.evnovia.hapi.node.contract.codec.EvmTransactionResultJsonCodec;
import com.evnovia.hapi.node.contract.codec.EvmTransactionResultProtoCodec;
import com.evnovia.hapi.node.contract.schema.EvmTransactionResultSchema;
import com.evnovia.pbj.runtime.Codec;
import com.evnovia.pbj.runtime.JsonCodec;
import com.evnovia.pbj.runtime.ProtoWriterTools;
import com.evnovia.pbj.runtime.UnknownField;
import com.evnovia.pbj.runtime.io.buffer.Bytes;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * The result of an EVM transaction.
 *
 * @param senderId The ID of the sender.
 * @param contractId The ID of the contract.
 * @param resultData The result returned by the function called.
 * @param errorMessage The Error Message.
 * @param gasUsed The amount of `gas` consumed.
 * @param internalCallContext The internal call context of the transaction.
 * @param executedHookId The id of the hook that was executed during the transaction.
 */
public final class EvmTransactionResult {
    /**
     * Protobuf codec for reading and writing in protobuf format.
     */
    public static final Codec<EvmTransactionResult> PROTOBUF = new EvmTransactionResultProtoCodec();

    /**
     * JSON codec for reading and writing in JSON format.
     */
    public static final JsonCodec<EvmTransactionResult> JSON = new EvmTransactionResultJsonCodec();

    /**
     * Default instance with all fields unset.
     */
    public static final EvmTransactionResult DEFAULT = newBuilder().build();

    /**
     * The ID of the sender.
     */
    @Nullable
    private final AccountID senderId;

    /**
     * The ID of the contract.
     */
    @Nullable
    private final ContractID contractId;

    /**
     * The result returned by the function called.
     */
    @NonNull
    private final Bytes resultData;

    /**
     * The Error Message.
     */
    @NonNull
    private final String errorMessage;

    /**
     * The amount of `gas` consumed.
     */
    private final long gasUsed;

    /**
     * The internal call context of the transaction.
     */
    @Nullable
    private final InternalCallContext internalCallContext;

    /**
     * The id of the hook that was executed during the transaction.
     */
    @Nullable
    private final HookId executedHookId;

    /**
     * Pre-computed cached hash code value for this object
     */
    private int cachedHashCode = -1;

    /**
     * Pre-computed cached serialized protobuf representation size value for this object
     */
    private int cachedProtobufSize = -1;

    /**
     * Fields not known to this version of the schema.
     */
    private final List<UnknownField> unknownFields;

    /**
     * Creates an instance without unknown fields.
     */
    public EvmTransactionResult(
            AccountID senderId,
            ContractID contractId,
            Bytes resultData,
            String errorMessage,
            long gasUsed,
            InternalCallContext internalCallContext,
            HookId executedHookId){
        // An instance built this way has no unknown fields, so protobufSize, hashCode, equals and
        // toString treat it as having none.
        this.unknownFields = null;
        this.senderId = senderId;
        this.contractId = contractId;
        // Null resultData and errorMessage become empty values, so these two getters never return
        // null. DEFAULT therefore holds Bytes.EMPTY and "" for them, and hashCode and equals rely
        // on that.
        this.resultData = (resultData != null ? resultData : Bytes.EMPTY);
        this.errorMessage = (errorMessage != null ? errorMessage : "");
        this.gasUsed = gasUsed;
        this.internalCallContext = internalCallContext;
        this.executedHookId = executedHookId;
    }

    /**
     * Creates an instance that also keeps the given unknown fields.
     */
    public EvmTransactionResult(
            AccountID senderId,
            ContractID contractId,
            Bytes resultData,
            String errorMessage,
            long gasUsed,
            InternalCallContext internalCallContext,
            HookId executedHookId,
            List<UnknownField> unknownFields){
        // A non-null list is wrapped read-only, so callers of getUnknownFields cannot change it
        // through this object. Null stays null, and getUnknownFields reports it as an empty list.
        this.unknownFields = unknownFields == null ? null : Collections.unmodifiableList(unknownFields);
        this.senderId = senderId;
        this.contractId = contractId;
        // The same null-to-empty rule as the constructor without unknown fields, so both
        // constructors give equal objects for equal inputs.
        this.resultData = (resultData != null ? resultData : Bytes.EMPTY);
        this.errorMessage = (errorMessage != null ? errorMessage : "");
        this.gasUsed = gasUsed;
        this.internalCallContext = internalCallContext;
        this.executedHookId = executedHookId;
    }

    /**
     * Getter for the field "senderId"
     * @return The ID of the sender.
     */
    public AccountID senderId() {return senderId;}

    /**
     * Getter for the field "contractId"
     * @return The ID of the contract.
     */
    public ContractID contractId() {return contractId;}

    /**
     * Getter for the field "resultData"
     * @return The result returned by the function called.
     */
    public Bytes resultData() {return resultData;}

    /**
     * Getter for the field "errorMessage"
     * @return The Error Message.
     */
    public String errorMessage() {return errorMessage;}

    /**
     * Getter for the field "gasUsed"
     * @return The amount of `gas` consumed.
     */
    public long gasUsed() {return gasUsed;}

    /**
     * Getter for the field "internalCallContext"
     * @return The internal call context of the transaction.
     */
    public InternalCallContext internalCallContext() {return internalCallContext;}

    /**
     * Getter for the field "executedHookId"
     * @return The id of the hook that was executed during the transaction.
     */
    public HookId executedHookId() {return executedHookId;}

    @NonNull
    public List<UnknownField> getUnknownFields(){
        // Returns an empty list instead of null, so callers can iterate without a null check.
        return unknownFields == null ? Collections.EMPTY_LIST : unknownFields;
    }

    /**
     * Get the size of this object when serialized in protobuf format.
     */
    public int protobufSize(){
        // The size is computed on the first call and cached, and -1 means not computed yet. Two
        // threads may both compute it, but they store the same value, because the fields are
        // final.
        if (cachedProtobufSize == -1) {
            int size = 0;
            size += ProtoWriterTools.sizeOfMessage(EvmTransactionResultSchema.SENDER_ID,
                    senderId, AccountID.PROTOBUF);
            size += ProtoWriterTools.sizeOfMessage(EvmTransactionResultSchema.CONTRACT_ID,
                    contractId, ContractID.PROTOBUF);
            size += ProtoWriterTools.sizeOfBytes(EvmTransactionResultSchema.RESULT_DATA,
                    resultData, true);
            size +=
                    ProtoWriterTools.sizeOfString(EvmTransactionResultSchema.ERROR_MESSAGE,
                            errorMessage, true);
            size += ProtoWriterTools.sizeOfLong(EvmTransactionResultSchema.GAS_USED, gasUsed, true);
            size += ProtoWriterTools.sizeOfMessage(EvmTransactionResultSchema.INTERNAL_CALL_CONTEXT,
                    internalCallContext, InternalCallContext.PROTOBUF);
            size += ProtoWriterTools.sizeOfMessage(EvmTransactionResultSchema.EXECUTED_HOOK_ID,
                    executedHookId, HookId.PROTOBUF);
            if (unknownFields != null) {
                for (int i = 0; i < unknownFields.size(); i++) {
                    UnknownField unknownField = unknownFields.get(i);
                    // Each unknown field adds the size of its tag, written as a varint, plus the
                    // length of its stored bytes. The tag is the field number shifted left 3 bits,
                    // ORed with the wire type ordinal. For example, field 5 with ordinal 2 gives
                    // tag 42, which fits in one varint byte.
                    size +=ProtoWriterTools.sizeOfVarInt32((unknownField.field() << 3 |
                                                                   unknownField.wireType().ordinal()));
                    // Math.toIntExact throws ArithmeticException if a byte length does not fit in
                    // an int, rather than letting the size wrap around.
                    size += Math.toIntExact(unknownField.bytes().length());
                }
            }
            cachedProtobufSize = size;
        }
        return cachedProtobufSize;
    }

    @Override
    public int hashCode(){
        // The hash is computed on the first call and cached, with -1 meaning not computed yet. If
        // the mixed value itself comes out as -1, it is recomputed on every call but stays
        // correct.
        if (cachedHashCode == -1) {
            int result = 1;
            // A field equal to its value in DEFAULT adds nothing, so an unset field and one set to
            // its default value hash alike. This agrees with equals, because the constructors turn
            // null resultData and errorMessage into Bytes.EMPTY and "". For example, gasUsed of 0
            // adds nothing.
            if (senderId != null && !senderId.equals(DEFAULT.senderId)) {
                result = 31 * result + senderId.hashCode();
            }
            if (contractId != null && !contractId.equals(DEFAULT.contractId)) {
                result = 31 * result + contractId.hashCode();
            }
            if (resultData != null && !resultData.equals(DEFAULT.resultData)) {
                result = 31 * result + resultData.hashCode();
            }
            if (errorMessage != null && !errorMessage.equals(DEFAULT.errorMessage)) {
                result = 31 * result + errorMessage.hashCode();
            }
            if (gasUsed != DEFAULT.gasUsed) {
                result = 31 * result + Long.hashCode(gasUsed);
            }
            if (internalCallContext != null && !internalCallContext.equals(DEFAULT.internalCallContext)) {
                result = 31 * result + internalCallContext.hashCode();
            }
            if (executedHookId != null && !executedHookId.equals(DEFAULT.executedHookId)) {
                result = 31 * result + executedHookId.hashCode();
            }
            if (unknownFields != null) {
                for (int i = 0; i < unknownFields.size(); i++) {
                    result = 31 * result + unknownFields.get(i).hashCode();
                }
            }
            // Mixes the 31-based sum through shifts, adds and xors on a long, so small differences
            // in field hashes spread across all bits before the value is cut down to an int. For
            // DEFAULT every field is skipped, so the sum going into this step is 1.
            long hashCode = result;
            hashCode += hashCode << 30;
            hashCode ^= hashCode >>> 27;
            hashCode += hashCode << 16;
            hashCode ^= hashCode >>> 20;
            hashCode += hashCode << 5;
            hashCode ^= hashCode >>> 18;
            hashCode += hashCode << 10;
            hashCode ^= hashCode >>> 24;
            hashCode += hashCode << 30;
            cachedHashCode = (int) hashCode;
        }
        return cachedHashCode;
    }

    @Override
    public boolean equals(final Object that) {
        // The class is final, so this check matches only instances of this exact class. A null
        // argument gives false.
        if (that == null || this.getClass() != that.getClass()) {
            return false;
        } else {
            EvmTransactionResult thatObj = (EvmTransactionResult)that;
            // This is a shortcut only: unequal cached hashes prove the objects differ. It applies
            // only when both hashes are already cached, since -1 means not computed yet, and it
            // never computes a hash itself.
            if (this.cachedHashCode != -1 && thatObj.cachedHashCode != -1 && this.cachedHashCode != thatObj.cachedHashCode) {
                return false;
            }
            if (this.senderId == null && thatObj.senderId != null) {
                return false;
            } else if (this.senderId != null && !this.senderId.equals(thatObj.senderId)) {
                return false;
            }
            if (this.contractId == null && thatObj.contractId != null) {
                return false;
            } else if (this.contractId != null && !this.contractId.equals(thatObj.contractId)) {
                return false;
            }
            if (this.resultData == null && thatObj.resultData != null) {
                return false;
            } else if (this.resultData != null && !this.resultData.equals(thatObj.resultData)) {
                return false;
            }
            if (this.errorMessage == null && thatObj.errorMessage != null) {
                return false;
            } else if (this.errorMessage != null && !this.errorMessage.equals(thatObj.errorMessage)) {
                return false;
            }
            // gasUsed is a primitive, so it is compared by value, and 0 counts as a real value
            // here.
            if (this.gasUsed != thatObj.gasUsed) return false;
            if (this.internalCallContext == null && thatObj.internalCallContext != null) {
                return false;
            } else if (this.internalCallContext != null && !this.internalCallContext.equals(thatObj.internalCallContext)) {
                return false;
            }
            if (this.executedHookId == null && thatObj.executedHookId != null) {
                return false;
            } else if (this.executedHookId != null && !this.executedHookId.equals(thatObj.executedHookId)) {
                return false;
            }
            // A null unknown-field list and an empty one count as equal. If either side has
            // unknown fields, the other side must hold the same fields in the same order.
            if (this.unknownFields != null && !this.unknownFields.isEmpty()) {
              if (thatObj.unknownFields == null) {
                return false;
              } else if (this.unknownFields.size() != thatObj.unknownFields.size()) {
                return false;
              } else if (!this.unknownFields.equals(thatObj.unknownFields)) {
                return false;
              }
            } else if (thatObj.unknownFields != null && !thatObj.unknownFields.isEmpty()) {
              return false;
            }
            return true;
        }
    }

    @Override
    public String toString(){
        String unknownFieldsString = null;
        // Unknown fields are listed after executedHookId only when there are some. A result
        // without them prints exactly the seven named fields.
        if (unknownFields != null && !unknownFields.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < unknownFields.size(); i++) {
                if (i > 0) sb.append(", ");
                unknownFields.get(i).printToString(sb);
            }
            unknownFieldsString = sb.toString();
        }
        // Nested values are printed through their own toString, and an empty errorMessage prints
        // as nothing after the equals sign.
        return "EvmTransactionResult[" +
                "senderId=" + senderId + ", " +
                "contractId=" + contractId + ", " +
                "resultData=" + resultData + ", " +
                "errorMessage=" + errorMessage + ", " +
                "gasUsed=" + gasUsed + ", " +
                "internalCallContext=" + internalCallContext + ", " +
                "executedHookId=" + executedHookId +
                (unknownFieldsString == null ? "" : ", " + unknownFieldsString) +
                ']';
    }

    /**
     * Return true if this message has a value for field: senderId
     * @return if field has a value
     */
    public boolean hasSenderId(){return senderId != null;}

    /**
     * Return the value for field: senderId, or default value if not set
     * @param defaultValue for senderId
     * @return The value for senderId or default if value is not present
     */
    public AccountID senderIdOrElse(@NonNull final AccountID defaultValue){ return hasSenderId() ? senderId : defaultValue;}

    /**
     * Return the value for field: senderId, or fail if not set
     * @return The value for senderId if field it present
     * @throws NullPointerException If field is not set
     */
    @NonNull
    public AccountID senderIdOrThrow(){ return Objects.requireNonNull(senderId, "Field senderId is null"); }

    /**
     * If field value senderId is set to present then it will be processed by the passed consumer. If not present then
     * no action will be taken
     * @param ifPresent consumer which will consume the field value if set
     */
    public void ifSenderId(@NonNull final Consumer<AccountID> ifPresent) {if (hasSenderId()){
        ifPresent.accept(senderId);}}

    /**
     * Return true if this message has a value for field: contractId
     * @return if field has a value
     */
    public boolean hasContractId(){return contractId != null;}

    /**
     * Return the value for field: contractId, or default value if not set
     * @param defaultValue for contractId
     * @return The value for contractId or default if value is not present
     */
    public ContractID contractIdOrElse(@NonNull final ContractID defaultValue){ return hasContractId() ? contractId : defaultValue;}

    /**
     * Return the value for field: contractId, or fail if not set
     * @return The value for contractId if field it present
     * @throws NullPointerException If field is not set
     */
    @NonNull
    public ContractID contractIdOrThrow(){ return Objects.requireNonNull(contractId, "Field contractId is null"); }

    /**
     * If field value contractId is set to present then it will be processed by the passed consumer. If not present then
     * no action will be taken
     * @param ifPresent consumer which will consume the field value if set
     */
    public void ifContractId(@NonNull final Consumer<ContractID> ifPresent) {if (hasContractId()){
        ifPresent.accept(contractId);}}

    /**
     * Return true if this message has a value for field: internalCallContext
     * @return if field has a value
     */
    public boolean hasInternalCallContext(){return internalCallContext != null;}

    /**
     * Return the value for field: internalCallContext, or default value if not set
     * @param defaultValue for internalCallContext
     * @return The value for internalCallContext or default if value is not present
     */
    public InternalCallContext internalCallContextOrElse(@NonNull final InternalCallContext defaultValue){ return hasInternalCallContext() ? internalCallContext : defaultValue;}

    /**
     * Return the value for field: internalCallContext, or fail if not set
     * @return The value for internalCallContext if field it present
     * @throws NullPointerException If field is not set
     */
    @NonNull
    public InternalCallContext internalCallContextOrThrow(){ return Objects.requireNonNull(internalCallContext, "Field internalCallContext is null"); }

    /**
     * If field value internalCallContext is set to present then it will be processed by the passed consumer. If not
     * present then no action will be taken
     * @param ifPresent consumer which will consume the field value if set
     */
    public void ifInternalCallContext(@NonNull final Consumer<InternalCallContext> ifPresent) {if (hasInternalCallContext()){
        ifPresent.accept(internalCallContext);}}

    /**
     * Return true if this message has a value for field: executedHookId
     * @return if field has a value
     */
    public boolean hasExecutedHookId(){return executedHookId != null;}

    /**
     * Return the value for field: executedHookId, or default value if not set
     * @param defaultValue for executedHookId
     * @return The value for executedHookId or default if value is not present
     */
    public HookId executedHookIdOrElse(@NonNull final HookId defaultValue){ return hasExecutedHookId() ? executedHookId : defaultValue;}

    /**
     * Return the value for field: executedHookId, or fail if not set
     * @return The value for executedHookId if field it present
     * @throws NullPointerException If field is not set
     */
    @NonNull
    public HookId executedHookIdOrThrow(){ return Objects.requireNonNull(executedHookId, "Field executedHookId is null"); }

    /**
     * If field value executedHookId is set to present then it will be processed by the passed consumer. If not present
     * then no action will be taken
     * @param ifPresent consumer which will consume the field value if set
     */
    public void ifExecutedHookId(@NonNull final Consumer<HookId> ifPresent) {if (hasExecutedHookId()){
        ifPresent.accept(executedHookId);}}

    /** Return a new builder initialized with all fields of this record. */
    public Builder copyBuilder() {
        // The unknown fields are passed on to the builder along with the named fields.
        return new Builder(
                senderId,
                contractId,
                resultData,
                errorMessage,
                gasUsed,
                internalCallContext,
                executedHookId,
                unknownFields);}

    /** Creates a new builder. */
    public static Builder newBuilder() {
        return new Builder();
    }

    /** Mutable builder class */
public static final class Builder {
        /**
         * The ID of the sender.
         */
        @Nullable private AccountID senderId = null;

        /**
         * The ID of the contract.
         */
        @Nullable private ContractID contractId = null;

        /**
         * The result returned by the function called.
         */
        @NonNull private Bytes resultData = Bytes.EMPTY;

        /**
         * The Error Message.
         */
        @NonNull private String errorMessage = "";

        /**
         * The amount of `gas` consumed.
         */
        private long gasUsed = 0L;

        /**
         * The internal call context of the transaction.
         */
        @Nullable private InternalCallContext internalCallContext = null;

        /**
         * The id of the hook that was executed during the transaction.
         */
        @Nullable private HookId executedHookId = null;

        /**
         * Fields not known to this version of the schema.
         */
        private final List<UnknownField> unknownFields;

        /** Create a Builder with all fields not set, default values will be used. */
        public Builder() {
            // No unknown fields, so an instance built from this builder has none either.
            this.unknownFields = null;
        }

        /** Create a Builder populated with the given field values. */
        public Builder(
                AccountID senderId,
                ContractID contractId,
                Bytes resultData,
                String errorMessage,
                long gasUsed,
                InternalCallContext internalCallContext,
                HookId executedHookId){
            this.unknownFields = null;
            this.senderId = senderId;
            this.contractId = contractId;
            // Null inputs become the same empty values the no-argument builder starts with.
            this.resultData = (resultData != null ? resultData : Bytes.EMPTY);
            this.errorMessage = (errorMessage != null ? errorMessage : "");
            this.gasUsed = gasUsed;
            this.internalCallContext = internalCallContext;
            this.executedHookId = executedHookId;
        }

        /** Create a Builder populated with the given field values and unknown fields. */
        public Builder(
                AccountID senderId,
                ContractID contractId,
                Bytes resultData,
                String errorMessage,
                long gasUsed,
                InternalCallContext internalCallContext,
                HookId executedHookId,
                List<UnknownField> unknownFields){
            // Wraps a non-null list read-only, in the same way as the instance constructor, and
            // keeps null as null.
            this.unknownFields = unknownFields == null ? null : Collections.unmodifiableList(unknownFields);
            this.senderId = senderId;
            this.contractId = contractId;
            this.resultData = (resultData != null ? resultData : Bytes.EMPTY);
            this.errorMessage = (errorMessage != null ? errorMessage : "");
            this.gasUsed = gasUsed;
            this.internalCallContext = internalCallContext;
            this.executedHookId = executedHookId;
        }

        /**
         * Build a new EvmTransactionResult
         * @return new instance of EvmTransactionResult
         */
        public EvmTransactionResult build(){return new EvmTransactionResult(
                senderId,
                contractId,
                resultData,
                errorMessage,
                gasUsed,
                internalCallContext,
                executedHookId,
                unknownFields);}

        /**
         * Sets the field senderId in the builder to the given value for senderId
         * @return builder
         */
        public Builder senderId(@Nullable final AccountID senderId) {
            // Null is allowed here and clears the field, so hasSenderId on the built instance
            // returns false.
            this.senderId = senderId;
            return this;
        }

        /**
         * Sets the field senderId in the builder to the value built by the given builder
         * @param builder to be used for setting field senderId
         */
        public Builder senderId(AccountID.Builder builder) {
            // The given builder is built right away, so later changes to that builder do not reach
            // this field.
            this.senderId = builder.build();
            return this;
        }

        /**
         * Sets the field contractId in the builder to the given value for contractId
         * @return builder
         */
        public Builder contractId(@Nullable final ContractID contractId) {
            this.contractId = contractId;
            return this;
        }

        /**
         * Sets the field contractId in the builder to the value built by the given builder
         * @param builder to be used for setting field contractId
         */
        public Builder contractId(ContractID.Builder builder) {
            // Built right away, so later changes to the given builder have no effect here.
            this.contractId = builder.build();
            return this;
        }

        /**
         * Sets the field resultData in the builder to the given value for resultData
         * @return builder
         */
        public Builder resultData(@NonNull final Bytes resultData) {
            // Null is replaced by Bytes.EMPTY despite the @NonNull mark, so the built instance
            // never holds null here.
            this.resultData = (resultData != null ? resultData : Bytes.EMPTY);
            return this;
        }

        /**
         * Sets the field errorMessage in the builder to the given value for errorMessage
         * @return builder
         */
        public Builder errorMessage(@NonNull final String errorMessage) {
            // Null is replaced by "" despite the @NonNull mark, matching the constructors.
            this.errorMessage = (errorMessage != null ? errorMessage : "");
            return this;
        }

        /**
         * Sets the field gasUsed in the builder to the given value for gasUsed
         * @return builder
         */
        public Builder gasUsed(final long gasUsed) {
            this.gasUsed = gasUsed;
            return this;
        }

        /**
         * Sets the field internalCallContext in the builder to the given value for internalCallContext
         * @return builder
         */
        public Builder internalCallContext(@Nullable final InternalCallContext internalCallContext) {
            // Null clears the field, so hasInternalCallContext on the built instance returns
            // false.
            this.internalCallContext = internalCallContext;
            return this;
        }

        /**
         * Sets the field internalCallContext in the builder to the value built by the given builder
         * @param builder to be used for setting field internalCallContext
         */
        public Builder internalCallContext(InternalCallContext.Builder builder) {
            // Built right away, so later changes to the given builder have no effect here.
            this.internalCallContext = builder.build();
            return this;
        }

        /**
         * Sets the field executedHookId in the builder to the given value for executedHookId
         * @return builder
         */
        public Builder executedHookId(@Nullable final HookId executedHookId) {
            // Null clears the field, so hasExecutedHookId on the built instance returns false.
            this.executedHookId = executedHookId;
            return this;
        }

        /**
         * Sets the field executedHookId in the builder to the value built by the given builder
         * @param builder to be used for setting field executedHookId
         */
        public Builder executedHookId(HookId.Builder builder) {
            // Built right away, so later changes to the given builder have no effect here.
            this.executedHookId = builder.build();
            return this;
        }
    }
}
