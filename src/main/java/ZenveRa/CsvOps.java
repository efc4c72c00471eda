package ZenveRa;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * CsvOps plugin
 */
public class CsvOps {

	public static final String NAMESPACE_DECL = "<ns prefix=csv name=http://www.plugins.example/ns?CsvOps/v2/>";

	//the CsvOps tag name
	public static final String TAG_NAME = "rsb:csv"; 
	
	//attributes
	public static final String FILE_PARAM = "file";
	public static final String DATA_PARAM = "data"; 
	public static final String FROM_ROW_PARAM = "fromrow";
	public static final String MAX_ROWS_PARAM = "maxrows";
	public static final String RECORD_PREFIX = "rec:*";
	public static final String NEW_PREFIX = "new:*";
	public static final String OP_PREFIX = "op:*";
	public static final String COLS_PARAM = "cols";
	public static final String COLNAMES_PARAM = "colnames"; 
	public static final String SORT_PARAM = "sort";
	public static final String MAP_PREFIX = "map:*";
	public static final String UNIT_TEST_FLAG = "thisisunittestflg";
	public static final String SEPARATOR_PARAM = "separator";
	public static final String REQUIRE_HEADER_PARAM = "requireheader";
	public static final String WILDCARD = "*";
	
	//number operator 
	public static final int ZERO = 0; 
	public static final int MINUS_ONE = -1;

	//input declarations 
	public static final String FILE_INPUT_DECL = "<input name=file desc='The path to the comma delimited file.'/>"; 
	public static final String DATA_INPUT_DECL = "<input name=data desc='The data of the comma delimited file.' style='multiline'/>";
	public static final String FROM_ROW_INPUT_DECL = "<input name=fromrow desc='Number of rows to skip from start. Default (0) starts at the first row.' default='0'/>";
	public static final String MAX_ROWS_INPUT_DECL = "<input name=maxrows desc='Maximum number of rows to return from the database. Default (-1) gets all of the results.' default='-1'/>";
	public static final String RECORD_INPUT_DECL = "<input name=rec:* desc='The record attributes that will be used for searching.'/>";
	public static final String NEW_INPUT_DECL = "<input name=new:* desc='The record attributes that will be used for the update.' required=true/>";
	public static final String OP_INPUT_DECL = "<input name=op:* desc='The operator used to filter rows as per criteria specified using rec:*.' values='=,<>,>,<,>=,<=,LIKE' default='='/>";
	public static final String COLS_INPUT_DECL = "<input name=cols desc='The columns that will constitute the result. These can be comma separated. Default (*) includes all columns.' default='*' required=true/>";
	public static final String COLNAMES_INPUT_DECL = "<input name=colnames desc='The column names that will be used for the result. These can be comma separated.' />"; 
	public static final String SORT_INPUT_DECL = "<input name=sort desc='The columns used to sort the result preceded with +/- for ascending or descending. These can be comma separated.'/>";
	public static final String SEPARATOR_INPUT_DECL = "<input name=separator desc='The separator used to seperate columns.' values='comma,tab' default='comma' />";
	public static final String REQUIRE_HEADER_INPUT_DECL = "<input name=requireheader desc='The boolean value that indicates whether the first row of data was treated as column header. If FALSE, use generic column names (i.e. c1, c2, etc).' values='TRUE,FALSE' default='TRUE' />";
	
	//output declarations
	public static final String OUTPUT_DECL = "<output name=* desc='Output varies based upon the cols parameter and table definition.' />";

	//services used inside this class
	private static final String FILE_SERVICE = "file.service";

	/**
	 * Files are read and written as UTF-8.
	 */
	private static String ENCODING = "UTF-8";
	
	
	/**
	 * The pattern is a regular expression, not a literal string.
	 */
	public static String replaceAll(String str, String pattern, String replace)  {
		return str.replaceAll(pattern, replace);
	}
	
	/**
	 * Throws ClassCastException unless o is an Integer.
	 */
	public static int toInt(Object o) {
		return ((Integer) o).intValue();
	}
	
	public static int toInt(String str) throws NumberFormatException {
		return Integer.parseInt(str);
	}
	
