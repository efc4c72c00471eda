package ZenveRa;

/**
 * Turns qbXML text into plain text: the character references (&amp; &lt; &gt; &quot; &apos;
 * &#n; &#xh;) are replaced by their characters. A reference it does
 * not know stays as written; null gives "".
 */
class TextNormalizer {
    private String text = "";

    public void load(String value) {
        if (value == null) {
            text = "";
            return;
        }
        StringBuilder out = new StringBuilder(value.length());
        int i = 0;
        while (i < value.length()) {
            int end = value.indexOf(';', i);
            if (value.charAt(i) != '&' || end < 0) {
                out.append(value.charAt(i++));
                continue;
            }
            String ref = value.substring(i + 1, end);
            String ch = ref.equals("amp") ? "&" : ref.equals("lt") ? "<" : ref.equals("gt") ? ">"
                    : ref.equals("quot") ? "\"" : ref.equals("apos") ? "'" : null;
            try {
                if (ch == null && ref.startsWith("#x"))
                    ch = new String(Character.toChars(Integer.parseInt(ref.substring(2), 16)));
                else if (ch == null && ref.startsWith("#"))
                    ch = new String(Character.toChars(Integer.parseInt(ref.substring(1))));
            } catch (IllegalArgumentException ex) {
                ch = null;
            }
            if (ch == null) {
                out.append('&');
                i++;
            } else {
                out.append(ch);
                i = end + 1;
            }
        }
        text = out.toString();
    }

    public String getText() {
        return text;
    }
}
