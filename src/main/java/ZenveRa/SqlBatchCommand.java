package ZenveRa;

import java.util.ArrayList;

/**
 * A TDS SQL batch: its text runs through the driver of the connection's database; the answer is
 * the rows (column metadata, rows, done with their count) or a done with the affected-row count.
 */
public class SqlBatchCommand extends TdsCommand {
    private static final int PACKET_BYTES = 4000;
    private TdsConnection connection;
    private SqlStatement2 statement;

    @Override
    public void prepare(TdsConnection connection, SqlStatement2 statement, Object[] parameters) {
        this.connection = connection;
        this.statement = statement;
    }

    public void execute() throws TdsException {
        PacketWriter writer = new PacketWriter();
        long version = connection.getTdsVersion();
        try {
            Provider provider = connection.getDatabase(null).getProvider();
            Result result = provider.execute(statement.getText(), new ArrayList<>());
            if (result instanceof ResultRows) {
                ResultSetReader rows = new ResultSetReader((ResultRows) result, new TableName());
                ColumnMeta[] columns = rows.getColumns();
                writeColumnMetadata(connection, rows.getTableInfo(), columns, writer);
                long count = 0;
                while (rows.next()) {
                    writer.writeByte(0xD1);
                    for (int j = 0; j < columns.length; j++) {
                        TokenWriter.writeValue(writer, version, columnTypes[j], connection.getEncoder(), columnSizes[j],
                            columnPrecisions[j], columnScales[j], rows.getValue(j));
                    }
                    count++;
                    sendPartialPacket(connection, (short) 4, writer, PACKET_BYTES);
                }
                TokenWriter.writeDone(writer, version, (short) 0x10, (short) 0xC1, count);
            } else {
                // 0x10: the count is valid; 0xC5: an UPDATE-like statement, as the client reads counts
                int affected = provider.getAffectedRows();
                TokenWriter.writeDone(writer, version, (short) (affected < 0 ? 0 : 0x10), (short) (affected < 0 ? 0 : 0xC5),
                    Math.max(affected, 0));
            }
        } catch (TdsException e) {
            throw e;
        } catch (Exception e) {
            throw new TdsException(16, StringUtils.toMessage(e));
        }
        sendPacket(connection, (short) 4, writer, true);
    }
}
