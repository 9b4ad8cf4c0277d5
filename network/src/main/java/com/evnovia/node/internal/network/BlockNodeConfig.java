package com.evnovia.node.internal.network;

import com.evnovia.node.internal.network.codec.BlockNodeConfigJsonCodec;
import com.evnovia.node.internal.network.codec.BlockNodeConfigProtoCodec;
import com.evnovia.node.internal.network.schema.BlockNodeConfigSchema;
import com.evnovia.pbj.runtime.Codec;
import com.evnovia.pbj.runtime.JsonCodec;
import com.evnovia.pbj.runtime.ProtoWriterTools;
import com.evnovia.pbj.runtime.UnknownField;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Configuration and metadata for a block node
 */
public final class BlockNodeConfig {
    /**
     * Declared before DEFAULT so the codecs exist before the builder runs; static fields
     * initialize in textual order.
     */
    public static final Codec<BlockNodeConfig> PROTOBUF = new BlockNodeConfigProtoCodec();
    public static final JsonCodec<BlockNodeConfig> JSON = new BlockNodeConfigJsonCodec();
    /**
     * Built through the builder, so every field holds its zero value: empty address, port 0,
     * priority 0 and no max message size. hashCode compares fields against these values.
     */
    public static final BlockNodeConfig DEFAULT = newBuilder().build();
    /**
     * Hostname or IP address of the block node's gRPC endpoint.
     */
    @NonNull
    private final String address;
    /**
     * TCP port on which the block node's gRPC server is listening.
     */
    private final int port;
    /**
     * Relative priority assigned to this block node.
     */
    private final int priority;
    /**
     * An optional override for the maximum gRPC message size, in bytes, for
     * this block node.
     */
    @Nullable
    private final Integer maxMessageSizeBytes;
    /**
     * -1 means not yet computed. A hash that really comes out as -1 is recomputed on every call;
     * the result is unchanged, only the caching is lost. equals also reads this field directly.
     */
    private int hashCodeCache = -1;
    /**
     * -1 means not yet measured. protobufSize fills it on the first call and returns the cached
     * value after that.
     */
    private int protobufEncodedSize = -1;
    private final List<UnknownField> unknownFields;

    /**
     * Create a BlockNodeConfig record instance.
     */
    public BlockNodeConfig(String address, int port, int priority, Integer maxMessageSizeBytes) {
        this.unknownFields = null;
        // Null is stored as an empty string, so address() never returns null.
        this.address = address != null ? address : "";
        this.port = port;
        this.priority = priority;
        this.maxMessageSizeBytes = maxMessageSizeBytes;
    }

    /**
     * Create a BlockNodeConfig record instance.
     */
    public BlockNodeConfig(String address, int port, int priority, Integer maxMessageSizeBytes, final List<UnknownField> unknownFields) {
        // Kept as a read-only view. Null stays null, and getUnknownFields reports it as an empty
        // list.
        this.unknownFields = unknownFields == null ? null : Collections.unmodifiableList(unknownFields);
        this.address = address != null ? address : "";
        this.port = port;
        this.priority = priority;
        this.maxMessageSizeBytes = maxMessageSizeBytes;
    }

    /**
     * Getter for the field "address"
     */
    public String address() {
        return address;
    }

    /**
     * Getter for the field "port"
     */
    public int port() {
        return port;
    }

    /**
     * Getter for the field "priority"
     */
    public int priority() {
        return priority;
    }

    /**
     * Getter for the field "max_message_size_bytes"
     */
    public Integer maxMessageSizeBytes() {
        return maxMessageSizeBytes;
    }

    /**
     * Get the list of unknown fields for this record, if any. If none, then the
     * list will be empty.
     */
    @NonNull
    public List<UnknownField> getUnknownFields() {
        // Never null: a record with no unknown fields returns the shared immutable empty list.
        return unknownFields == null ? Collections.EMPTY_LIST : unknownFields;
    }

