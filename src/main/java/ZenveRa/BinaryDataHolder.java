package ZenveRa;

/**
 *  Base class for objects that contain binary data
 */
abstract class BinaryDataHolder extends DataElement {
    protected byte[] data = new byte[0];  // the holder for the binary data

    /**
     *  Sets the binary data for the object
     *
     *@param  data                  The object's binary data
     */
    public void setData(byte[] data) throws InvalidDataException {
        // Stores a clone, so later changes to the caller's array don't show here. Null input
        // throws.
        this.data = data.clone();
    }
}
