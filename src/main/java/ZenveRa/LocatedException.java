package ZenveRa;

/**
 * <p>Additional information about the location of a SQL exception
 *
 */

class LocatedException extends SqlException {

  String file = "";
  int line = 0;
  XmlElement context;

	/**
	 * Get the string corresponding to the location of a token.
	 * 
	 * @param token
	 *            Token at the location.
	 * @return File name and line, or an empty string when the token is null
	 *         or has no file.
	 */

  public static String locationOf(XmlElement token) {
    String ret = "";

		if (token != null && token.source != null && token.source.path != null) {
			ret = "\n File: " + LocalPath.toText(token.source.path)
          + "\n Line: "
          + (token.line - token.source.lineOffset);
    }

    return ret;
  }


  /**
   * Initialize a new SqlException with location information.
   * @param errorCode The error code.
   * @param errorString The information about the error.
   * @param token the token related to this exception
   */

	public LocatedException(String errorCode, String errorString, XmlElement token) {
		super(errorCode, errorString, locationOf(token));

		// File and line keep their defaults, an empty string and 0, when there is no token or
		// source.
		if (token != null && token.source != null) {
			file = LocalPath.toText(token.source.path);
			line = token.line - token.source.lineOffset;
		}

		this.context = token;
	}

  public String formatMessage(String code
      , String message, XmlElement context) {
    // Uses the stored file and line; the context parameter is not read.
    String ret = "";

    ret += "\n<br><b>Code:</b>" + code + "<br>";
    ret += "\n<br><b>File: </b>" + file + "<br>";
    ret += "\n<br><b>Line: </b>" + line + "<br>";
    ret += "\n<br><b>Message: </b>" + message + "<br>";
    return ret;
  }
}
