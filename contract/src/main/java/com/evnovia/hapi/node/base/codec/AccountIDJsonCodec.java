/*
 * Reads and writes an AccountID as a JSON object with one key, accountNum. parse fills a local
 * that starts at 0 from a parsed object tree. toJSON writes an empty object when the number is
 * zero, and parse then leaves the default of 0 in place.
 */
package com.evnovia.hapi.node.base.codec;

import com.evnovia.hapi.node.base.AccountID;
import com.evnovia.pbj.runtime.JsonCodec;
import com.evnovia.pbj.runtime.JsonTools;
import com.evnovia.pbj.runtime.ParseException;
import com.evnovia.pbj.runtime.UnknownFieldException;
import com.evnovia.pbj.runtime.jsonparser.JSONParser;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

/** Converts AccountID to and from JSON, in the way of BlockNodeConfigJsonCodec. */
public final class AccountIDJsonCodec implements JsonCodec<AccountID> {
    @Override
    public @NonNull AccountID parse(
            final @Nullable JSONParser.ObjContext root, final boolean strictMode, final int maxDepth, final int maxSize)
            throws ParseException {
        // The depth check sits outside the try, so this ParseException reaches the caller as is
        // rather than wrapped in another one.
        if (maxDepth < 0) throw new ParseException("Reached maximum allowed depth of nested messages");
        try {
            long temp_accountNum = 0;
            // Keys are read in order, so if accountNum appears twice the last value wins; any
            // other key is dropped unless strictMode is set.
            for (var pair : root.pair()) {
                if (pair.STRING().getText().equals("accountNum")) {
                    temp_accountNum = JsonTools.parseLong(pair.value());
                } else if (strictMode) {
                    throw new UnknownFieldException(pair.STRING().getText());
                }
            }
            return new AccountID(temp_accountNum);
        } catch (Exception e) {
            throw new ParseException(e);
        }
    }

    @Override
    public String toJSON(@NonNull final AccountID data, final String indent, final boolean inline) {
        // The default value is omitted, leaving an empty object.
        final String fieldLine = data.accountNum() == 0 ? "" : indent + "  " + JsonTools.field("accountNum", data.accountNum()) + "\n";
        // With inline true the opening brace gets no indent, as when the object follows a key on
        // the same line; the closing brace always takes indent.
        return (inline ? "{\n" : indent + "{\n") + fieldLine + indent + "}";
    }
}
