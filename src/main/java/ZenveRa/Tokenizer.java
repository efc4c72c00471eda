/*
 * Breaks expression text into tokens one at a time. Each nextToken call skips whitespace, reads
 * one token starting at position and records its type. Callers read getTokenType and getPosition
 * right after the call that produced the token.
 */
package ZenveRa;

/**
 * Splits an Expression's text into operators (type 1), numbers and true/false (type 2) and quoted
 * strings (type 3, kept with their quotes); anything else is type 4. nextToken gives "" at the end.
 */
class Tokenizer {
    /**
     * Two-character operators come before one-character ones because the first prefix match wins:
     * for "a<=b" the loop returns "<=" rather than "<" followed by "=".
     */
    private static final String[] OPERATORS = {"**", "<=", ">=", "==", "!=", "=~", "=#", "&&", "||",
        "(", ")", "-", "!", "~", "*", "/", "%", "\\", "+", "<", ">", "&", "^", "|"};
    private final String text;
    private int position;
    private int tokenType;

    Tokenizer(String text, int flags) {
        this.text = text;
    }

    int getTokenType() {
        return tokenType;
    }

    int getPosition() {
        return position;
    }

    String nextToken() throws ParseException {
        while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
            position++;
        }
        // At the end of the text "" is returned and tokenType keeps the type of the previous
        // token.
        if (position >= text.length()) {
            return "";
        }
        int start = position;
        char c = text.charAt(position);
        if (c == '\'' || c == '"') {
            tokenType = 3;
            for (position++; position < text.length() && text.charAt(position) != c; position++) {
                // A backslash skips the character after it, so in 'it\'s' the escaped quote does
                // not end the string.
                if (text.charAt(position) == '\\') {
                    position++;
                }
            }
            if (position >= text.length()) {
                // The error carries the position of the opening quote.
                throw new ParseException(start, "Unterminated string.");
            }
            return text.substring(start, ++position);
        }
        if (Character.isDigit(c) || c == '.') {
            tokenType = 2;
            // Digits and dots are taken together without checking their form, so "1.2.3" or a lone
            // "." is one number token.
            while (position < text.length() && (Character.isDigit(text.charAt(position)) || text.charAt(position) == '.')) {
                position++;
            }
            return text.substring(start, position);
        }
        for (String op : OPERATORS) {
            if (text.startsWith(op, position)) {
                tokenType = 1;
                position += op.length();
                return op;
            }
        }
        while (position < text.length() && Character.isLetterOrDigit(text.charAt(position))) {
            position++;
        }
        // When the first character is neither a letter nor a digit, as with '$', Math.max still
        // takes that one character, so every call advances position.
        String word = text.substring(start, Math.max(position, start + 1));
        position = start + word.length();
        tokenType = word.equalsIgnoreCase("true") || word.equalsIgnoreCase("false") ? 2 : 4;
        return word;
    }
}
