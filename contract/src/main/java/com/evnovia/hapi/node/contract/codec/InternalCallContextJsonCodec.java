/*
 * Reads and writes an InternalCallContext as a JSON object whose only recognised key is callData.
 * parse walks the parsed object's pairs, keeps the last callData value it meets and builds the
 * record from it; toJSON prints that one field unless it is empty.
 */
package com.evnovia.hapi.node.contract.codec;

import com.evnovia.hapi.node.contract.InternalCallContext;
import com.evnovia.pbj.runtime.JsonCodec;
import com.evnovia.pbj.runtime.JsonTools;
import com.evnovia.pbj.runtime.ParseException;
import com.evnovia.pbj.runtime.UnknownFieldException;
import com.evnovia.pbj.runtime.io.buffer.Bytes;
import com.evnovia.pbj.runtime.jsonparser.JSONParser;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

/** Converts InternalCallContext to and from JSON, in the way of BlockNodeConfigJsonCodec. */
public final class InternalCallContextJsonCodec implements JsonCodec<InternalCallContext> {
    @Override
    public @NonNull InternalCallContext parse(
            final @Nullable JSONParser.ObjContext root, final boolean strictMode, final int maxDepth, final int maxSize)
            throws ParseException {
        // Only a negative depth is rejected, and this happens before any pair is read.
        if (maxDepth < 0) throw new ParseException("Reached maximum allowed depth of nested messages");
        try {
            // Stays empty when the object has no callData key.
            Bytes temp_callData = Bytes.EMPTY;
            for (var pair : root.pair()) {
                if (pair.STRING().getText().equals("callData")) {
                    // The text is size-checked against maxSize before it is decoded.
                    temp_callData = JsonTools.parseBytes(JsonTools.checkSize("callData", pair.value().STRING().getText(), maxSize));
                } else if (strictMode) {
                    throw new UnknownFieldException(pair.STRING().getText());
                }
            }
            return new InternalCallContext(temp_callData);
        } catch (Exception e) {
            // Every failure, including an unknown key in strict mode, reaches the caller as a
            // ParseException.
            throw new ParseException(e);
        }
    }

    @Override
    public String toJSON(@NonNull final InternalCallContext data, final String indent, final boolean inline) {
        // The default value is omitted, leaving an empty object.
        final String fieldLine = data.callData().length() == 0 ? "" : indent + "  " + JsonTools.field("callData", data.callData()) + "\n";
        // With inline the opening brace gets no indent, so an empty callData with indent "" gives
        // "{\n}".
        return (inline ? "{\n" : indent + "{\n") + fieldLine + indent + "}";
    }
}
