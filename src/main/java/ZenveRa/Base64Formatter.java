/*
 * A formatter that base64-encodes an attribute value through StringUtils; describe returns markup
 * that documents its usage.
 */
package ZenveRa;

public class Base64Formatter extends BaseFunction2 implements FunctionInfo
{
    public String describe()
    {
        return "<rsb:info title = '[rss:attr | base64encode()]'" + 
               " desc='Converts the attribute value to a base 64 encoded string.'>" + 
               "<ns prefix=" + "String" +  "         name=http://www.vendor.example/formatters/string" + " />" +
               "<output desc='The result of base 64 encoding.'/>" +
               "</rsb:info>";
    }

    @Override
    public String format(String value, String[] parameters) throws SqlException
    {
        // Null or empty input returns "" without encoding.
        if(StringUtils.isNullOrEmpty(value))
        {
            return "";
        }
        
        return StringUtils.base64Encode(value);
    }
}
