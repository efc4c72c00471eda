/*
 * Unit tests, with no external processes, for three model pieces: ConvertingCollection through a
 * subclass mapping Integers to "n"-prefixed strings, the field accessors and length check of an
 * anonymous QbTransactionBase, and MinHeap's extraction order and error codes.
 */
package ZenveRa;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ObjectModelTest {
    /**
     * wrap and unwrap are inverses: 2 becomes "n2", and "n2" loses its first character and parses
     * back to 2.
     */
    static class Numbers extends ConvertingCollection<String, Integer> {
        Numbers(List<Integer> list, boolean readOnly) { super(list, readOnly); }
        protected String wrap(Integer o) { return "n" + o; }
        protected Integer unwrap(String o) { return Integer.valueOf(o.substring(1)); }
    }

    @Test
    void retainAllOnAListKeepsOnlyTheGivenElements() {
        List<Integer> raw = new ArrayList<>(Arrays.asList(1, 2, 3, 4));
        Numbers numbers = new Numbers(raw, false);
        // retainAll unwraps the given strings and removes 1 and 3 from the backing list, returning
        // true because the list changed.
        assertTrue(numbers.retainAll(Arrays.asList("n2", "n4")));
        assertEquals(Arrays.asList(2, 4), raw);
        // Nothing is left to remove, so the second call returns false.
        assertFalse(numbers.retainAll(Arrays.asList("n2", "n4")));
        // The read-only wrapper refuses even an empty retainAll, and the backing list stays as it
        // was.
        assertThrows(UnsupportedOperationException.class, () -> new Numbers(raw, true).retainAll(List.of()));
        assertEquals(Arrays.asList(2, 4), raw);
    }

    @Test
    void transactionFieldsKeepTheirValues() throws QbException {
        QbTransactionBase txn = new QbTransactionBase(null) { };
        txn.setArAccountListId("80000001-1");
        txn.setTermsName("Net 30");
        txn.setPoNumber("PO-17");
        txn.setPending(true);
        assertEquals("80000001-1", txn.getArAccountListId());
        // A name that was never set reads as "", not null.
        assertEquals("", txn.getArAccountName());
        assertEquals("Net 30", txn.getTermsName());
        assertEquals("PO-17", txn.getPoNumber());
        assertTrue(txn.isPending());
        // A 26-character PO number is rejected, and the earlier value is kept.
        assertThrows(ValidationException.class, () -> txn.setPoNumber("x".repeat(26)));
        assertEquals("PO-17", txn.getPoNumber());
    }

    @Test
    void minHeapGivesEntriesByWeight() throws StatusException {
        MinHeap heap = new MinHeap(new short[] {5, 0, 3, 9, 1}, 5);
        heap.insert(new HeapEntry(2, 7));
        int[] order = new int[5];
        for (int i = 0; i < order.length; i++)
            order[i] = heap.extractMin().index;
        assertArrayEquals(new int[] {4, 7, 2, 0, 3}, order);
        // Once the five entries are taken out, another extractMin throws code 199; the second
        // constructor call is refused with code 132.
        assertEquals(199, assertThrows(StatusException.class, heap::extractMin).getCode());
        assertEquals(132, assertThrows(StatusException.class, () -> new MinHeap(new short[] {0, 4}, 2)).getCode());
    }
}
