/*
 * Implements the QUOTENAME function by wrapping one string in delimiters and doubling each closing
 * delimiter inside it. getDescription returns a fixed markup string describing the inputs and
 * output, and quoteName does the work.
 */
package ZenveRa;

public class QuoteNameFunction
    extends BaseQuoteFunction
    implements FunctionInfo {
  public String getDescription() {
    return
        "<rsb:info title='QUOTENAME(character_string [, quote_character])' " +
        "desc='Returns a valid SQL Server-delimited identifier by adding " +
        "the necessary delimiters to the specified Unicode string.'>" +

        "<ns prefix=SqlString " +
        "        name=http://www.formatters.example/formatters/string />" +

        "<input name='character_string' desc='The string of Unicode " +
        "character data. The string is limited to 128 characters. " +
        "Inputs greater than 128 characters return null.' req='true' />" +

        "<input name='quote_character' desc='The optional single " +
        "character to be used as the delimiter. Can be a single " +
        "quotation mark, a left or right bracket, or a double " +
        "quotation mark. If quote_character is not specified brackets " +
        "are used.' />" +

        "<output desc='The quoted string.'/>" +

        "</rsb:info>";
  }

  @Override
  public String quoteName(String[] arguments)
      throws SqlException {
    // Check parameters

    if (arguments.length < 1) {
      throw Messages.exception(StringUtils.getClassName(this),
                                            "At least one parameter is required.", new Object[0]);
    }

    if (arguments.length > 2) {
      throw Messages.exception(StringUtils.getClassName(this),
                                            "You must set two parameters.", new Object[0]);
    }

    // A missing, empty or over-128-character name yields null rather than an error, as the
    // description promises.
    if (arguments[0] == null || arguments[0].length() <= 0 ||
        arguments[0].length() > 128) {
      return null;
    }

    String name = arguments[0];
    // Brackets are the default, and only the first character of the second argument is used. A
    // null or empty second argument keeps brackets.
    char quote = ']';

    if (arguments.length > 1 && arguments[1] != null &&
        arguments[1].length() > 0) {
      quote = arguments[1].charAt(0);
    }

    // An opening bracket is treated as a closing one, so the pair is written as [ ] and only ]
    // gets doubled.
    if (quote == '[') {
      quote = ']';
    }

    // Quote string

    StringBuffer sb = new StringBuffer();

    // Other delimiters are used on both sides; for example ( gives (x(.
    if (quote == ']') {
      sb.append('[');
    }
    else {
      sb.append(quote);
    }

    for (int i = 0; i < name.length(); i++) {
      char ch = name.charAt(i);

      // Doubling escapes the delimiter. With brackets, ab]c becomes [ab]]c], and with a double
      // quote, a"b becomes "a""b".
      if (ch == quote) {
        sb.append(ch).append(ch);
      }
      else {
        sb.append(ch);
      }
    }

    sb.append(quote);

    return sb.toString();
  }
}
