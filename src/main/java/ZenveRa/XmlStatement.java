package ZenveRa;

/** A request given as an XML document instead of SQL; the text is kept as it is. */
class XmlStatement extends SelectQuery {
  public String xml;

  public XmlStatement(String xml) {
    this.xml = xml;
  }
}
