/*
 * Forwards written byte ranges both to an optional OutputStream and to an optional Checksum, so
 * the checksum covers exactly the bytes sent. Bytes held in the internal buffer are emitted before
 * each new range. flush and close push them out through a zero-length write. While the tee is
 * disabled, writes are ignored.
 */
package ZenveRa;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.Checksum;

public class TeeOutputStream implements ChunkSink {

    Vector bufferedChunks = new Vector();
    Vector bufferedOffsets = new Vector();
    long bytesWritten = 0;
    
    private OutputStream out;
    private Checksum digest;
    
    byte[] buffer = new byte[1000];
    int bufferLength = 0;
    private boolean closeOnFinish = false;
    
    public void setCloseOnFinish(boolean closeOnFinish) {
      this.closeOnFinish = closeOnFinish;
    }

    public TeeOutputStream(OutputStream out, Checksum digest) {
        this.out = out;
        this.digest = digest;
    }

    // writes any buffered bytes, then the given range, to both the stream and the digest
    public void write(byte[] data, int offset, int length) throws IOException {
        // The early return happens before the buffer is drained, so buffered bytes wait for a
        // later write made while enabled.
        if (!enabled) return;

        if (bufferLength != 0) {

            if (this.out != null){
              this.out.write(buffer, 0, bufferLength);
            }

            if (this.digest != null){
              this.digest.update(buffer, 0, bufferLength);
            }

            // Resetting the length after the drain stops the same buffered bytes from being
            // emitted twice.
            bufferLength = 0;
        }

        // flush and close pass null data with a zero length; this check keeps those calls from
        // touching the null array.
        if (length != 0) {

            if (this.out != null){
              this.out.write(data, offset, length);
            }
            
            if (this.digest != null){
              this.digest.update(data, offset, length);
            }
        }
    }

    public void flush() throws IOException {
        write(null, 0, 0);

        if (this.out != null){
          this.out.flush();
        }

    }

    public void close() throws IOException {
        write(null, 0, 0);

        // The underlying stream is closed only after setCloseOnFinish(true); otherwise it stays
        // open for the caller.
        if (this.out != null && closeOnFinish){
          this.out.close();
        }
    }

    private boolean enabled = true;

    /** A disabled tee drops what is written to it. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
