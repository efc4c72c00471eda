/*
 * Formatter that compares an attribute's numeric value with a threshold parameter and returns one
 * of two strings. describe returns the markup that lists its inputs and output.
 */
package ZenveRa;

public class GreaterThanFormatter extends BaseFunction2 implements FunctionInfo {

  public String describe() {
    return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this)
        + "(value[, ifgreater][, ifnotgreater])]' desc='Returns true (or ifgreater) if the attribute value is greater than the parameter value, false (or ifnotgreater) otherwise.'>"
        + "<ns prefix=Math             name=http://www.formatters.example/formatters/math />"
        + "<input name='value' desc='The numeric value to compare with the attribute value.' required='true' />"
        + "<input name='ifgreater'    desc='The optional value returned if the attribute value is greater than the parameter value.' default='true'  />"
        + "<input name='ifnotgreater' desc='The optional value returned if the attribute value is not greater than the parameter value.' default='false' />"
        + "<output desc='The string true/false or ifgreater/ifnotgreater as described.'/>"
        + "</rsb:info>";
  }
  
  @Override
  public String evaluate(String attr, String[] parms) throws SqlException {

    // The threshold is required; an optional second and third parameter replace the default "true"
    // and "false" results.
    if (parms.length < 1){
      throw new SqlException(StringUtils.getClassName(this), "You must set one parameter.");
    }

    // Both sides are parsed as doubles, with 0.0 passed as the fallback for text that is not
    // numeric.
    double value = StringUtils.toDouble(attr, 0.0);
    double threshold = StringUtils.toDouble(parms[0], 0.0);

    String ifYes = "true";
    String ifNo = "false";

    if (parms != null && parms.length > 1){
      ifYes = parms[1];
    }

    if (parms != null && parms.length > 2){
      ifNo = parms[2];
    }

    // The comparison is strict: attr "3" with parms {"3"} gives "false", while attr "5" with parms
    // {"3", "yes", "no"} gives "yes".
    return value > threshold ? ifYes : ifNo;
  }
}
