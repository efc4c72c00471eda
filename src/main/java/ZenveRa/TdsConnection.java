/*
 * Serves one client socket: run reads whole TDS messages with readMessage, handle dispatches each
 * by its type, and send splits a PacketWriter's bytes into packets of the negotiated size. login
 * sets the state later requests rely on: the TDS version, the packet size and the DatabaseInfo
 * built from a Provider given the daemon settings. RPC requests are decoded parameter by parameter
 * and routed to CursorCommand objects, kept by cursor id for the life of the connection. A failed
 * request is reported to the client and the loop goes on; an I/O failure ends the connection.
 */
package ZenveRa;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One client of the daemon, served on its own thread. It reads TDS messages (packets up to the
 * one that ends the message) and answers the pre-login (without encryption), the LOGIN7 (any user:
 * the database is the Remote Connector of the daemon's settings), SQL batches and RPC requests.
 */
public class TdsConnection implements Runnable {
    /**
     * Message types of the packet header that handle accepts; every reply is sent as type 4.
     */
    static final int SQL_BATCH = 1;
    static final int RPC = 3;
    static final int LOGIN7 = 0x10;
    static final int PRELOGIN = 0x12;
    static final String SERVER = "TDS Remoting";
    /** Error number of the messages the daemon reports (the user-defined range). */
    static final int ERROR_NUMBER = 50000;

    private final Socket socket;
    private final Map<String, String> settings;
    private final ValueEncoder encoder = new ValueEncoder();
    private DataInputStream in;
    private OutputStream out;
    /**
     * Until login negotiates a size, replies use 4096-byte packets.
     */
    private int packetSize = 4096;
    /**
     * Counts every packet sent; the header keeps only its low eight bits, so the id wraps.
     */
    private int packetId;
    /**
     * Until a LOGIN7 arrives the highest supported version is assumed, so skipHeaders expects an
     * ALL_HEADERS block even before login.
     */
    private long tdsVersion = 0x74000004L;
    /**
     * Null until a successful login; getDatabase refuses every request before then.
     */
    private DatabaseInfo database;
    /**
     * Open server cursors by id, added by sp_cursoropen and removed by sp_cursorclose.
     */
    private final Map<Object, CursorCommand> cursors = new HashMap<>();

    public TdsConnection(Socket socket, Map<String, String> settings) {
        this.socket = socket;
        this.settings = settings;
    }

    /** The TDS version the client logged in with; token layouts depend on it. */
    public long getTdsVersion() {
        return tdsVersion;
    }

    public ValueEncoder getEncoder() {
        return encoder;
    }

    /** The database of this login, for an empty name or its own. */
    public DatabaseInfo getDatabase(String name) throws TdsException {
        if (database == null) {
            throw new TdsException(16, "The client has not logged in.");
        }
        // An empty name means the login's own database; any other name must equal it, ignoring
        // case.
        if (!StringUtils.isNullOrEmpty(name) && !name.equalsIgnoreCase(database.getName())) {
            throw new TdsException(16, Messages.format("Unknown database: {0}", name));
        }
        return database;
    }

    public void run() {
        // try-with-resources closes the socket however the loop ends.
        try (Socket s = socket) {
            in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
            byte[][] message;
            while ((message = readMessage()) != null) {
                try {
                    // The body is read little-endian, as TDS writes its numbers.
                    handle(message[0][0] & 0xFF, ByteBuffer.wrap(message[1]).order(ByteOrder.LITTLE_ENDIAN));
                } catch (TdsException e) {
                    sendError(e);
                } catch (RuntimeException e) {
                    sendError(new TdsException(16, StringUtils.toMessage(e)));
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private void handle(int type, ByteBuffer body) throws TdsException, IOException {
        switch (type) {
            case PRELOGIN:
                preLogin();
                break;
            case LOGIN7:
                login(body);
                break;
            case SQL_BATCH:
                // After the headers, a batch body is the statement text in UTF-16LE.
                skipHeaders(body);
                SqlBatchCommand batch = new SqlBatchCommand();
                try {
                    batch.prepare(this, SqlStatement2.ofText(StandardCharsets.UTF_16LE.decode(body).toString()), null);
                } catch (Exception e) {
                    throw new TdsException(16, StringUtils.toMessage(e));
                }
                batch.execute();
                break;
            case RPC:
                skipHeaders(body);
                // A name length of 0xFFFF means the procedure is given by number, read as the next
                // unsigned short; 2, for example, takes the sp_cursoropen branch.
                int nameLength = body.getShort() & 0xFFFF;
                String procedure = nameLength == 0xFFFF ? String.valueOf(body.getShort() & 0xFFFF) : readText(body, nameLength);
                body.getShort();
                List<RpcParameter> params = new ArrayList<>();
                // Parameters run to the end of the body, so nothing may follow the last one.
                while (body.hasRemaining()) {
                    params.add(readParameter(body));
                }
                call(procedure, params.toArray(new RpcParameter[0]));
                break;
            default:
                throw new TdsException(16, Messages.format("Unsupported TDS request type {0}.", type));
        }
    }

    /** Runs a procedure of an RPC request, named or given by its number: the server-cursor ones. */
    private void call(String procedure, RpcParameter[] params) throws TdsException {
        // Numbers and names are matched as text, so "7" and "sp_cursorfetch" take the same branch.
        switch (procedure.toLowerCase()) {
            case "2": case "sp_cursoropen":
                CursorCommand cursor = new CursorCommand(this, params);
                cursor.open();
                // The cursor is stored only after open succeeds, so a failed open leaves no entry.
                cursors.put(cursor.getCursorId(), cursor);
                return;
            case "7": case "sp_cursorfetch":
                cursor(params).fetch(params, true);
                return;
            case "1": case "sp_cursor":
                cursor(params).executeOperation(params);
                return;
            case "9": case "sp_cursorclose":
                cursor(params).close();
                // The entry is removed only after close returns, so a close that throws leaves the
                // cursor registered.
                cursors.remove(params[0].value);
                return;
            default:
                throw new TdsException(16, Messages.format("Unsupported procedure: {0}", procedure));
        }
    }

    /** The open cursor whose id is the first parameter. */
    private CursorCommand cursor(RpcParameter[] params) throws TdsException {
        // No parameters and an unknown id give the same error.
        CursorCommand cursor = params.length == 0 ? null : cursors.get(params[0].value);
        if (cursor == null) {
            throw new TdsException(16, "No such cursor.");
        }
        return cursor;
    }

    /** Answers the pre-login: server version 16.0, encryption not supported. */
    private void preLogin() throws IOException {
        PacketWriter w = new PacketWriter();
        int[][] options = {{0, 6}, {1, 1}};
        // Each option entry takes five bytes (token, two-byte offset, two-byte length) and one
        // 0xFF byte ends the list. The version data therefore starts at 2 * 5 + 1 = 11, and the
        // encryption byte at 11 + 6 = 17.
        int offset = options.length * 5 + 1;
        for (int[] o : options) {
            w.writeByte(o[0]);
            w.writeByte(offset >> 8);
            w.writeByte(offset);
            w.writeByte(o[1] >> 8);
            w.writeByte(o[1]);
            offset += o[1];
        }
        w.writeByte(0xFF);
        w.writeBytes(new byte[] {16, 0, 0, 1, 0, 0});
        w.writeByte(2);
        send((short) 4, w, true);
    }

    private void login(ByteBuffer body) throws TdsException, IOException {
        body.getInt();
        // The client's version is read unsigned and lowered to the highest version these replies
        // are written for.
        tdsVersion = Math.min(body.getInt() & 0xFFFFFFFFL, 0x74000004L);
        int requested = body.getInt();
        // At 68 stand the offset and length of the database name; the host, user and password
        // fields are never read.
        String databaseName = field(body, 68);
        Provider provider = new Provider(SERVER);
        settings.forEach(provider::setProperty);
        try {
            provider.initialize();
        } catch (SqlException e) {
            throw new TdsException(14, "Login failed: " + e.getMessage());
        }
        // An empty database name in the login falls back to "Company".
        database = new DatabaseInfo(databaseName.isEmpty() ? "Company" : databaseName, provider);
        PacketWriter w = new PacketWriter();
        TokenWriter.writeEnvChange(w, 1, database.getName(), "");
        TokenWriter.writeCollationChange(w, encoder.collation());
        TokenWriter.writeLoginAck(w, tdsVersion, SERVER);
        // A request outside 512 to 32767 falls back to 4096: 8000 is kept, while 0 or 40000 gives
        // 4096.
        int size = requested >= 512 && requested <= 32767 ? requested : 4096;
        // The ENVCHANGE pairs the new size with the old one, read before packetSize changes below.
        TokenWriter.writeEnvChange(w, 4, String.valueOf(size), String.valueOf(packetSize));
        TokenWriter.writeDone(w, tdsVersion, (short) 0, (short) 0, 0);
        send((short) 4, w, true);
        // Set only after the reply is sent, so the login reply itself still goes out in packets of
        // the old size.
        packetSize = size;
    }

    /** A text field of the LOGIN7 record: its offset and length stand at the given place. */
    private static String field(ByteBuffer body, int at) {
        int offset = body.getShort(at) & 0xFFFF;
        int length = body.getShort(at + 2) & 0xFFFF;
        // Offsets count from the start of the LOGIN7 record, which is index 0 of the wrapped
        // array; lengths count characters of two bytes each.
        return new String(body.array(), offset, length * 2, StandardCharsets.UTF_16LE);
    }

    /** Skips the ALL_HEADERS block of a batch or RPC request (TDS 7.2 and later). */
    private void skipHeaders(ByteBuffer body) {
        if (tdsVersion >= 0x72000000L) {
            // The block's total length, which includes its own four bytes, is read without moving
            // the position; then the whole block is skipped.
            int length = body.getInt(body.position());
            body.position(body.position() + length);
        }
    }

    private static String readText(ByteBuffer body, int chars) {
        byte[] b = new byte[chars * 2];
        body.get(b);
        return new String(b, StandardCharsets.UTF_16LE);
    }

    /** One RPC parameter: name, status flags, TYPE_INFO and value. */
    private RpcParameter readParameter(ByteBuffer body) throws TdsException {
        String name = readText(body, body.get() & 0xFF);
        body.get();
        int type = body.get() & 0xFF;
        switch (type) {
            // For the integer, bit and float types, a maximum-length byte comes first, then the
            // value's actual length, where 0 means null.
            case 0x26: case 0x68: case 0x6D:
                body.get();
                int n = body.get() & 0xFF;
                if (n == 0) {
                    return new RpcParameter(name, null);
                }
                if (type == 0x68) {
                    return new RpcParameter(name, body.get() != 0);
                }
                if (type == 0x6D) {
                    return new RpcParameter(name, n == 4 ? (double) body.getFloat() : body.getDouble());
                }
                // One byte is read unsigned, and 2, 4 and 8 bytes signed; for example, the two
                // bytes FF FF give -1.
                long v = n == 1 ? body.get() & 0xFF : n == 2 ? body.getShort() : n == 4 ? body.getInt() : body.getLong();
                // Only an 8-byte value stays a Long; shorter ones become Integer.
                return new RpcParameter(name, n == 8 ? (Object) v : (Object) (int) v);
            case 0x6A: case 0x6C:
                body.get();
                body.get();
                int scale = body.get();
                int length = body.get() & 0xFF;
                if (length == 0) {
                    return new RpcParameter(name, null);
                }
                boolean positive = body.get() == 1;
                byte[] magnitude = new byte[length - 1];
                // The magnitude arrives little-endian and is reversed into the big-endian order
                // BigInteger takes; scale 2 with magnitude 12345 gives 123.45.
                for (int i = magnitude.length - 1; i >= 0; i--) {
                    magnitude[i] = body.get();
                }
                BigDecimal d = new BigDecimal(new BigInteger(1, magnitude), scale);
                return new RpcParameter(name, positive ? d : d.negate());
            case 0x28:
                // Any non-zero length byte is taken as three date bytes following.
                return new RpcParameter(name, (body.get() & 0xFF) == 0 ? null : Date.valueOf(readDate(body)));
            case 0x2A:
                int timeScale = body.get();
                int total = body.get() & 0xFF;
                if (total == 0) {
                    return new RpcParameter(name, null);
                }
                long units = 0;
                // The time fills all but the last three bytes, little-endian, in units of
                // 10^-scale seconds.
                for (int i = 0; i < total - 3; i++) {
                    units |= (body.get() & 0xFFL) << (8 * i);
                }
                // With scale 7, one unit is 10^2 = 100 nanoseconds.
                long nanos = units * (long) Math.pow(10, 9 - timeScale);
                return new RpcParameter(name, Timestamp.valueOf(readDate(body).atStartOfDay().plusNanos(nanos)));
            case 0xE7: case 0xEF: case 0xA7: case 0xAF: case 0xA5: case 0xAD:
                int max = body.getShort() & 0xFFFF;
                // Text types carry five collation bytes after the length, skipped here; binary
                // types carry none.
                boolean text = type != 0xA5 && type != 0xAD;
                if (text) {
                    body.position(body.position() + 5);
                }
                // A maximum length of 0xFFFF marks a value sent in chunks.
                byte[] data = max == 0xFFFF ? readChunks(body) : readShortBytes(body);
                if (data == null || !text) {
                    return new RpcParameter(name, data);
                }
                // The two-byte-character types decode as UTF-16LE, the others as windows-1252,
                // whatever the skipped collation said.
                Charset charset = type == 0xE7 || type == 0xEF ? StandardCharsets.UTF_16LE : Charset.forName("windows-1252");
                return new RpcParameter(name, new String(data, charset));
            default:
                throw new TdsException(16, Messages.format("Unsupported parameter type 0x{0} of {1}.", Integer.toHexString(type), name));
        }
    }

    private static LocalDate readDate(ByteBuffer body) {
        // Three little-endian bytes give the days since 0001-01-01.
        long days = (body.get() & 0xFF) | (body.get() & 0xFF) << 8 | (body.get() & 0xFF) << 16;
        return LocalDate.of(1, 1, 1).plusDays(days);
    }

    private static byte[] readShortBytes(ByteBuffer body) {
        int n = body.getShort() & 0xFFFF;
        // A length of 0xFFFF stands for null.
        if (n == 0xFFFF) {
            return null;
        }
        byte[] b = new byte[n];
        body.get(b);
        return b;
    }

    /** A value sent in chunks (the MAX types): total length (all ones for null), chunks, an empty chunk. */
    private static byte[] readChunks(ByteBuffer body) {
        if (body.getLong() == -1L) {
            return null;
        }
        java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
        int n;
        // A chunk length of zero ends the value.
        while ((n = body.getInt()) > 0) {
            byte[] b = new byte[n];
            body.get(b);
            data.writeBytes(b);
        }
        return data.toByteArray();
    }

    /** The type and body of the next message, or null when the client has closed the connection. */
    private byte[][] readMessage() throws IOException {
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        byte[] header = new byte[8];
        do {
            try {
                // EOF on a header means the client closed between messages; EOF inside a packet's
                // data throws instead and ends run.
                in.readFully(header);
            } catch (EOFException e) {
                return null;
            }
            // Bytes 2 and 3 hold the packet length, big-endian, including the 8-byte header, so a
            // length of 4096 leaves 4088 data bytes.
            byte[] data = new byte[((header[2] & 0xFF) << 8 | (header[3] & 0xFF)) - 8];
            in.readFully(data);
            body.writeBytes(data);
        } while ((header[1] & 1) == 0);
        // The type returned is the one in the last packet's header.
        return new byte[][] {{header[0]}, body.toByteArray()};
    }

    /** Sends what the writer holds as packets of the negotiated size; the last ends the message when last is set. */
    void send(short type, PacketWriter writer, boolean last) throws IOException {
        // With last false, an empty writer sends nothing; with last true, it still sends one
        // header-only packet that ends the message.
        if (!last && writer.size() == 0) {
            return;
        }
        // With 4096-byte packets and 10000 bytes held, three packets carry 4088, 4088 and 1824
        // bytes, and only the last can carry the end bit.
        int room = packetSize - 8;
        do {
            int n = Math.min(room, writer.size());
            boolean end = last && n == writer.size();
            int length = n + 8;
            out.write(new byte[] {(byte) type, (byte) (end ? 1 : 0), (byte) (length >> 8), (byte) length, 0, 0,
                (byte) ++packetId, 0});
            out.write(writer.buffer(), 0, n);
            // consume drops the sent bytes, so the loop runs until the writer is empty.
            writer.consume(n);
        } while (writer.size() > 0);
        out.flush();
    }

    /** Reports an error to the client: ERROR, then DONE with the error bit. */
    private void sendError(TdsException e) throws IOException {
        PacketWriter w = new PacketWriter();
        TokenWriter.writeError(w, tdsVersion, ERROR_NUMBER, e.getSeverity(), StringUtils.toMessage(e), SERVER);
        TokenWriter.writeDone(w, tdsVersion, (short) 0x02, (short) 0, 0);
        send((short) 4, w, true);
    }
}
