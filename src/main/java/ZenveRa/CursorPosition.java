package ZenveRa;

import java.util.Collection;

/**
 * A row of a server cursor, kept so that a positioned update can find it again: a WHERE clause
 * that names it and the parameters that clause uses.
 */
public interface CursorPosition {
    String getWhereClause();

    Collection<Parameter> getKeyParameters();
}
