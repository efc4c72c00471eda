/*
 * Holds one XML namespace declaration as a prefix, a uri and a declared flag, and renders it as an
 * xmlns attribute. equals also accepts a plain string, so a namespace can be looked up by its uri
 * or by prefix:uri text.
 */
package ZenveRa;

/**
 *
 * Namespace represents an xmlns declaration. Example:
 *
 * <code>xmlns:prefix="uri"</code>
 */
public class Namespace extends AbstractElement {

  private String uri;
  private String prefix;
  private boolean declared;

  public Namespace() {
    // The default namespace starts with an empty uri and an empty prefix.
    this("", "");
  }

  public Namespace(String uri, String prefix) {
    this.uri = uri;
    this.prefix = prefix;
  }

  public String getUri() {
    return uri;
  }

  public String getPrefix() {
    return prefix;
  }

  public boolean isDeclared() {
    return declared;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public void setDeclared(boolean declared) {
    this.declared = declared;
  }

  @Override
  public boolean equals(Object search) {
    // A String with a colon matches prefix:uri, or the uri alone (a uri holds a colon too).
    // Other objects fall back to the superclass.
    if (search instanceof String){
      String text = (String) search;

      // With prefix "a" and uri "urn:x", both "a:urn:x" and "urn:x" match. A string that starts
      // with a colon (index 0) takes the uri-only branch.
      if (text.indexOf(":") > 0){
        return text.equals(prefix + ":" + uri) || text.equals(uri);
      }
      else {
        return text.equals(uri);
      }
    }

    return super.equals(search);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  @Override
  public String toString() {
    StringBuffer text = new StringBuffer();
    text.append("xmlns");

    // The prefix "xmlns" renders as a default declaration, xmlns="uri"; any other prefix p renders
    // as xmlns:p="uri".
    if (!prefix.equals("xmlns")) {
      text.append(":" + prefix);
    }

    text.append("=" + "\"" + uri + "\"");

    return text.toString();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  public boolean matchesUri(String search){
    return ByteUtil.matches(uri, search);
  }
}
