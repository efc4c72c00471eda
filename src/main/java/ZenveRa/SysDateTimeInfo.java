/*
 * Supplies only descriptive metadata for SYSDATETIME(): getDescription returns fixed markup giving
 * the title, a summary and a datetime output. No evaluation logic appears here.
 */
package ZenveRa;

public class SysDateTimeInfo
    extends BaseFunction
    implements FunctionInfo {
  @Override
  public String getDescription() {
    return
        "<rsb:info title='SYSDATETIME()' desc='Returns the current time " +
        "stamp as a datetime value of the database system. It is equal to " +
        "GETDATE and CURRENT_TIMESTAMP.'>" +

        "<ns prefix=SqlDate "
        + "        name=http://www.formatters.example/formatters/string />" +

        "<output desc='Returns the current time stamp of the database " +
        "system.' xs:type='datetime'/>" +

        "</rsb:info>";
  }
}
