/*
 * Holds shared empty arrays and byte, char and string forms of line-break, space, tab and colon
 * characters. It also reads the line separator and Java version from system properties once, when
 * the class loads.
 */
package ZenveRa;

import java.io.File;

public class TextConstants {
    public static final byte [] EMPTY_BYTES = {
    };
    public static final char [] EMPTY_CHARS = {
    };
    public static final String EMPTY_STRING = "";

    public static final char CR = 13;
    public static final char LF = 10;
    public static final char SPACE = 32;
    public static final char TAB = 9;
    public static final char COLON = ':';

    public static final byte CR_BYTE = 13;
    public static final byte LF_BYTE = 10;
    public static final byte SPACE_BYTE = 32;
    public static final byte TAB_BYTE = 9;
    public static final byte COLON_BYTE = ':';

    public static final String CR_STRING = "\r";
    public static final String LF_STRING = "\n";
    public static final String COLON_STRING = ":";
    public static final String CRLF = "\r\n";

    public static final byte [] CR_ARRAY = {
        CR_BYTE
    };
    public static final byte [] LF_ARRAY = {
        LF_BYTE
    };
    public static final byte [] SPACE_ARRAY = {
        SPACE_BYTE
    };
    public static final byte [] TAB_ARRAY = {
        TAB_BYTE
    };
    public static final byte [] CRLF_ARRAY = {
        CR_BYTE,
        LF_BYTE
    };
    public static final byte [] DOUBLE_CRLF_ARRAY = {
        CR_BYTE,
        LF_BYTE,
        CR_BYTE,
        LF_BYTE
    };

    public static final String FILE_SEPARATOR = File.separator;

    public static String lineSeparator = readLineSeparator();
    /**
     * Declared after lineSeparator because static fields initialize in text order. It is computed
     * once, so a later assignment to lineSeparator does not change it.
     */
    public static final byte [] lineSeparatorBytes =
        Encoding.toBytes(lineSeparator);

    public static String platformVersion = readJdkVersion();

    public static String readLineSeparator() {
        // Falls back to CRLF when the line.separator property is absent.
        return System.getProperty("line.separator", CRLF);
    }

    public static String readJdkVersion() {
        String version = System.getProperty("java.version", "1.1");
        // Everything up to and including the first dot is dropped: "1.8.0_202" gives "JDK8.0_202",
        // the default "1.1" gives "JDK1", and a version with no dot, such as "21", gives "JDK21".
        return "JDK" + version.substring(version.indexOf('.') + 1);
    }

    public static String getPlatformName() {
        return "Java";
    }
}
