/*
 * A formatter that reports whether a value's letters are all lowercase, returning caller-chosen
 * strings instead of true or false. describe returns markup that documents the two optional inputs
 * and their defaults. format does the test by scanning the characters.
 */
package ZenveRa;

public class LowerCaseFormatter extends BaseFunction2 implements FunctionInfo
{
    public String describe()
    {
        return "<rsb:info title='[rss:attr | islower([iflower][, ifnotlower])]'" + 
               "desc='Returns true (or iflower) if all letters in the attribute value are lowercase " +
               "and there is at least one character that is a letter, false (or ifnotlower) otherwise.'>" + 
               "<ns prefix=" + "String" +  "         name=http://www.vendor.example/formatters/string" + " />" +
               "<input name='iflower' desc='The optional value returned if the attribute value is lowercase.' default= '"  + "true" + "' />" +
               "<input name='ifnotlower' desc='The optional value returned if the attribute value is not lowercase.' default= '" +  "false" + "' />" +
               "<output desc='The string true/false or iflower/ifnotlower as described.'/>" +
               "</rsb:info>";
    }


    @Override
    public String format(String str, String [] params) throws SqlException
    {
        String iflower = "true";
        String ifnotlower = "false";

        // The first parameter replaces "true" and the second replaces "false"; any further
        // parameters are ignored.
        if (params != null && params.length > 0)
        {
            iflower = params[0];
        }

        if (params != null && params.length > 1)
        {
            ifnotlower = params[1];
        }

        // Null or empty input has no letters, so it counts as not lowercase.
        if(StringUtils.isNullOrEmpty(str))
        {
            return ifnotlower;
        }

        // Every letter must be lowercase, and there must be at least one letter; digits, spaces
        // and punctuation are passed over, e.g. "abc1" gives iflower and "123" ifnotlower.
        boolean hasLetter = false;
        for(int i = 0; i < str.length(); i++)
        {
            if (Character.isLetter(str.charAt(i)))
            {
                if (!Character.isLowerCase(str.charAt(i)))
                {
                    return ifnotlower;
                }
                hasLetter = true;
            }
        }
        
        return hasLetter ? iflower : ifnotlower;
    }
}
