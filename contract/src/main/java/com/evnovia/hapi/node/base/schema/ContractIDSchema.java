/*
 * Describes the single ContractID field, an int64 named contractNum with number 1. The codecs
 * write it through this definition and use getField to tell known field numbers from unknown ones.
 */
package com.evnovia.hapi.node.base.schema;

import com.evnovia.pbj.runtime.FieldDefinition;
import com.evnovia.pbj.runtime.FieldType;
import com.evnovia.pbj.runtime.Schema;

public final class ContractIDSchema implements Schema {
    private ContractIDSchema() {}
    /** message fields*/
    public static final FieldDefinition CONTRACT_NUM =
            new FieldDefinition("contractNum", FieldType.INT64 , false , false , false , 1);
    public static FieldDefinition getField(int fieldNumber) {
        return fieldNumber == 1 ? CONTRACT_NUM : null;
    }
}
