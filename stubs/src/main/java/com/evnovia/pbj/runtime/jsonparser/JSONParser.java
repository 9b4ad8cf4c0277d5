// Stand-in for the protobuf runtime library (com.evnovia.pbj.runtime), written from its callers.
package com.evnovia.pbj.runtime.jsonparser;

import com.evnovia.pbj.runtime.ParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * A small JSON reader giving the contexts the JSON codecs walk. A string's text is what stands
 * between its quotes, escapes not yet replaced (JsonTools.unescape does that).
 */
public final class JSONParser {
    /** A token's text. */
    public record Text(String getText) {}

    public record ObjContext(List<PairContext> pair) {}

    public record PairContext(Text STRING, ValueContext value) {}

    /**
     * One of: a string, an object, or NUMBER for a number, true, false or null. An array has none of
     * them: it is read past, as no field of these messages is repeated.
     */
    public record ValueContext(Text STRING, Text NUMBER, ObjContext obj) {}

    private final String json;
    private int i;

    private JSONParser(String json) {
        this.json = json;
    }

    /** Parses text holding one JSON object. */
    public static ObjContext parse(String json) throws ParseException {
        final JSONParser parser = new JSONParser(json);
        try {
            final ObjContext root = parser.obj();
            parser.skipSpace();
            if (parser.i == json.length()) {
                return root;
            }
        } catch (RuntimeException e) {
            throw new ParseException(e);
        }
        throw new ParseException("Unexpected text at " + parser.i);
    }

    private ObjContext obj() {
        expect('{');
        final List<PairContext> pairs = new ArrayList<>();
        if (!eat('}')) {
            do {
                final Text key = string();
                expect(':');
                pairs.add(new PairContext(key, value()));
            } while (eat(','));
            expect('}');
        }
        return new ObjContext(pairs);
    }

    private ValueContext value() {
        skipSpace();
        final char c = json.charAt(i);
        if (c == '{') {
            return new ValueContext(null, null, obj());
        } else if (c == '"') {
            return new ValueContext(string(), null, null);
        } else if (eat('[')) {
            if (!eat(']')) {
                do {
                    value();
                } while (eat(','));
                expect(']');
            }
            return new ValueContext(null, null, null);
        }
        final int start = i;
        while (i < json.length() && "+-.0123456789eEtruefalsn".indexOf(json.charAt(i)) >= 0) {
            i++;
        }
        if (i == start) {
            throw new IllegalArgumentException("Unexpected '" + c + "' at " + i);
        }
        return new ValueContext(null, new Text(json.substring(start, i)), null);
    }

    private Text string() {
        expect('"');
        final int start = i;
        while (json.charAt(i) != '"') {
            i += json.charAt(i) == '\\' ? 2 : 1;
        }
        return new Text(json.substring(start, i++));
    }

    private void skipSpace() {
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
            i++;
        }
    }

    private boolean eat(char c) {
        skipSpace();
        if (i < json.length() && json.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!eat(c)) {
            throw new IllegalArgumentException("Expected '" + c + "' at " + i);
        }
    }
}
