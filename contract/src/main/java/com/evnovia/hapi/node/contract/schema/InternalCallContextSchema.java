/*
 * Describes the single wire field of InternalCallContext, callData, stored as bytes under number
 * 1, and looks it up by number.
 */
package com.evnovia.hapi.node.contract.schema;

import com.evnovia.pbj.runtime.FieldDefinition;
import com.evnovia.pbj.runtime.FieldType;
import com.evnovia.pbj.runtime.Schema;

public final class InternalCallContextSchema implements Schema {
    private InternalCallContextSchema() {}
    /** message fields*/
    public static final FieldDefinition CALL_DATA =
            new FieldDefinition("callData", FieldType.BYTES , false , false , false , 1);
    public static FieldDefinition getField(int fieldNumber) {
        // Any number other than 1 gives null.
        return fieldNumber == 1 ? CALL_DATA : null;
    }
}
