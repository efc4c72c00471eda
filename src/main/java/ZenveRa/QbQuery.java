package ZenveRa;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The qbXML query of one schema table, built from the QB… parameters of QbFilterQuery: the
 * table's request names the query, its filters attribute the elements the request may carry, in
 * qbXML order.
 */
class QbQuery {
    private final Provider provider;
    private final DataRow table;

    QbQuery(Provider provider, DataRow table) {
        this.provider = provider;
        this.table = table;
    }

    private boolean allows(String element) {
        return Arrays.asList(table.getValue("filters").split(" ")).contains(element);
    }

    private static void element(StringBuilder sb, String name, String value) {
        sb.append('<').append(name).append('>').append(TextUtil.escapeXml(value)).append("</").append(name).append('>');
    }

    /**
     * A date or date-time text as qbXML writes it (yyyy-MM-dd, or with THH:mm:ss); text that is
     * no date is sent as it is, for the host to refuse.
     */
    private static String date(String text, boolean withTime) {
        try {
            return ResultRows.toTimestamp(text).toLocalDateTime().format(DateTimeFormatter.ofPattern(withTime ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd"));
        } catch (SQLException e) {
            return text;
        }
    }

    /**
     * The MatchCriterion of QbFilterQuery's match types. EXACT becomes EndsWith: the filter reads
     * full names, and the name of a sublevel (Petty Cash) ends its full name (Checking:Petty Cash).
     */
    private static String criterion(String matchType) {
        return matchType.equalsIgnoreCase("CONTAINS") ? "Contains" : matchType.equalsIgnoreCase("STARTSWITH") ? "StartsWith" : "EndsWith";
    }

    /**
     * An EntityFilter, AccountFilter, ItemFilter or ClassFilter: by FullName or ListID, with or
     * without the children, as the match type (Name, NameWithChildren, ID, IDWithChildren) says.
     */
    private void refFilter(StringBuilder sb, String filter, String value, String matchType) {
        if (!value.isEmpty() && allows(filter)) {
            String by = matchType.startsWith("ID") ? "ListID" : "FullName";
            sb.append('<').append(filter).append('>');
            element(sb, matchType.endsWith("WithChildren") ? by + "WithChildren" : by, value);
            sb.append("</").append(filter).append('>');
        }
    }

    /**
     * The request document. qb holds QbFilterQuery's values by key ("" or absent when none);
     * pageSize above 0 asks for that many records at a time where the query has MaxReturned, with
     * an iterator (iteratorId null to start one).
     */
    String buildRequest(Map<String, String> qb, String version, int pageSize, String iteratorId) throws SqlException {
        String request = table.getValue("request");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><?qbxml version=\"")
            .append(TextUtil.escapeXml(version)).append("\"?><QBXML><QBXMLMsgsRq onError=\"stopOnError\"><").append(request).append(" requestID=\"1\"");
        boolean paged = pageSize > 0 && allows("MaxReturned");
        if (paged) {
            sb.append(iteratorId == null ? " iterator=\"Start\"" : " iterator=\"Continue\" iteratorID=\"" + TextUtil.escapeXml(iteratorId) + "\"");
        }
        sb.append('>');
        String delTypeElement = table.getValue("deltypefilter");
        String name = qb.getOrDefault("QBName", "");
        String nameMatch = qb.getOrDefault("QBNameMatchType", "");
        String ref = qb.getOrDefault("QBReferenceNumber", "");
        String refMatch = qb.getOrDefault("QBReferenceNumberMatchType", "");
        if (delTypeElement != null) {
            // Without a ListDelType / TxnDelType criterion every type of the schema's lists (or
            // transactions) is asked for.
            String types = qb.getOrDefault("QBDelType", "");
            for (String type : types.isEmpty() ? allDelTypes() : types.split(",")) {
                element(sb, delTypeElement, type.trim());
            }
        } else if (!ref.isEmpty() && refMatch.equalsIgnoreCase("EXACT") && allows("RefNumber")) {
            element(sb, "RefNumber", ref);
        } else {
            if (paged) {
                element(sb, "MaxReturned", String.valueOf(pageSize));
            }
            if (allows("ActiveStatus")) {
                element(sb, "ActiveStatus", "All");
            }
            String from = qb.getOrDefault("QBStartModifiedDate", "");
            String to = qb.getOrDefault("QBEndModifiedDate", "");
            String fromTxn = qb.getOrDefault("QBStartTxnDate", "");
            String toTxn = qb.getOrDefault("QBEndTxnDate", "");
            if (allows("FromModifiedDate") && !from.isEmpty()) {
                element(sb, "FromModifiedDate", date(from, true));
            }
            if (allows("ToModifiedDate") && !to.isEmpty()) {
                element(sb, "ToModifiedDate", date(to, true));
            }
            // The two ranges of a transaction query exclude each other: the transaction date wins.
            if (allows("TxnDateRangeFilter") && !(fromTxn + toTxn).isEmpty()) {
                sb.append("<TxnDateRangeFilter>");
                if (!fromTxn.isEmpty()) {
                    element(sb, "FromTxnDate", date(fromTxn, false));
                }
                if (!toTxn.isEmpty()) {
                    element(sb, "ToTxnDate", date(toTxn, false));
                }
                sb.append("</TxnDateRangeFilter>");
            } else if (allows("ModifiedDateRangeFilter") && !(from + to).isEmpty()) {
                sb.append("<ModifiedDateRangeFilter>");
                if (!from.isEmpty()) {
                    element(sb, "FromModifiedDate", date(from, true));
                }
                if (!to.isEmpty()) {
                    element(sb, "ToModifiedDate", date(to, true));
                }
                sb.append("</ModifiedDateRangeFilter>");
            }
            if (allows("NameFilter") && !name.isEmpty()) {
                sb.append("<NameFilter>");
                element(sb, "MatchCriterion", criterion(nameMatch));
                element(sb, "Name", name);
                sb.append("</NameFilter>");
            }
            refFilter(sb, "EntityFilter", qb.getOrDefault("QBEntity", ""), qb.getOrDefault("QBEntityMatchType", ""));
            refFilter(sb, "AccountFilter", qb.getOrDefault("QBAccount", ""), qb.getOrDefault("QBAccountMatchType", ""));
            refFilter(sb, "ItemFilter", qb.getOrDefault("QBItem", ""), qb.getOrDefault("QBItemMatchType", ""));
            if (allows("RefNumberFilter") && !ref.isEmpty()) {
                sb.append("<RefNumberFilter>");
                element(sb, "MatchCriterion", criterion(refMatch));
                element(sb, "RefNumber", ref);
                sb.append("</RefNumberFilter>");
            }
            if (allows("TotalBalanceFilter")) {
                String total = qb.getOrDefault("QBTotalBalance", "");
                String min = qb.getOrDefault("QBMinBalance", "");
                String max = qb.getOrDefault("QBMaxBalance", "");
                // One operator only: of a range, the lower bound goes; the rows are filtered again.
                String[] filter = !total.isEmpty() ? new String[] {"Equal", total} : !min.isEmpty() ? new String[] {"GreaterThanEqual", min}
                    : !max.isEmpty() ? new String[] {"LessThanEqual", max} : null;
                if (filter != null) {
                    sb.append("<TotalBalanceFilter>");
                    element(sb, "Operator", filter[0]);
                    element(sb, "Amount", filter[1]);
                    sb.append("</TotalBalanceFilter>");
                }
            }
            refFilter(sb, "ClassFilter", qb.getOrDefault("QBClass", ""), qb.getOrDefault("QBClassMatchType", ""));
        }
        if (allows("IncludeRetElement")) {
            for (String selected : qb.getOrDefault("QBSelectedColumns", "").split(",")) {
                if (!selected.isEmpty()) {
                    element(sb, "IncludeRetElement", selected);
                }
            }
        }
        return sb.append("</").append(request).append("></QBXMLMsgsRq></QBXML>").toString();
    }

    /**
     * The deltype values of the schema's tables with this table's key (ListID: lists, TxnID:
     * transactions).
     */
    private String[] allDelTypes() throws SqlException {
        StringBuilder types = new StringBuilder();
        for (DataRow row : provider.getTables()) {
            if (row.getValue("deltype") != null && row.getValue("key").equals(table.getValue("key"))) {
                types.append(' ').append(row.getValue("deltype"));
            }
        }
        return types.toString().trim().split(" ");
    }

    /**
     * The table's records as rows of its schema columns (values typed by their datatype; a
     * missing element gives null): the request is sent page by page, Pagesize records at a time,
     * until the iterator has none left. A qbXML error status raises an SqlException with the
     * host's message; status 1 (nothing matched) gives no rows.
     */
    List<Object[]> read(Map<String, String> qb, List<DataRow> columns) throws SQLException {
        String rs = table.getValue("request").replaceAll("Rq$", "Rs");
        String path = "/QBXML/QBXMLMsgsRs/" + rs;
        int pageSize = (int) StringUtils.toDouble(provider.getProperty("Pagesize"), 0);
        List<Object[]> rows = new ArrayList<>();
        String iteratorId = null;
        do {
            XmlPathReader reader;
            try {
                reader = new XmlPathReader(null, provider.send(buildRequest(qb, provider.getQbXmlVersion(), pageSize, iteratorId)));
            } catch (SQLException e) {
                throw e;
            } catch (Exception e) {
                throw new SqlException(table.getValue("request"), Messages.format("The response is not qbXML: {0}", StringUtils.toMessage(e)));
            }
            Vector<?> answers = reader.selectNodes(path);
            if (answers.isEmpty()) {
                throw new SqlException(table.getValue("request"), Messages.format("The response holds no {0}.", rs));
            }
            Map<?, ?> status = (Map<?, ?>) answers.get(0);
            if ("Error".equals(first(status, "@statusSeverity"))) {
                throw new SqlException(first(status, "@statusCode"), first(status, "@statusMessage"));
            }
            for (String ret : table.getValue("ret").split(" ")) {
                for (Object record : reader.selectNodes(path + "/" + ret)) {
                    Object[] row = new Object[columns.size()];
                    for (int i = 0; i < row.length; i++) {
                        String element = columns.get(i).getValue("other:columnname");
                        row[i] = convert(element.isEmpty() ? ret : first((Map<?, ?>) record, element), columns.get(i).getValue("datatype"));
                    }
                    rows.add(row);
                }
            }
            iteratorId = StringUtils.toDouble(first(status, "@iteratorRemainingCount"), 0) > 0 ? first(status, "@iteratorID") : null;
        } while (iteratorId != null);
        return rows;
    }

    private static String first(Map<?, ?> record, String key) {
        List<?> values = (List<?>) record.get(key);
        return values == null || values.isEmpty() ? null : (String) values.get(0);
    }

    /**
     * The java.sql.Types of a schema datatype.
     */
    static int sqlType(String datatype) {
        switch (datatype) {
            case "int": return Types.INTEGER;
            case "decimal": return Types.DECIMAL;
            case "bool": return Types.BOOLEAN;
            case "date": return Types.DATE;
            case "datetime": return Types.TIMESTAMP;
            default: return Types.VARCHAR;
        }
    }

    private static Object convert(String text, String datatype) throws SQLException {
        if (text == null) {
            return null;
        }
        switch (sqlType(datatype)) {
            case Types.INTEGER: return Integer.valueOf(text.trim());
            case Types.DECIMAL: return new BigDecimal(text.trim());
            case Types.BOOLEAN: return Boolean.valueOf(text.trim());
            case Types.DATE: return new java.sql.Date(ResultRows.toTimestamp(text).getTime());
            case Types.TIMESTAMP: return ResultRows.toTimestamp(text);
            default: return text;
        }
    }
}
