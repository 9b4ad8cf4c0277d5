package com.evnovia.node.internal.network.codec;

import com.evnovia.node.internal.network.BlockNodeConfig;
import com.evnovia.pbj.runtime.JsonCodec;
import com.evnovia.pbj.runtime.JsonTools;
import com.evnovia.pbj.runtime.ParseException;
import com.evnovia.pbj.runtime.UnknownFieldException;
import com.evnovia.pbj.runtime.jsonparser.JSONParser;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts BlockNodeConfig to and from JSON using camelCase field names. Unknown fields are never
 * kept: strict mode rejects them, and otherwise they are dropped.
 */
public final class BlockNodeConfigJsonCodec implements JsonCodec<BlockNodeConfig> {


    /**
     * Parse a BlockNodeConfig from a JSON object.
     *
     * @param root
     *         The JSON object to parse
     * @param strictMode
     *         If true, unknown fields will throw a parse exception. If false then unknown fields are ignored.
     * @param maxDepth
     *         remaining allowed depth of nested messages; parsing fails if negative
     * @param maxSize
     *         max size of data field
     * @return parsed value
     * @throws ParseException if the depth limit is exceeded or the object cannot be parsed
     */
    @Override
    public @NonNull BlockNodeConfig parse(
            final @Nullable JSONParser.ObjContext root, final boolean strictMode, final int maxDepth, final int maxSize)
            throws ParseException {
        if (maxDepth < 0) throw new ParseException("Reached maximum allowed depth of nested messages");
        // Any failure inside, including UnknownFieldException and a null root, is rethrown wrapped
        // in a new ParseException.
        try {
            // define record fields
            String temp_address = "";
            int temp_port = 0;
            int temp_priority = 0;
            Integer temp_maxMessageSizeBytes = null;
            // iterate over object fields
            for (var pair : root.pair()) {
                // A repeated key overwrites the earlier value, so the last one wins.
                switch (pair.STRING().getText()) {
                    case "address" ->
                        temp_address = JsonTools.unescape(JsonTools.checkSize("address", pair.value().STRING().getText(), maxSize));
                    case "port" -> temp_port = JsonTools.parseInteger(pair.value());
                    case "priority" -> temp_priority = JsonTools.parseInteger(pair.value());
                    // An explicit 0 stays 0, whereas an absent key leaves the field null.
                    case "maxMessageSizeBytes" -> temp_maxMessageSizeBytes = JsonTools.parseInteger(pair.value());
                    default -> { // ignore or error on unknown field
                        if (strictMode) {
                            throw new UnknownFieldException(pair.STRING().getText());
                        }
                    }
                }
            }
            // build and return record
            return new BlockNodeConfig(temp_address, temp_port, temp_priority, temp_maxMessageSizeBytes);
        } catch (Exception e) {
            // propagate exception up
            throw new ParseException(e);
        }
    }

    @Override
    public String toJSON(@NonNull final BlockNodeConfig data, final String indent, final boolean inline) {
        final StringBuilder sb = new StringBuilder();
        // When inline, the opening brace follows the caller's text without indent. The closing
        // brace is always indented.
        sb.append(inline ? "{\n" : indent + "{\n");
        final String childIndent = indent + "  ";
        final List<String> fieldLines = new ArrayList<>();
        // The empty address and zero port or priority are omitted, and parse restores them from
        // its defaults, so a round trip yields an equal record apart from unknown fields.
        if (!data.address().isEmpty()) {
            fieldLines.add(JsonTools.field("address", data.address()));
        }
        if (data.port() != 0) {
            fieldLines.add(JsonTools.field("port", data.port()));
        }
        if (data.priority() != 0) {
            fieldLines.add(JsonTools.field("priority", data.priority()));
        }
        // Written whenever the field is set, including 0, so a present zero survives a round trip.
        if (data.maxMessageSizeBytes() != null) {
            fieldLines.add(JsonTools.field("maxMessageSizeBytes", data.maxMessageSizeBytes()));
        }
        // A record with only default values prints as an empty object with no blank line.
        if (!fieldLines.isEmpty()) {
            sb.append(childIndent);
            sb.append(String.join(",\n" + childIndent, fieldLines));
            sb.append("\n");
        }
        sb.append(indent + "}");
        return sb.toString();
    }

}
