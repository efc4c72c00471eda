package ZenveRa;

/**
 * MxLookup is a class for getting MX records for email addresses.
 *
 */
public class MxLookup extends ResolverBase {

  private String mailServer = "";
  private String queryName = "";

  protected int requestId = 1;
  private int activeRequestId = 0;
  private String statusText = "";
  private String failure = null;
  private ResultListener listener = null;

  /**
   * Create an MxLookup.
   *
   * @param listenerObject Passed to the resolver; also notified of results if it
   * is a ResultListener.
   * @param context Passed to the resolver.
   */
  public MxLookup(Object listenerObject, Object context) {
    super(listenerObject, context);

		if (listenerObject instanceof ResultListener)
			listener = (ResultListener) listenerObject;

    try {
      // A rejected timeout is ignored and the resolver's own setting stays.
      setTimeout(53);
		}
		catch (StatusException se) { }
  }

//--------------- API -------------------

	/**
	 * Resolve the MX record of the specified host or e-mail address. A null
	 * or empty value clears the state and stops the client.
	 * 
	 * @param host
	 *            The address to check.
	 */

	public void lookup(String host) throws StatusException {

    synchronized (lock) {
      // A null or empty host resets state and stops the client; errors from stopping are ignored.
      if (host == null || host.length() == 0) {
        mailServer = "";
        statusText = "";
        activeRequestId = 0;

        try {
          setActive(false);
        }
        catch (StatusException se) {
        }

        return;
      }

      // If we are currently processing a request here, complain!
      if (activeRequestId != 0)
        throw new StatusException(530, "Busy performing current action.");
      failure = null;

      // Only one request may wait at a time. With a zero timeout no ID is recorded, so the wait
      // loop below exits at once and the method returns after sending.
      if (timeout > 0) {
        activeRequestId = requestId;
      }
    }

    // Reset the data members.

    mailServer = "";
    statusText = "";

    // +--------------------------------------------------+
    // | We will create a DNS query for MX servers and    |
    // | send it to the server.                           |
    // +--------------------------------------------------+

    queryName = host;

    // Only text after the last '@' is queried; with no '@' the whole host is used. The label
    // copies index qname by host character positions, so each character must map to one byte.
    byte[] qname = ByteUtil.toBytes(host);

    // Truncate to domain.

    int nameStart = host.lastIndexOf('@') + 1;

    // 12 header bytes, the encoded name with its terminator, and the query
    // type and class.

    byte[] query = new byte[13 + host.length() - nameStart + 5];

    int pos = 0;

    // QID - Set it differently each time so that we can receive distinct responses.
    query[pos++] = (byte) (requestId >> 8);
    query[pos++] = (byte) (requestId & 0xff);

    // 0 - QR, OpCode = 0,AA,TC,RD
    query[pos++] = (byte) 1;
    // 0 - RA,z,AD,CD,RCODE
    query[pos++] = (byte) 0;

    // Question count = 1
    query[pos++] = (byte) 0;
    query[pos++] = (byte) 1;
    // Answer count = 0
    query[pos++] = (byte) 0;
    query[pos++] = (byte) 0;
    // Authority count = 0
    query[pos++] = (byte) 0;
    query[pos++] = (byte) 0;
    // Additional count = 0
    query[pos++] = (byte) 0;
    query[pos++] = (byte) 0;

    // Each label is written as a length byte followed by its characters, e.g. example.com becomes
    // 7 example 3 com. When no dot remains, pos0 is -1 and nameStart becomes 0, which ends the
    // loop.
    do {
      // Get the next dot.

      int pos0 = host.indexOf('.', nameStart);

      // If there are no more dots, get the rest of the host.
      int nl;

      if (pos0 == -1)
        nl = host.length() - nameStart;
      else
        nl = pos0 - nameStart;

      // Append the character string.

      query[pos++] = (byte) nl;
      System.arraycopy(qname, nameStart, query, pos, nl);
      pos += nl;

      // Skip the dot.

      nameStart = pos0 + 1;

    } while (nameStart != 0);

    // Add the end zero-byte.

    query[pos++] = 0;

    // Query type MX (15), then class Internet (1).

    query[pos++] = 0;
    query[pos++] = 15;
    query[pos++] = 0;
    query[pos++] = 1;

    // Increment the ID for communication with the DNS server.
    requestId++;

    // Wrap around if the ID would go negative.

    requestId &= 0x7fff;

    // Be sure there is never an id of zero, since zero is used as an error flag.

    if (requestId == 0)
      requestId++;

    try {
      // The start time is taken before activating and sending, so both count against the timeout.
      long start = System.currentTimeMillis();

      // Start the client if it hasn't started.
      if (!isActive()) {
        setActive(true);
      }

      // Send the query.
      send(query);

      // Wait until the response arrives, the client stops or the time runs out.

      synchronized (lock) {
        // The loop rechecks after every wake, because waitOnLock can return before the answer;
        // onResult and onFailure clear activeRequestId and wake waiters.
        while (isActive() && activeRequestId != 0) {
          long now = System.currentTimeMillis();
          // Milliseconds left. timeout * timeoutUnit must come out in milliseconds to be
          // comparable with currentTimeMillis.
          int expired = (int) (start + timeout * timeoutUnit - now);

					if (expired <= 0)
            throw new StatusException(201, ("Timeout."));

          waitOnLock(expired);

        }
        // A failure the resolver reported ends the lookup with its message.
        if (failure != null)
          throw new StatusException(305, failure);
      }
    }
		finally {
      // Forget the activeRequestId.

      synchronized (lock) {
        // Cleared even after a timeout or a send error, so the next lookup is not refused as busy.
        activeRequestId = 0;
      }

    }
  }

