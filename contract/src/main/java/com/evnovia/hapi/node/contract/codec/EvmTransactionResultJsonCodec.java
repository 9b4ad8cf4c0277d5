/*
 * Turns an EvmTransactionResult into indented JSON text and back. parse walks the keys of a parsed
 * object: the four message fields go to the JSON codecs of AccountID, ContractID,
 * InternalCallContext and HookId, and bytes, string and long values are read through JsonTools.
 * toJSON collects one text line per set field and joins them with commas. A field left out on
 * output comes back from parse as the same default.
 */
package com.evnovia.hapi.node.contract.codec;

import com.evnovia.hapi.node.base.AccountID;
import com.evnovia.hapi.node.base.ContractID;
import com.evnovia.hapi.node.base.HookId;
import com.evnovia.hapi.node.contract.EvmTransactionResult;
import com.evnovia.hapi.node.contract.InternalCallContext;
import com.evnovia.pbj.runtime.JsonCodec;
import com.evnovia.pbj.runtime.JsonTools;
import com.evnovia.pbj.runtime.ParseException;
import com.evnovia.pbj.runtime.UnknownFieldException;
import com.evnovia.pbj.runtime.io.buffer.Bytes;
import com.evnovia.pbj.runtime.jsonparser.JSONParser;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts EvmTransactionResult to and from JSON, in the way of BlockNodeConfigJsonCodec: unknown fields are
 * rejected in strict mode and dropped otherwise. Nested messages are parsed with one less depth.
 */
public final class EvmTransactionResultJsonCodec implements JsonCodec<EvmTransactionResult> {
    @Override
    public @NonNull EvmTransactionResult parse(
            final @Nullable JSONParser.ObjContext root, final boolean strictMode, final int maxDepth, final int maxSize)
            throws ParseException {
        // Thrown outside the try, so it is not wrapped; each nested parse checks its own reduced
        // depth, so a too-deep tree fails in the innermost call.
        if (maxDepth < 0) throw new ParseException("Reached maximum allowed depth of nested messages");
        try {
            // define record fields
            AccountID temp_senderId = null;
            ContractID temp_contractId = null;
            // Absent keys keep these defaults: null for messages, empty bytes, an empty string and
            // zero, the same values toJSON leaves out.
            Bytes temp_resultData = Bytes.EMPTY;
            String temp_errorMessage = "";
            long temp_gasUsed = 0;
            InternalCallContext temp_internalCallContext = null;
            HookId temp_executedHookId = null;
            // iterate over object fields
            for (var pair : root.pair()) {
                // A repeated key overwrites the earlier value, so the last occurrence wins.
                switch (pair.STRING().getText()) {
                    case "senderId" -> temp_senderId = AccountID.JSON.parse(pair.value().obj(), strictMode, maxDepth - 1, maxSize);
                    case "contractId" -> temp_contractId = ContractID.JSON.parse(pair.value().obj(), strictMode, maxDepth - 1, maxSize);
                    // The raw string is checked against maxSize before it is decoded, so an
                    // oversized value fails without being turned into bytes.
                    case "resultData" ->
                        temp_resultData = JsonTools.parseBytes(JsonTools.checkSize("resultData", pair.value().STRING().getText(), maxSize));
                    // The size is checked on the escaped text, before unescape runs.
                    case "errorMessage" ->
                        temp_errorMessage = JsonTools.unescape(JsonTools.checkSize("errorMessage", pair.value().STRING().getText(), maxSize));
                    case "gasUsed" -> temp_gasUsed = JsonTools.parseLong(pair.value());
                    case "internalCallContext" ->
                        temp_internalCallContext = InternalCallContext.JSON.parse(pair.value().obj(), strictMode, maxDepth - 1, maxSize);
                    case "executedHookId" -> temp_executedHookId = HookId.JSON.parse(pair.value().obj(), strictMode, maxDepth - 1, maxSize);
                    default -> { // ignore or error on unknown field
                        if (strictMode) {
                            throw new UnknownFieldException(pair.STRING().getText());
                        }
                    }
                }
            }
            return new EvmTransactionResult(temp_senderId, temp_contractId, temp_resultData, temp_errorMessage,
                    temp_gasUsed, temp_internalCallContext, temp_executedHookId);
        } catch (Exception e) {
            // Every failure inside the loop is wrapped in a new ParseException, including
            // UnknownFieldException and errors from nested parses.
            throw new ParseException(e);
        }
    }

    @Override
    public String toJSON(@NonNull final EvmTransactionResult data, final String indent, final boolean inline) {
        final StringBuilder sb = new StringBuilder();
        // With inline true the opening brace gets no indent, as when the object follows a key on
        // the same line.
        sb.append(inline ? "{\n" : indent + "{\n");
        final String childIndent = indent + "  ";
        final List<String> fieldLines = new ArrayList<>();
        // Unset messages and zero or empty values are omitted; parse restores them from its defaults.
        if (data.senderId() != null) {
            // Nested objects are written inline at childIndent, so each closing brace lines up
            // with the sibling field lines.
            fieldLines.add("\"senderId\": " + AccountID.JSON.toJSON(data.senderId(), childIndent, true));
        }
        if (data.contractId() != null) {
            fieldLines.add("\"contractId\": " + ContractID.JSON.toJSON(data.contractId(), childIndent, true));
        }
        if (data.resultData().length() != 0) {
            fieldLines.add(JsonTools.field("resultData", data.resultData()));
        }
        if (!data.errorMessage().isEmpty()) {
            fieldLines.add(JsonTools.field("errorMessage", data.errorMessage()));
        }
        if (data.gasUsed() != 0) {
            fieldLines.add(JsonTools.field("gasUsed", data.gasUsed()));
        }
        if (data.internalCallContext() != null) {
            fieldLines.add("\"internalCallContext\": " + InternalCallContext.JSON.toJSON(data.internalCallContext(), childIndent, true));
        }
        if (data.executedHookId() != null) {
            fieldLines.add("\"executedHookId\": " + HookId.JSON.toJSON(data.executedHookId(), childIndent, true));
        }
        // Example: with only senderId and gasUsed set, the output is the brace and a newline, then
        // childIndent and the senderId object, a comma and newline, then childIndent and the
        // gasUsed field, a newline, and finally indent and the closing brace. With no fields set
        // it is just two braces on separate lines.
        if (!fieldLines.isEmpty()) {
            sb.append(childIndent);
            sb.append(String.join(",\n" + childIndent, fieldLines));
            sb.append("\n");
        }
        sb.append(indent + "}");
        return sb.toString();
    }
}
