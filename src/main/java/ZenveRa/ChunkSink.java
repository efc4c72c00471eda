package ZenveRa;

import java.io.IOException;

/**
 *  Output stream into which chunks of data will be written
 */
interface ChunkSink {
    /**
     *  Enables or disables the sink
     */
    void setEnabled(boolean enabled);


    /**
     *  Writes chunk of data to the sink
     *
     *@param  input     The input data
     *@param  offset    The index into input where the data starts
     *@param  len       The number of bytes to read
     *@exception  IOException  If an I/O error occurs writing the chunk
     */
    void write(byte[] input, int offset, int len) throws IOException;


    /**
     *  Flushes any pending data to the output stream.
     *
     *@exception  IOException  If an I/O error occurs.
     */
    void flush() throws IOException;


    /**
     *  Closes the sink.
     *
     *@exception  IOException  If an I/O error occurs.
     */
    void close() throws IOException;
}