	/**
	 * Does the given string value is null or empty
	 * @param value - the value to check
	 * @return true if null or empty; otherwise, false
	 */
	public static boolean isBlank(String value) {
		return (value == null || value.trim().length() <= 0);
	}
	
	/**
	 * Ensure that the table does not have any column map. 
	 * @param params - the paramaters.
	 * @throws SqlException
	 */
	public static void checkNoMappings(ScriptInput params) throws SqlException {
		// Any map:* attribute is rejected, even one with an empty value.
		String[] mappings = params.getAttributes().namesMatching(MAP_PREFIX);
		if (mappings != null && mappings.length > 0) {
			throw new OperationException("Column mappings are not supported in this version.");
		}
	}
	
	/**
	 * Reads the data. Data can be directly set to the DATA_INPUT_DECL
	 * field or can be in the FILE_INPUT_DECL
	 * @param params - the parameters.
	 * @return - the read string.
	 * @throws SqlException
	 */
	public static String readData(ScriptInput params) throws SqlException {
		String file = getParam(params, FILE_PARAM);
		String str = params.getValue(DATA_PARAM);
		// Inline data takes priority over the file, read from the resolved path. With the unit-test flag set, a blank data
		// value is returned as is, and no file is read.
		if (isBlank(str) && isBlank(params.getValue(UNIT_TEST_FLAG))) {
			if (!isBlank(file)) {
				StringBuffer sb = new StringBuffer();
				InputStream is = null;
				InputStreamReader isr = null;
				try {
					is = getFileService(params).openInput(params.resolvePath(file), "r", false);
					isr = new InputStreamReader(is, ENCODING);
					int ch;
					// Reads one character at a time until end of stream.
					while ((ch = isr.read()) != -1) {
						sb.append((char) ch);
					}
				} catch (Throwable ex) {
					throw new OperationException("Unable to read the file " + file + ". Error: " + ex.getMessage());
				} finally {
					if (isr != null) {
						try {
							isr.close();
						} catch (IOException e) {
							throw new OperationException(e.getMessage()); 
						} 
					} 
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							throw new OperationException(e.getMessage());
						} 
					} 
				}
				return sb.toString(); 
			} else {
				throw new OperationException("The " + DATA_PARAM + " and " + FILE_PARAM + " should not be both empty."); 
			} 
		} else {
			return str; 
		}
	}

	/**
	 * Writes string to file. 
	 * @param params - the parameters.
	 * @param str - the str to be written.
	 * @throws SqlException
	 */
	public static void writeFile(ScriptInput params, String str) throws SqlException {
		// A blank path means there is nothing to write, so it returns silently. As in readData,
		// the path goes through resolvePath first.
		String file = getParam(params, FILE_PARAM);
		if (isBlank(file))  {
			return;
		}
		String path = params.resolvePath(file);
		OutputStream os = null;
		OutputStreamWriter osw = null;
		try {
			os = getFileService(params).openOutput(path, "w", true);
			osw = new OutputStreamWriter(os, ENCODING);
			osw.write(str);
		} catch (Throwable ex) {
			throw new OperationException("Failed to create new file: " + path + ". " + ex.getMessage());
		} finally {
			if (osw != null) {
				try {
					osw.close();
				} catch (IOException e) {
					throw new OperationException(e.getMessage());
				} 
			} 
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					throw new OperationException(e.getMessage());
				} 
			} 
		}
	} 

	/**
	 * Delete the file.
	 * @param params - the parameters.
	 * @throws SqlException
	 */
	public static void deleteFile(ScriptInput params) throws SqlException {
		String file = getParam(params, FILE_PARAM);
		// A blank path makes delete a no-op.
		if (isBlank(file))  {
			return;
		}
		String path = params.resolvePath(file);
		try {
			getFileService(params).delete(path);
		} catch (IOException e) {
			throw new OperationException("Unable to delete " + path + ". Error: " + e.getMessage()); 
		}
	}

	/**
	 * Retrieve the parameter.
	 * @param params - the parameters.
	 * @param param - the name of parameter.
	 * @return the parameter value.
	 * @throws SqlException
	 */
	public static String getParam(ScriptInput params, String param) throws SqlException {
		// Never returns null: a blank value gives "", anything else is trimmed, so a
		// whitespace-only value also gives "".
		String value = params.getValue(param); 
		
		if (isBlank(value)) {
			return ""; 
		} else {
			return value.trim(); 
		}
	} 

	/**
	 * Splits the given parameter. 
	 * Removes all blank parameter values unless expressly prohibited
	 * by the removeBlanks parameter value
	 * @param params - the parameters
	 * @param paramName - the parameter to split
	 * @return array the parameter values or null if the param is empty or null
	 * @throws SqlException
	 */
	public static String[] getParamList(ScriptInput params, String paramName) throws SqlException {
		// Blank entries are dropped by default.
		return getParamList(params, paramName, true); 
	}

	/**
	 * Splits the given parameter. 
	 * @param params - the parameters
	 * @param paramName - the parameter to split
	 * @param removeBlanks - remove all blank parameter values unless expressly prohibited by the removeBlanks
	 * parameter value.
	 * @return array the parameter values or null if the param is empty or null
	 * @throws SqlException
	 */
	public static String[] getParamList(ScriptInput params, String paramName, boolean removeBlanks) throws SqlException {
		return getParamList(params, paramName, removeBlanks, false, null); 
	}

	/**
	 * Splits the given parameter. 
	 * Removes all blank parameter values unless expressly prohibited
	 * by the removeBlanks parameter value
	 * @param params - the parameters
	 * @param paramName - the parameter to split
	 * @param removeBlanks - remove all blank parameter values unless expressly prohibited by the removeBlanks
	 * @param checkColumns - true if the columns are to be validated
	 * @param columns - vector collection of the column values
	 * 
	 * parameter value
	 * @return array the parameter values or null if the param is empty or null
	 * @throws SqlException
	 */
	public static String[] getParamList(ScriptInput params,	String paramName, boolean removeBlanks,
						boolean checkColumns, Vector columns) throws SqlException {
		String s = getParam(params, paramName);
		String[] values;
		Vector destination;
		int i, n;

		if (isBlank(s)) {  
			return null; 
		}

		values = s.split(",", -1); 
		if (removeBlanks) {
			n = values.length;
			destination = new Vector();
			for (i = 0; i < n; i++) {
				if (!isBlank(values[i])) {
					destination.add(values[i]);
				} 
			} 
			
			// If every entry was empty, null is returned, not an empty array.
			if (destination.size() == 0) {
				return null; 
			} 
			
			values = new String[destination.size()];
			destination.toArray(values);
		} 

		for (i = 0; i < values.length; i++) {
			values[i] = values[i].trim();

			if (checkColumns) {
				// columns must be non-null whenever checkColumns is true.
				checkColumn(values[i], columns, paramName); 
			} 
		} 

		return values;
	} 

	/**
	 * Get a hashtable of name-value mappings for all parameters prefixed with the given prefix.
	 *  
	 * @param params - the parameters
	 * @param prefix - the prefix of the parameter
	 * @return hashtable - the map containing the parameter. Null if no parameter found with the prefix.
	 * @throws SqlException
	 */
	public static Hashtable getMap(ScriptInput params, String prefix) throws SqlException {
		return getMap(params, prefix, false, null); 
	}

	/**
	 * Get a hashtable of name-value mappings for all parameters prefixed with the given prefix.
	 *  
	 * @param params - the parameters
	 * @param prefix - the prefix of the parameter
	 * @param checkColumns - true if the columns are to be validated
	 * @param columns - vector collection of the column values
	 * @return hashtable - the map containing the parameter. Null if no parameter found with the prefix.
	 * @throws SqlException
	 */
	public static Hashtable getMap(ScriptInput params, String prefix, boolean checkColumns, Vector columns)	throws SqlException {
		
		// get array of parameter names starting with prefix
		String[] keys = params.getAttributes().namesMatching(prefix);
		Hashtable map;
		
		// No matching names gives null, not an empty map.
		if (keys == null || keys.length <= 0) {
			return null; 
		} else {
			map = new Hashtable(); 
		} 

		// The prefix must end with a single wildcard character. The key keeps everything after the
		// prefix minus its last character: with "rec:*" (length 5), "rec:name" becomes "name".
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			if (checkColumns) {
				checkColumn(key.substring(prefix.length()-1), columns, key); 
			} 

			map.put(key.substring(prefix.length()-1), params.getValue(key));
		} 

		return map;
	} 

	/**
	 * Check if the given column is in the collection
	 * @param column - the column to check.
	 * @param columns - the columns collection.
	 * @throws SqlException
	 */
	public static void checkColumn(String column, Vector columns) throws SqlException {
		checkColumn(column, columns, null); 
	}

	/**
	 * Check if the given column is in the collection
	 * @param column - the column to check.
	 * @param columns - the columns collection.
	 * @throws SqlException
	 */
	public static void checkColumn(String column, Vector columns, String additionalErrorTxt) throws SqlException {
		// Names are lowercased before the lookup, so columns must hold lowercase names. A null
		// column is looked up as null.
		if (column != null) {
			column = column.toLowerCase();
		} 

		if (!columns.contains(column)) {
			throw new OperationException("The column name " + column + " could not be found in the data. " + additionalErrorTxt);
		} 
	} 

	/**
	 * Get the column index.	
	 * @param column - the column index to return.
	 * @return - the index of the column
	 * @throws SqlException
	 */
	public static int columnIndex(String column) throws SqlException {
		// Only generic names of the form c<number> resolve, in either case: "C3" gives 3. There is
		// no range check. "c" or "cx" throws.
		if (!isBlank(column)) {
			column = column.toLowerCase();
			if (column.startsWith("c")) {
				column = column.substring("c".length());
				try {
					return toInt(column); 
				} catch (Exception e) { 
					// if the column is not a number. 
				} 
			} 
		}

		throw new OperationException("The column name " + column + " could not be found in the data. "); 
	} 

	/**
	 * Get the file service
	 * @param params - the parameters.
	 * @return the file service.
	 * @throws SqlException
	 */
	public static FileService getFileService(ScriptInput params) throws SqlException {
		// The file service must be registered under "file.service" in the script input.
		FileService file = (FileService) params.getService(FILE_SERVICE);
		if (file == null) {
			throw new OperationException("The Service 'file.service' can not be found."); 
		} 
		return file;
	} 
	
	/**
	 * Replaces every character other than letters, digits, "-", "_" and ":" with "_",
	 * as well as ":" once a character has been kept, and collapses double "_".
	 * @param str - the string to parse.
	 * @return - the safe name.
	 */
	public static String toSafeName(String str) {
		// Example: "order date:1" becomes "order_date_1". A ':' is kept only before the first kept
		// character. The final pass collapses non-overlapping pairs only, so three underscores in
		// a row become two.
		StringBuffer sb = new StringBuffer();
		boolean started = false;
		char prevCh = '.';
		char[] chs = str.toCharArray();
		for (int i = 0; i < chs.length; i++) {
			char ch = chs[i];
			if (Character.isLetterOrDigit(ch) || ch == '-' || ch == '_' || ch == ':') {
				if (ch == ':' && started && prevCh != '_') {
					sb.append('_');
					prevCh = '_';
				} else {
					started = true; 
					prevCh = ch;
					sb.append(ch); 
				} 				
			} else if (prevCh != '_') {
				sb.append('_');
				prevCh = '_';
			} 
		} 
		return replaceAll(sb.toString(), "__", "_");
	} 

	/**
	 * Check the separator parameter.
	 * @param params - the parameters.
	 * @return "," for comma (the default), a tab character for tab
	 * @throws SqlException
	 */
	public static String getSeparator(ScriptInput params) throws SqlException {
		// Matching is case-sensitive: only "comma" or "tab" are accepted, so "Comma" throws. A
		// blank value means comma.
		String value = getParam(params, SEPARATOR_PARAM);
		if (isBlank(value)) {
			value = "comma"; 
		} 
		if ("comma".equals(value)) {
			return ","; 
		} else if ("tab".equals(value)) {
			return "\t"; 
		} else {
			throw new OperationException("Invalid operator " + value); 
		} 
	} 

	/**
	 * Get the value for the requested parameter.
	 * @param params - the parameters.
	 * @param req - the parameter name.
	 * @return boolean value.
	 * @throws SqlException
	 */
	public static boolean getBoolean(ScriptInput params, String req) throws SqlException {
		// Only the exact text "TRUE" is true. "true", a blank value or an absent parameter read as
		// false.
		return ("TRUE".equals(getParam(params, req))); 
	} 

	/**
	 * Get the value for the requireHeader parameter.
	 * @param params - the parameters.
	 * @return true if require header.
	 * @throws SqlException
	 */
	public static boolean isRequireHeader(ScriptInput params) throws SqlException {
		return getBoolean(params, REQUIRE_HEADER_PARAM); 
	} 
	
	/**
	 * Transform the value to double or date.
	 * @param value - the value to parse.
	 * @return the parsed value.
	 */
	private static Object parseValue(String value) {
		// Tries a number first, then a date in the default locale's format, and otherwise keeps
		// the raw string. So "10" compares as a number, not as text.
		try {
			return new Double(Double.parseDouble(value));	
		} catch (Exception e) { }
		try {
			return DateFormat.getDateInstance().parse(value);	
		} catch (Exception e) { }
		return value;
	}

	/**
	 * Compare two values in a specific data type
	 * @param col1 - Column 1 to compare 
	 * @param col2 - Column 2 to compare
	 * @param dataCache - Cache holder. For faster computation, compared values are stored in the cache
	 * with key as the type value. 
	 * @return a negative number, zero or a positive number.
	 */
	public static int compareValues(String col1, String col2, Hashtable dataCache) {
		// Null sorts before non-null. Two nulls are equal.
		int result = 0;
		if (col1 == null) {
			result = (col2 == null) ? 0 : -1;
		} else if (col2 == null) {
			result = 1;
		} else {
			// The cache maps raw text to its parsed value and is filled here, so each string is
			// parsed once per cache. The caller must pass a non-null table.
			Object val1 = (dataCache.containsKey(col1)) ? dataCache.get(col1) : parseValue(col1);
			Object val2 = (dataCache.containsKey(col2)) ? dataCache.get(col2) : parseValue(col2);
			
			// Both sides must parse to the same type. Otherwise the raw strings are compared, so
			// "9" vs "abc" is a text comparison.
			if (val1 instanceof Double && val2 instanceof Double) {
				result = Double.compare(((Double) val1).doubleValue(), ((Double) val2).doubleValue());
			} else if (val1 instanceof Date && val2 instanceof Date) {
				result = ((Date) val1).compareTo((Date) val2); 
			} else {
				// just use the string compare
				result = col1.compareTo(col2);
			} 
			if (!dataCache.containsKey(col1)) {
				dataCache.put(col1, val1);
			} 
			if (!dataCache.containsKey(col2)) {
				dataCache.put(col2, val2);
			} 
		} 
		
		return result;
	}

	public static String quoteCsv(String value) {
		return quoteCsv(value, ","); 
	}

	public static String quoteCsv(String value, String separator) {
		return quoteCsv(value, new String[] {separator}); 
	}

	/**
	 * Quoting happens only if a separator, a quote or a line break occurs in the value. It is wrapped in quotes and inner
	 * quotes are doubled: a,"b" becomes "a,""b""". An empty string becomes "" in quotes. Null
	 * stays null.
	 */
	public static String quoteCsv(String value, String[] separators) {
		String result = value;
		for (String separator : separators) {
			if (StringUtils.isNullOrEmpty(result) || (result.indexOf(separator) < 0 && result.indexOf('"') < 0
					&& result.indexOf('\n') < 0 && result.indexOf('\r') < 0)) {
				if ("".equals(result)) {
					return "\"\"";
				} 
				continue; 
			} 
			
			StringBuilder sb = new StringBuilder(result.length());
			sb.append("\"");
			for (int i = 0; i < result.length(); i++) {
				char ch = result.charAt(i);
				if (ch == '"') {
					sb.append("\"\"");
				} else {
					sb.append(ch); 
				} 
			} 
			sb.append("\"");
			result = sb.toString();
			return result;
		} 
		return result;
	}
	
}