    /**
     * Returns the protobuf encoded size of the BlockNodeConfig record instance.
     */
    public int protobufSize() {
        if (protobufEncodedSize == -1) {
            int size = 0;
            size += ProtoWriterTools.sizeOfString(
                    BlockNodeConfigSchema.ADDRESS, address, true);
            size += ProtoWriterTools.sizeOfInteger(
                    BlockNodeConfigSchema.PORT, port, true);
            size += ProtoWriterTools.sizeOfInteger(
                    BlockNodeConfigSchema.PRIORITY, priority, true);
            size += ProtoWriterTools.sizeOfOptionalInteger(
                    BlockNodeConfigSchema.MAX_MESSAGE_SIZE_BYTES, maxMessageSizeBytes);
            if (unknownFields != null) {
                for (int i = 0, n = unknownFields.size(); i < n; i++) {
                    final UnknownField uf = unknownFields.get(i);
                    // The tag is the field number shifted left three bits with the wire type in
                    // the low bits. For example, field 7 with wire type 2 gives 58, which takes
                    // one varint byte. The stored bytes are counted as they are.
                    size += ProtoWriterTools.sizeOfVarInt32((uf.field() << 3) | uf.wireType().ordinal());
                    // toIntExact throws ArithmeticException instead of wrapping when a stored byte
                    // length exceeds the int range.
                    size += Math.toIntExact(uf.bytes().length());
                }
            }
            protobufEncodedSize = size;
        }
        return protobufEncodedSize;
    }

    /**
     * Hash code over the non-default field values and unknown fields, mixed for a better spread. Cached after
     * the first call.
     */
    @Override
    public int hashCode() {
        if (hashCodeCache == -1) {
            int result = 1;
            // A field equal to DEFAULT's value is skipped, so setting it to its zero value hashes
            // the same as leaving it unset. equals still compares every field, and equal records
            // always hash alike.
            if (address != null && !address.equals(DEFAULT.address)) {
                result = 31 * result + address.hashCode();
            }
            if (port != DEFAULT.port) {
                result = 31 * result + Integer.hashCode(port);
            }
            if (priority != DEFAULT.priority) {
                result = 31 * result + Integer.hashCode(priority);
            }
            if (maxMessageSizeBytes != null && !maxMessageSizeBytes.equals(DEFAULT.maxMessageSizeBytes)) {
                result = 31 * result + Integer.hashCode(maxMessageSizeBytes);
            }
            // A null list and an empty list add nothing, which matches equals treating them as the
            // same.
            if (unknownFields != null) {
                for (int i = 0, n = unknownFields.size(); i < n; i++) {
                    result = 31 * result + unknownFields.get(i).hashCode();
                }
            }
            // Widened to long and mixed with shifts, adds and xors so that small differences in
            // result spread over all bits. Only the low 32 bits are kept.
            long hashCode = result;
            hashCode += (hashCode << 30);
            hashCode ^= (hashCode >>> 27);
            hashCode += (hashCode << 16);
            hashCode ^= (hashCode >>> 20);
            hashCode += (hashCode << 5);
            hashCode ^= (hashCode >>> 18);
            hashCode += (hashCode << 10);
            hashCode ^= (hashCode >>> 24);
            hashCode += (hashCode << 30);
            hashCodeCache = (int) hashCode;
        }
        return hashCodeCache;
    }

