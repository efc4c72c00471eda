package ZenveRa;

/** One column of a statement: its name, alias and table, or a literal value. */
public class ColumnDef {
  public String name;
  public String alias;
  public String table;
  public String dataType;
  public ColumnKind kind = ColumnKind.Column;
  /** The token the name was read from; quoted names are kept as written. */
  public Token nameToken;
  /** The literal of a Constant column, or the value of a name = value item. */
  public Token constantValue;

  public ColumnDef(String name) {
    this.name = name;
    this.nameToken = new Token(name, TokenType.Identifier);
  }

  /** A named item with the token it came from, which is also its value. */
  public ColumnDef(String name, String alias, Token token) {
    this.name = name;
    this.alias = alias;
    this.nameToken = token;
    this.constantValue = token;
  }

  public ColumnDef(String table, String name, String alias, String dataType) {
    this(name);
    this.table = table;
    this.alias = alias;
    this.dataType = dataType;
  }

  public ColumnDef copy() {
    ColumnDef c = new ColumnDef(name);
    copyTo(c);
    return c;
  }

  protected void copyTo(ColumnDef c) {
    c.name = name;
    c.alias = alias;
    c.table = table;
    c.dataType = dataType;
    c.kind = kind;
    c.nameToken = nameToken;
    c.constantValue = constantValue;
  }
}
