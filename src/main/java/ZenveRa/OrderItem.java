package ZenveRa;

/** One ORDER BY key: the token read, the column name it stands for, and the direction. */
public class OrderItem {
  public Token column;
  public String name;
  public SortOrder order;

  public OrderItem(Token column, SortOrder order) {
    this.column = column;
    this.name = column.text;
    this.order = order;
  }
}