  /**
   * Clear the lookup state and stop the client.
   */
  @Override
  void resetLookup() throws StatusException {
    lookup((String) null);
  }

  /**
   * @return The timeout setting.
   */
  public int getTimeout() {
    return getTimeoutSetting();
  }

  /**
   * Set the timeout setting.
   *
   * @param value The new setting.
   */
  public void setTimeout(int value) throws StatusException {
    setTimeoutSetting(value);
  }

  /**
   * @return The "best performing" server in the list of servers.
   */
  public String getServer() {
    return getBestServer();
  }

  /**
   * Set the active server.
   *
   * @param value The new server.
   */
  public void setServer(String value) throws StatusException {
    setActiveServer(value);
  }

  /**
   * @return True if no request is waiting for a response.
   */
  public boolean isIdle() {
    return (activeRequestId == 0);
  }

  /**
   * @return The MX server with the lowest preference value, if available.
   * Empty if an error, or no response.
   */
  public String getMailServer() {
    return mailServer;
  }

  /**
   * Get the request ID of the next query that will be sent.
   * @return The request id, an integer 1-32767.
   */

  public int getRequestId() {

    synchronized (lock) {
      return requestId;
    }
  }

  /**
   * Set the next request ID to send.
   * @param newId The new request ID, 1-32767.
   */

  public void setRequestId(int newId) throws StatusException {
    synchronized (lock) {
      // Same range the automatic increment wraps within.
      if (newId < 1 || newId > 0x7fff)
        throw new StatusException(202, "RequestId out of range.");

      requestId = newId;
    }

  }

//----------- end of API --------------

  /**
   * @return The status text of the response.
   */
  public String getStatusText() {
    return statusText;
  }

  /**
   * Read a domain name, following compression pointers.
   *
   * @param result Buffer to read.
   * @param ofs Offset of the name field to read.
   * @param name Receives the labels of the name, separated by dots.
   * @return The offset just past the name field.
   */
  private int readName(byte[] result, int ofs, StringBuffer name) {
    if (ofs >= result.length) {
      // Something is very wrong.

      return result.length;
    }

    int ret = 0;
    int jumps = 0;

    while (ofs < result.length && result[ofs] != 0) {
      // A length byte with its top two bits set marks a pointer whose low 14 bits give an offset:
      // C0 0C points to offset 12. ret keeps the end of the first pointer, and the jump count
      // bounds pointer loops.
      if ((result[ofs] & 0xc0) > 0) {
        // A pointer to earlier data. The field itself ends after the pointer.

        if (ofs + 2 > result.length || ++jumps > result.length)
          return result.length;

        if (ret == 0)
          ret = ofs + 2;

        ofs = ByteUtil.readInt(result, ofs, 2) & 0x3fff;

      }
      else {
        // Top bits are clear here, so the length is 0 to 63.
        int len = result[ofs];

        if (ofs + 1 + len > result.length)
          return result.length;

        if (name.length() > 0)
          name.append('.');

        name.append(ByteUtil.readString(result, ofs + 1, len));

        // Skip the length byte and the label.

        ofs += len + 1;
      }
    }

    // A name that runs past the buffer returns the buffer length.
    if (ofs >= result.length)
      return result.length;

    // Skip past \0 at end of this element, unless a pointer was followed.

    return (ret > 0) ? ret : ofs + 1;
  }

