/*
 * Reads and writes a HookId as a JSON object with one key, id. parse fills a local that starts at
 * 0 from a parsed object tree. toJSON writes an empty object when the id is zero, and parse then
 * leaves the default of 0 in place.
 */
package com.evnovia.hapi.node.base.codec;

import com.evnovia.hapi.node.base.HookId;
import com.evnovia.pbj.runtime.JsonCodec;
import com.evnovia.pbj.runtime.JsonTools;
import com.evnovia.pbj.runtime.ParseException;
import com.evnovia.pbj.runtime.UnknownFieldException;
import com.evnovia.pbj.runtime.jsonparser.JSONParser;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

/** Converts HookId to and from JSON, in the way of BlockNodeConfigJsonCodec. */
public final class HookIdJsonCodec implements JsonCodec<HookId> {
    @Override
    public @NonNull HookId parse(
            final @Nullable JSONParser.ObjContext root, final boolean strictMode, final int maxDepth, final int maxSize)
            throws ParseException {
        // The depth check sits outside the try, so this ParseException reaches the caller as is
        // rather than wrapped in another one.
        if (maxDepth < 0) throw new ParseException("Reached maximum allowed depth of nested messages");
        try {
            long temp_id = 0;
            // Keys are read in order, so if id appears twice the last value wins; any other key is
            // dropped unless strictMode is set.
            for (var pair : root.pair()) {
                if (pair.STRING().getText().equals("id")) {
                    temp_id = JsonTools.parseLong(pair.value());
                } else if (strictMode) {
                    throw new UnknownFieldException(pair.STRING().getText());
                }
            }
            return new HookId(temp_id);
        } catch (Exception e) {
            throw new ParseException(e);
        }
    }

    @Override
    public String toJSON(@NonNull final HookId data, final String indent, final boolean inline) {
        // The default value is omitted, leaving an empty object.
        final String fieldLine = data.id() == 0 ? "" : indent + "  " + JsonTools.field("id", data.id()) + "\n";
        // With inline true the opening brace gets no indent, as when the object follows a key on
        // the same line; the closing brace always takes indent.
        return (inline ? "{\n" : indent + "{\n") + fieldLine + indent + "}";
    }
}
