/*
 * Defines the seven wire fields of EvmTransactionResult, numbered 1 to 7, with their names and
 * types, and maps a field number back to its definition.
 */
package com.evnovia.hapi.node.contract.schema;

import com.evnovia.pbj.runtime.FieldDefinition;
import com.evnovia.pbj.runtime.FieldType;
import com.evnovia.pbj.runtime.Schema;

/** Field numbers follow the order of the fields in EvmTransactionResult's javadoc. */
public final class EvmTransactionResultSchema implements Schema {
    /**
     * Holds only static definitions, so no instance is made.
     */
    private EvmTransactionResultSchema() {}
    /** message fields*/
    public static final FieldDefinition SENDER_ID =
            new FieldDefinition("senderId", FieldType.MESSAGE , false , false , false , 1);
    /**
     * The two ids, the call context and the hook id are nested messages; resultData is raw bytes
     * and gasUsed a 64-bit integer.
     */
    public static final FieldDefinition CONTRACT_ID =
            new FieldDefinition("contractId", FieldType.MESSAGE , false , false , false , 2);
    public static final FieldDefinition RESULT_DATA =
            new FieldDefinition("resultData", FieldType.BYTES , false , false , false , 3);
    public static final FieldDefinition ERROR_MESSAGE =
            new FieldDefinition("errorMessage", FieldType.STRING , false , false , false , 4);
    public static final FieldDefinition GAS_USED =
            new FieldDefinition("gasUsed", FieldType.INT64 , false , false , false , 5);
    public static final FieldDefinition INTERNAL_CALL_CONTEXT =
            new FieldDefinition("internalCallContext", FieldType.MESSAGE , false , false , false , 6);
    public static final FieldDefinition EXECUTED_HOOK_ID =
            new FieldDefinition("executedHookId", FieldType.MESSAGE , false , false , false , 7);
    /**
     * Returns null for any number outside 1 to 7, which lets a parser tell an unknown field from a
     * known one under the wrong tag, as InternalCallContextProtoCodec does with its own schema.
     */
    public static FieldDefinition getField(int fieldNumber) {
        return switch (fieldNumber) {
            case 1 -> SENDER_ID;
            case 2 -> CONTRACT_ID;
            case 3 -> RESULT_DATA;
            case 4 -> ERROR_MESSAGE;
            case 5 -> GAS_USED;
            case 6 -> INTERNAL_CALL_CONTEXT;
            case 7 -> EXECUTED_HOOK_ID;
            default -> null;
        };
    }
}
