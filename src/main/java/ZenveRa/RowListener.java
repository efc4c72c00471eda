/*
 * Callback that receives a batch of rows as a raw Vector.
 */
package ZenveRa;

import java.util.Vector;

interface RowListener {
    void onRows(final Vector rows);
}