  /**
   * Process a response from the DNS server.
   *
   * @param response The response packet.
   * @param host Not used.
   * @param port Not used.
   */
  @Override
  public void onResponse(byte[] response, String host, int port) {
    // Held to the end, so a waiter woken by the first record reads mailServer only once it is set.
    synchronized (lock) {
    StringBuffer name = new StringBuffer();

    // 0-1 2-3 4-5 6-7 8-9 10-11

    // qid qr code qc # ac # ns # rr #

    if (response.length < 12)
      return;

    // Packets shorter than the 12-byte header are ignored. The ID is in bytes 0-1, and the
    // response code is in the low four bits of byte 3.
    int qid = ByteUtil.readInt(response, 0, 2); 	// 0-1
    int rcode = response[3] & 0xf; 	// 2-3

    int offset = 12;
    boolean responseDocument = false;

    // On an error code only the question name is decoded and reported, and the answers are not
    // read.
    if (rcode != 0) {
      switch (rcode) {
        case 1:
          statusText = "Format error";
          break;

        case 2:
          statusText = "Server failure";
          break;

        case 3:
          statusText = "Name error";
          break;

        case 4:
          statusText = "Not implemented";
          break;

        case 5:
          statusText = "Refused";
          break;

        default:
          statusText = "Unknown Error";
          break;
      }

      // Decode the name for better error message handling.

      readName(response, offset, name);

      onResult(qid, name.toString(), "", 0, 0, rcode, statusText, responseDocument);
      return;
    }

    int questionCount = ByteUtil.readInt(response, 4, 2); 	// 4-5
    int answerCount = ByteUtil.readInt(response, 6, 2); 	// 6-7
    int ns = ByteUtil.readInt(response, 8, 2); 	// 8-9
    int add = ByteUtil.readInt(response, 10, 2); 	// 10-11

    // 100 is reported when the answer count is zero.
    if (answerCount == 0) {
      statusText = "No mail servers were found.";
      readName(response, offset, name);
      onResult(qid, name.toString(), "", 0, 0, 100, statusText, responseDocument);
      return;
    }

    // Skip the questions: name, type and class.

    for (int i = 0; i < questionCount; i++) {
      // Each question is its name plus 2 bytes of type and 2 of class.
      offset = readName(response, offset, name) + 4;
    }

    // Now, the answer...

    int nameEnd;
    int rr;
    int rraclass;
    int rrttl;
    int rrtype;
    int rrlen;
    String goodMX = "";
    int bestPriority = 65535;
    int priority;
    int mxCount = 0;

    for (int i = 0; i < answerCount; i++) {
      // Read the name buffer, but it is thrown away.

      nameEnd = readName(response, offset, new StringBuffer());

      // The answer's fixed fields take 10 bytes after its name, and the next answer starts at
      // nameEnd + 10 + rrlen.
      rr = nameEnd;

      if (rr + 10 > response.length)
        break;

      // (rr) query type - should be 15
      rrtype = ByteUtil.readInt(response, rr, 2);

      // (rr+2) class Internet?
      rraclass = ByteUtil.readInt(response, rr + 2, 2);

      // (rr+4..7) TTL
      rrttl = ByteUtil.readInt(response, rr + 4, 4);

      // (rr+8..9) data length
      rrlen = ByteUtil.readInt(response, rr + 8, 2);

      if (rr + 10 + rrlen > response.length)
        break;

      // Only MX records of class Internet with room for the preference are read; others are
      // skipped by length.
      if (rrtype == 15 && rraclass == 1 && rrlen >= 2) {
        // (rr+10..11) preference.

        rr = rr + 10;
        priority = ByteUtil.readInt(response, rr, 2);

        // Read the mail server name.

        StringBuffer mxServer = new StringBuffer();
        readName(response, rr + 2, mxServer);

        // The lowest preference wins, and on a tie the first one seen is kept.
        if (priority < bestPriority) {
          bestPriority = priority;
          goodMX = mxServer.toString();
        }

        mxCount++;
        onResult(qid,
            name.toString(),
            mxServer.toString(),
            priority,
            rrttl,
            rcode,
            "OK",
            responseDocument);
      }

      // Skip to the next answer.

      offset += (nameEnd - offset) + 10 + rrlen;
    }

    // Stays empty when no answer was an acceptable MX record; that is reported like no answer,
    // so the waiter is woken.
    mailServer = goodMX;
    statusText = "OK";
    if (mxCount == 0) {
      statusText = "No mail servers were found.";
      onResult(qid, name.toString(), "", 0, 0, 100, statusText, responseDocument);
    }
    }
  }

  /**
   * @return Always zero for MX resolver.
   */
  public int getPriority() {
    return 0;
  }

  /**
   * Handle the parsed response.
   *
   * @param transID Transaction ID.
   * @param query The name from the question section of the response.
   * @param host Mail server host name, or empty.
   * @param priority Preference, used for MX priority. Zero if no type.
   * @param ttl Time to live
   * @param code Response code, or 100 if no answers were found.
   * @param message Additional error description, or "OK".
   * @param responseDocument Passed on to the listener.
   */
  public void onResult(int transID, String query,
      String host, int priority, int ttl, int code, String message,
      boolean responseDocument) {
    // If we were busy waiting for this response, stop and wake the waiter.

    if (transID == activeRequestId) {
      // Only the awaited ID wakes the waiter; other responses are only passed to the listener.
      activeRequestId = 0;
      LockUtil.wakeAll(lock);
    }

    // If there is a listener, notify.

    if (listener != null)
      listener.onResult(transID, query, host, priority, ttl, code,
          message, responseDocument);
  }

  /**
   * Handle the early termination of a DNS query request.
   *
   * @param requestId The request ID.
   * @param message Reason for termination.
   */
  @Override
  public void onFailure(int requestId, String message) {
    // Stop the request and wake the waiter, which fails with the message.
    synchronized (lock) {
      failure = message;
      activeRequestId = 0;
      LockUtil.wakeAll(lock);
    }

    // Fire an event if there is a listener.
    if (listener != null)
      listener.onFailure(requestId, message);
  }
}
