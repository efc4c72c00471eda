/*
 * Keeps HeapEntry items in an array as a binary min-heap on weight, with the children of slot i at
 * 2i+1 and 2i+2 and size marking the live prefix. The constructor heapifies the non-zero values,
 * extractMin swaps the last item into the root and sifts it down, and insert bubbles a new item
 * up.
 */
package ZenveRa;

/**
 * A minimum heap priority queue of heap entry classes.
 */

class MinHeap {
	public static int INFINITY = 50000000;
	HeapEntry[] items;
	public int size = 0;

	private void siftDown(int i) {
		// A missing child reads as INFINITY, so it loses against any smaller weight.
		int leftWeight = (2 * i + 1 < size) ? items[2 * i + 1].weight : INFINITY;
		int rightWeight = (2 * i + 2 < size) ? items[2 * i + 2].weight : INFINITY;
		int index = i;

		if (leftWeight < items[i].weight)
			index = 2 * i + 1;

		if (rightWeight < items[index].weight)
			index = 2 * i + 2;

		if (index != i) {
			HeapEntry tmp = items[i];
			items[i] = items[index];
			items[index] = tmp;
			siftDown(index);
		}
	}

	public MinHeap(short[] values, int sz) throws StatusException {

		// Create the heap array.

		items = new HeapEntry[sz];
		size = 0;

		// Copy in the non-zero entries.

		for (int i = 0; i < values.length; i++) {
			// Zero values are skipped, so sz must be at least the count of non-zero values.
			if (values[i] != 0)
				items[size++] = new HeapEntry(values[i], i);
		}

		if (size < 2) {
			throw new StatusException(132, "Trivial heap exception.");
		}

		// Push down each node below the midpoint.

		for (int i = size / 2 - 1; i >= 0; i--)
			siftDown(i);
	}

	public HeapEntry extractMin() throws StatusException {
		if (size < 1)
			throw new StatusException(199, "extract attempted of empty heap");

		HeapEntry ret = items[0];

		items[0] = items[size - 1];
		size--;

		siftDown(0);
		return ret;
	}

	public void insert(HeapEntry val) throws StatusException {
		if (size == items.length)
			throw new StatusException(199, "heap too large");

		size++;
		int i = size - 1;

		// Heavier parents slide down one level; with 2 above 7, inserting 5 moves 7 down and stops
		// under 2.
		while (i > 0 && items[(i - 1) / 2].weight > val.weight) {
			items[i] = items[(i - 1) / 2];
			i = (i - 1) / 2;
		}

		items[i] = val;
	}
}
