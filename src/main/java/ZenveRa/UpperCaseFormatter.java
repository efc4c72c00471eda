/*
 * Formatter that upper-cases the input value; getInfo returns its fixed descriptor text.
 */
package ZenveRa;

public class UpperCaseFormatter extends FormatterBase implements FunctionInfo
{
    public String getInfo() {
        return "<rsb:info title='[rss:attr | toupper()]' desc='Returns the string represented by the attribute value with all characters converted to uppercase.'><ns prefix=String         name=http://www.formatters.example/formatters/string /><output desc='An uppercase version of the attribute value.'/></rsb:info>";
    }
    
    @Override
    public String format(final String value, final String[] parameters) throws SqlException {
        // Parameters are ignored; String.toUpperCase() follows the default locale's rules, and a
        // null value throws NullPointerException.
        return value.toUpperCase();
    }
}
