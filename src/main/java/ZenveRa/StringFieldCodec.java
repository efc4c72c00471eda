package ZenveRa;

/**
 * A UTF8String field.
 */
class StringFieldCodec extends DerElement {
    StringFieldCodec() {
        tag = 0x0C;
    }
}
