package ZenveRa;

/**
 * A property of an entity set.
 */
public class PropertyDef {
    public final String name;

    public PropertyDef(String name) {
        this.name = name;
    }
}
