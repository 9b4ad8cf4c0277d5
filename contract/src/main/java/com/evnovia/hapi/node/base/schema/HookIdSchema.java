/*
 * Describes the single HookId field, an int64 named id with number 1. The codecs write it through
 * this definition and use getField to tell known field numbers from unknown ones.
 */
package com.evnovia.hapi.node.base.schema;

import com.evnovia.pbj.runtime.FieldDefinition;
import com.evnovia.pbj.runtime.FieldType;
import com.evnovia.pbj.runtime.Schema;

public final class HookIdSchema implements Schema {
    private HookIdSchema() {}
    /** message fields*/
    public static final FieldDefinition ID =
            new FieldDefinition("id", FieldType.INT64 , false , false , false , 1);
    public static FieldDefinition getField(int fieldNumber) {
        return fieldNumber == 1 ? ID : null;
    }
}
