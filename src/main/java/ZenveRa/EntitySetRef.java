package ZenveRa;

/**
 * The entity set a request is writing.
 */
public class EntitySetRef {
    private final EntitySetDef entitySet;

    public EntitySetRef(EntitySetDef entitySet) {
        this.entitySet = entitySet;
    }

    public EntitySetDef getEntitySet() {
        return entitySet;
    }
}
