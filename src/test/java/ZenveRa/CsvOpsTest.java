/*
 * Drives the CSV helpers through a ScriptInput built from an attribute row and a temporary base
 * directory. The first test writes a file under a relative path, reads it back, resolves "map:"
 * column mappings against a column list and deletes the file, with each step relying on the one
 * before; the others check field quoting and the splitting of comma-separated parameters.
 */
package ZenveRa;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvOpsTest {
    /**
     * JUnit supplies a fresh empty directory, which ScriptInput takes as the base for relative
     * file paths.
     */
    @TempDir
    Path dir;

    @Test
    void writeReadAndMapColumns() throws Exception {
        ResultRow attrs = new ResultRow();
        attrs.set("file", "out/data.csv");
        attrs.set("map:name", "c1");
        attrs.set("map:city", "c2");
        ScriptInput in = new ScriptInput(attrs, dir.toString());
        in.putService("file.service", new FileService());

        // The field holds a comma, quotes and a newline, so it is wrapped in quotes and each inner
        // quote doubled.
        String field = CsvOps.quoteCsv("a,b \"q\"\nz", CsvOps.getSeparator(in));
        assertEquals("\"a,b \"\"q\"\"\nz\"", field);
        // ë, ü and € must come back unchanged, so writing and reading use the same encoding.
        String text = "name,city\r\n" + field + ",x\r\nZoë,Zürich,12 €\r\n";
        CsvOps.writeFile(in, text);
        // The out folder didn't exist before, so writeFile creates missing parent folders.
        assertTrue(Files.exists(dir.resolve("out/data.csv")));
        assertEquals(text, CsvOps.readData(in));

        Vector<String> cols = new Vector<>(List.of("name", "city"));
        Hashtable map = CsvOps.getMap(in, CsvOps.MAP_PREFIX, true, cols);
        assertEquals("c1", map.get("name"));
        assertEquals("c2", map.get("city"));
        assertThrows(OperationException.class, () -> CsvOps.checkNoMappings(in));
        attrs.set("map:zip", "c3");
        // Typing the result as SqlException compiles because OperationException is one of its
        // subtypes; zip has no entry in cols.
        SqlException e = assertThrows(OperationException.class, () -> CsvOps.getMap(in, CsvOps.MAP_PREFIX, true, cols));
        assertTrue(e.getMessage().startsWith("The column name zip could not be found"));

        CsvOps.deleteFile(in);
        assertFalse(Files.exists(dir.resolve("out/data.csv")));
        // Reading a deleted file throws rather than returning empty text.
        assertThrows(OperationException.class, () -> CsvOps.readData(in));
    }

    @Test
    void quotingRules() {
        assertEquals("\"say \"\"hi\"\"\"", CsvOps.quoteCsv("say \"hi\""));
        assertEquals("\"a\r\nb\"", CsvOps.quoteCsv("a\r\nb"));
        // A tab forces quotes only when it is among the separators passed.
        assertEquals("\"a\tb\"", CsvOps.quoteCsv("a\tb", new String[] {",", "\t"}));
        assertEquals("plain", CsvOps.quoteCsv("plain"));
        // An empty value comes back as two quotes, with or without a separator list.
        assertEquals("\"\"", CsvOps.quoteCsv(""));
        assertEquals("\"\"", CsvOps.quoteCsv("", new String[] {",", "\t"}));
    }

    @Test
    void paramLists() throws Exception {
        ResultRow attrs = new ResultRow();
        attrs.set("cols", "name, ,city");
        attrs.set("all", "First,,Third,");
        ScriptInput in = new ScriptInput(attrs, dir.toString());
        // With the third argument true, the blank entry " " is dropped, leaving two names.
        assertArrayEquals(new String[] {"name", "city"}, CsvOps.getParamList(in, "cols", true, false, null));
        // With false, empty entries are kept, even the trailing one that String.split(",") would
        // drop: four entries, not three.
        assertArrayEquals(new String[] {"First", "", "Third", ""}, CsvOps.getParamList(in, "all", false, false, null));
    }
}
