package ZenveRa;

/**
 * An INTEGER field of up to eight bytes.
 */
class LongFieldCodec extends DerElement {
    LongFieldCodec() {
        tag = 0x02;
    }
}
