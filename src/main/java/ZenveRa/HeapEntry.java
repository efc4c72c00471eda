package ZenveRa;

/**
 * An entry of MinHeap: a weight and the index of the value it came from.
 */
class HeapEntry {
    int weight;
    int index;

    HeapEntry(int weight, int index) {
        this.weight = weight;
        this.index = index;
    }
}
