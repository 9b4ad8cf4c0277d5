/*
 * Describes a four-field message as FieldDefinition constants and maps field numbers back to those
 * constants. valid accepts a definition only if it is the very instance that getField returns for
 * its number.
 */
package com.evnovia.node.internal.network.schema;

import com.evnovia.pbj.runtime.FieldDefinition;
import com.evnovia.pbj.runtime.FieldType;
import com.evnovia.pbj.runtime.Schema;

public final class BlockNodeConfigSchema implements Schema {
    private BlockNodeConfigSchema() {}
    /** message fields*/
    public static final FieldDefinition ADDRESS =
            new FieldDefinition("address", FieldType.STRING , false , false , false , 1);
    public static final FieldDefinition PORT =
            new FieldDefinition("port", FieldType.INT32 , false , false , false , 2);
    public static final FieldDefinition PRIORITY =
            new FieldDefinition("priority", FieldType.INT32 , false , false , false , 3);
    public static final FieldDefinition MAX_MESSAGE_SIZE_BYTES =
            new FieldDefinition("maxMessageSizeBytes", FieldType.UINT32 , false , true , false , 4);
    public static boolean valid(FieldDefinition f) {
        // Compares by identity, so an equal definition built elsewhere with number 2 still fails
        // against PORT. Null input is rejected before number() is called.
        return f != null && getField(f.number()) == f;
    }
    public static FieldDefinition getField(int fieldNumber) {
        return switch (fieldNumber) {
            case 1 -> ADDRESS;
            case 2 -> PORT;
            case 3 -> PRIORITY;
            case 4 -> MAX_MESSAGE_SIZE_BYTES;
            // Unknown numbers such as 0 or 5 yield null, which valid then treats as invalid.
            default -> null;
        };
    }
}
