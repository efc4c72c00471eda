package ZenveRa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the tables and views of a data source.
 */
public class TableListing {
    /**
     * List the tables in the data source specified using the dsn
     * @param registry A connection registry the provider is added to
     * @param params A context containing the parameters and receiving the results
     * @param dsn DSN that allows us to obtain the table names
     * @throws SqlException thrown if the table listing cannot be obtained.
     */
    public static void listTables(ConnectionRegistry registry, ScriptInput params, String dsn) throws SqlException {
        // we will list the tables using a provider
        Provider prov = null;
        // This is true only when the provider was opened here from the DSN, and only then is it
        // released at the end.
        boolean openedHere = false;
        Exception err = null;

        // we will use this list and add our tables to it and send out.
        List rows = new ArrayList();

        // attempt to gather the table names
        try {
            if (dsn != null && dsn.length() > 0) {
                prov = ProviderUtil.fromDsn(dsn);

                // The provider is registered once it is connected, so a failed connect leaves
                // nothing registered.
                prov.connect();
                registry.register(prov);
                openedHere = true;
            } else {
                prov = ProviderUtil.fromParams( params);
            }

            // obtain which kind of objects to list
            String tableOrView = params.getValue( "tableorview" );

            // select the tables
            if (tableOrView.equals( "TABLES" ) || tableOrView.equals( "ALL" )) {
                // The match is exact and case-sensitive. "ALL" lists tables then views, and any
                // other value lists nothing.
                for (DataRow curRow : prov.getSchemaObjects( SchemaType.ST_TABLE, null, false, true )) {
                    curRow.set( "type", "table" );
                    rows.add( curRow );
                }
            }

            // select the views
            if (tableOrView.equals("VIEWS") || tableOrView.equals("ALL")) {
                for (DataRow curRow : prov.getSchemaObjects(SchemaType.ST_VIEW, null, false, true)) {
                    curRow.set("type", "view");
                    rows.add(curRow);
                }
            }
        }
        catch (Exception ex) {
            // Any failure is rethrown as a SqlException that carries only the original message.
            throw new SqlException( "gettables", ex.getMessage());
        }
        finally {
            // store the connection in the output, also when an exception is thrown
            if (prov != null) {
                // The finally block also runs on failure, so rows gathered before the error are
                // still sorted and pushed out.
                params.getOutput().put( "data:connection", prov.getConnection( false ) );
            }

            // sort the list
            sortRows( new String[] { "tablename" }, rows );

            // send the result set
            for (DataRow curRow : (List<DataRow>) rows) {
                ProviderUtil.copyRow( curRow, params.getItem() );

                params.setAttribute( "type", curRow.get( "type" ) );
                params.setAttribute( "tablename", curRow.get( "tablename" ) );
                params.pushItem();
            }

            // finally we need to free up the connection if it was opened here
            try {
                if ( openedHere && prov != null ) {
                    prov.release();
                }
            } catch ( Exception ex ) {
                // A release failure is only recorded. It is thrown below only when the listing
                // itself succeeded, because an earlier exception leaves the method first.
                if ( err == null ) {
                    err = ex;
                }
            }
        }

        if ( err != null ) {
            throw new SqlException( "gettables", err.getMessage() );
        }
    }

    /**
     * Sort the rows based on the keys provided.  This function will sort the list
     * provided.  Only the keys requested will be sorted.  The sorting will be case sensitive
     * @param keys The keys to use for the sort
     * @param rows Rows to be sorted
     * @throws SqlException thrown if the sort fails
     */
    public static void sortRows(final String[] keys, List<DataRow> rows) throws SqlException {
        // Null keys leave the list as it is. An empty key array also keeps the order, since every
        // pair compares equal and the sort is stable.
        if (keys == null) {
            return;
        }

        // now sort the rows!
        Collections.sort(
        	rows,
        	new Comparator<DataRow>() {
	            public int compare(DataRow row1, DataRow row2) {
	                int sortVal = 0;
	                try {
	                    // now loop through each key, if a non-match is found, then
	                    // return that val.  If it all passes, go to the next
	                    for (int i = 0; i < keys.length; i++) {
	                        // The comparison is case-sensitive, and the first key that differs
	                        // decides the order.
	                        sortVal = row1.get(keys[i]).compareTo(
	                                row2.get(keys[i]));

	                        // if we don't have a match, we have the sort val, so
	                        // we are done
	                        if (0 != sortVal) {
	                            return sortVal;
	                        }
	                    }
	                    // technically, the rows are all equal.
	                } catch (SqlException exc) {
	                    // ignored; the last comparison result is used
	                }

	                // After a SqlException this is always 0, since any earlier nonzero result has
	                // already returned, so the two rows count as equal.
	                return sortVal;
	            }
			}
		);
    }
}
