package ZenveRa;

/**
 * A plain field (OCTET STRING unless its tag is set) of a CompositeRecord.
 */
class DerField extends DerElement {
}
