package ZenveRa;

/**
 * An INTEGER field.
 */
class IntFieldCodec extends DerElement {
    IntFieldCodec() {
        tag = 0x02;
    }
}
