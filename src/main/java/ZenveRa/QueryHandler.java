package ZenveRa;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the values of the request parameters of a table's query. Subclasses (QbFilterQuery) fill
 * the keys they know and pass the others to this base, which has no value ("") for any key.
 */
public class QueryHandler {
    /**
     * The keys the handler fills from the criteria; a new list each time, for subclasses to add to.
     */
    public List<String> getCriteriaFieldNames() {
        return new ArrayList<>();
    }

    public String getQueryParameter(String key, QueryContext context) throws QbQueryException {
        return "";
    }
}
