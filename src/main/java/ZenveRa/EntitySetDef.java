package ZenveRa;

import java.util.Vector;

/**
 * An entity set of a data service: its properties (PropertyDef), in output order.
 */
public class EntitySetDef {
    public final Vector<PropertyDef> properties = new Vector<>();
}
