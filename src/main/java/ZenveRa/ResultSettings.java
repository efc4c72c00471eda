package ZenveRa;

import java.util.Vector;

/**
 * How the rows of a handler's body are written: whether they are collected, and the response
 * handler that writes them.
 */
public class ResultSettings {
    /** Whether rows are collected for writeRows. */
    public boolean collecting = true;
    private final ResponseHandler writer;
    private boolean done;

    public ResultSettings(ResponseHandler writer) {
        this.writer = writer;
    }

    /**
     * True once writeRows has written the rows.
     */
    public boolean isDone() {
        return done;
    }

    /**
     * Writes collected rows. The first is the row that was current when collecting began: it is
     * the current record while the writer writes the body, the rows and the end.
     */
    public void writeRows(RequestContext context, Vector rows) throws SqlException {
        ResultRow first = (ResultRow) rows.get(0);
        if (first != null) {
            context.pushRecord(first);
        }
        try {
            writer.writeBody(context);
            for (int i = 1; i < rows.size(); i++) {
                writer.onRow(context, (ResultRow) rows.get(i));
            }
            writer.finish(context);
        } finally {
            if (first != null) {
                context.popRecord();
            }
        }
        done = true;
    }
}
