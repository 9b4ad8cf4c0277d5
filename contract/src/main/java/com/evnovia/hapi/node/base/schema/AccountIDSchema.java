/*
 * Describes the single AccountID field, an int64 named accountNum with number 1. The codecs write
 * it through this definition and use getField to tell known field numbers from unknown ones.
 */
package com.evnovia.hapi.node.base.schema;

import com.evnovia.pbj.runtime.FieldDefinition;
import com.evnovia.pbj.runtime.FieldType;
import com.evnovia.pbj.runtime.Schema;

public final class AccountIDSchema implements Schema {
    private AccountIDSchema() {}
    /** message fields*/
    public static final FieldDefinition ACCOUNT_NUM =
            new FieldDefinition("accountNum", FieldType.INT64 , false , false , false , 1);
    public static FieldDefinition getField(int fieldNumber) {
        return fieldNumber == 1 ? ACCOUNT_NUM : null;
    }
}