    /**
     * Compares all fields, including unknown fields. Two records whose cached hash codes differ are not equal.
     */
    @Override
    public boolean equals(Object that) {
        if (that == null || this.getClass() != that.getClass()) {
            return false;
        } else {
            BlockNodeConfig thatObj = (BlockNodeConfig)that;
            // This is only a shortcut. Cached hashes are compared only when both sides already
            // have one, and differing hashes prove the records differ.
            if (this.hashCodeCache != -1 && thatObj.hashCodeCache != -1 && this.hashCodeCache != thatObj.hashCodeCache) {
                return false;
            }
            if (this.address == null && thatObj.address != null) {
                return false;
            }
            if (this.address != null && !this.address.equals(thatObj.address)) {
                return false;
            }
            if (this.port != thatObj.port) {
                return false;
            }
            if (this.priority != thatObj.priority) {
                return false;
            }
            if (this.maxMessageSizeBytes == null && thatObj.maxMessageSizeBytes != null) {
                return false;
            }
            if (this.maxMessageSizeBytes != null && !this.maxMessageSizeBytes.equals(thatObj.maxMessageSizeBytes)) {
                return false;
            }
            // A null list and an empty list count as equal. Otherwise the lists are compared
            // element by element in order, so the stored order matters.
            if (this.unknownFields != null && !this.unknownFields.isEmpty()) {
                if (thatObj.unknownFields == null || this.unknownFields.size() != thatObj.unknownFields.size()) {
                    return false;
                } else {
                    if (!this.unknownFields.equals(thatObj.unknownFields)) {
                        return false;
                    }
                }
            } else {
                if (thatObj.unknownFields != null && !thatObj.unknownFields.isEmpty()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Convert to a string for debugging purposes
     */
    @Override
    public String toString() {
        String unknownFieldsStr = null;
        // Unknown fields appear only when present. With a null or empty list, the output ends at
        // maxMessageSizeBytes.
        if (unknownFields != null && !unknownFields.isEmpty()) {
            final StringBuilder sb = new StringBuilder();
            for (int i = 0, n = unknownFields.size(); i < n; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                unknownFields.get(i).printToString(sb);
            }
            unknownFieldsStr = sb.toString();
        }
        return "BlockNodeConfig[" +
                "address="+ address + ", " +
                "port="+ port + ", " +
                "priority="+ priority + ", " +
                "maxMessageSizeBytes="+ maxMessageSizeBytes + (unknownFieldsStr == null ? "" : ", "+unknownFieldsStr) +
                "]";
    }

    /**
     * Convenience method to check if the maxMessageSizeBytes field is set.
     *
     * @return true if maxMessageSizeBytes field has a value
     */
    public boolean hasMaxMessageSizeBytes(){
        return maxMessageSizeBytes != null;
    }

    /**
     * Convenience method to get maxMessageSizeBytes field value or a default value if maxMessageSizeBytes is not set.
     *
     * @return max message size bytes or default value if not set
     */
    public Integer maxMessageSizeBytesOrElse(@NonNull Integer defaultValue){
        // When the field is unset, defaultValue is returned as given, even if it is null.
        return hasMaxMessageSizeBytes() ? maxMessageSizeBytes : defaultValue;
    }

    /**
     * Convenience method to get maxMessageSizeBytes field value or throw a NPE. This is a convenience method over
     * directly reading value and the same rules apply.
     */
    public @NonNull Integer maxMessageSizeBytesOrThrow(){
        // Throws NullPointerException with this message when the field is unset.
        return Objects.requireNonNull(maxMessageSizeBytes, "Field maxMessageSizeBytes is null");
    }

    /**
     * Convenience method, calls Consumer if there is a value present.
     *
     * @param ifPresent callback with field value if not null
     */
    public void ifMaxMessageSizeBytes(@NonNull Consumer<Integer> ifPresent){
        if (hasMaxMessageSizeBytes()) {
            ifPresent.accept(maxMessageSizeBytes);
        }
    }

    /**
     * Return a builder for building a new instance of this record or to copy from this record.
     */
    public Builder copyBuilder() {
        return new Builder(address, port, priority, maxMessageSizeBytes, unknownFields);
    }

    /**
     * Return a builder for building a new instance of this record.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Builder class for a BlockNodeConfig record instance.
     */
    public static final class Builder {
        @NonNull
        private String address = "";
        /**
         * These defaults match DEFAULT and the starting values in both codecs, so an unset field
         * parses to the same value the builder gives it.
         */
        private int port = 0;
        private int priority = 0;
        @Nullable
        private Integer maxMessageSizeBytes = null;
        private final List<UnknownField> unknownFields;

        public Builder() {
            this.unknownFields = null;
        }

        public Builder(String address, int port, int priority, Integer maxMessageSizeBytes) {
            this.unknownFields = null;
            this.address = address != null ? address : "";
            this.port = port;
            this.priority = priority;
            this.maxMessageSizeBytes = maxMessageSizeBytes;
        }

        public Builder(String address, int port, int priority, Integer maxMessageSizeBytes, final List<UnknownField> unknownFields) {
            this.unknownFields = unknownFields == null ? null : Collections.unmodifiableList(unknownFields);
            this.address = address != null ? address : "";
            this.port = port;
            this.priority = priority;
            this.maxMessageSizeBytes = maxMessageSizeBytes;
        }

        public BlockNodeConfig build() {
            return new BlockNodeConfig(address, port, priority, maxMessageSizeBytes, unknownFields);
        }

        /**
         * Setter for the "address" field; null becomes an empty string.
         */
        public Builder address(@NonNull String address) {
            // The annotation is not enforced; null is mapped to an empty string, as in the record
            // constructor.
            this.address = address != null ? address : "";
            return this;
        }
        public Builder port(int port) {
            this.port = port;
            return this;
        }
        public Builder priority(int priority) {
            this.priority = priority;
            return this;
        }
        public Builder maxMessageSizeBytes(@Nullable Integer maxMessageSizeBytes) {
            this.maxMessageSizeBytes = maxMessageSizeBytes;
            return this;
        }
    }
}
