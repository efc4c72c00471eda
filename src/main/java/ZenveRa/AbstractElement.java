package ZenveRa;

/**
 * Base of the nodes that copy themselves with clone.
 */
public abstract class AbstractElement implements Cloneable {

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
