/*
 * Reads and writes a ContractID as a JSON object with one key, contractNum. parse fills a local
 * that starts at 0 from a parsed object tree. toJSON writes an empty object when the number is
 * zero, and parse then leaves the default of 0 in place.
 */
package com.evnovia.hapi.node.base.codec;

import com.evnovia.hapi.node.base.ContractID;
import com.evnovia.pbj.runtime.JsonCodec;
import com.evnovia.pbj.runtime.JsonTools;
import com.evnovia.pbj.runtime.ParseException;
import com.evnovia.pbj.runtime.UnknownFieldException;
import com.evnovia.pbj.runtime.jsonparser.JSONParser;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

/** Converts ContractID to and from JSON, in the way of BlockNodeConfigJsonCodec. */
public final class ContractIDJsonCodec implements JsonCodec<ContractID> {
    @Override
    public @NonNull ContractID parse(
            final @Nullable JSONParser.ObjContext root, final boolean strictMode, final int maxDepth, final int maxSize)
            throws ParseException {
        // The depth check sits outside the try, so this ParseException reaches the caller as is
        // rather than wrapped in another one.
        if (maxDepth < 0) throw new ParseException("Reached maximum allowed depth of nested messages");
        try {
            long temp_contractNum = 0;
            // Keys are read in order, so if contractNum appears twice the last value wins; any
            // other key is dropped unless strictMode is set.
            for (var pair : root.pair()) {
                if (pair.STRING().getText().equals("contractNum")) {
                    temp_contractNum = JsonTools.parseLong(pair.value());
                } else if (strictMode) {
                    throw new UnknownFieldException(pair.STRING().getText());
                }
            }
            return new ContractID(temp_contractNum);
        } catch (Exception e) {
            throw new ParseException(e);
        }
    }

    @Override
    public String toJSON(@NonNull final ContractID data, final String indent, final boolean inline) {
        // The default value is omitted, leaving an empty object.
        final String fieldLine = data.contractNum() == 0 ? "" : indent + "  " + JsonTools.field("contractNum", data.contractNum()) + "\n";
        // With inline true the opening brace gets no indent, as when the object follows a key on
        // the same line; the closing brace always takes indent.
        return (inline ? "{\n" : indent + "{\n") + fieldLine + indent + "}";
    }
}
