/*
 * Checks that TeeOutputStream copies each byte written to both an output stream and a CRC32.
 * Either target may be null. The wrapped stream is closed only after setCloseOnFinish(true).
 */
package ZenveRa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import org.junit.jupiter.api.Test;

class TeeOutputStreamTest {
  /**
   * Sink records the close call instead of acting on it, so its bytes stay readable and the test
   * can see whether the tee passed close on.
   */
  static class Sink extends ByteArrayOutputStream {
    boolean closed;
    @Override public void close() { closed = true; }
  }

  @Test
  void writesEveryByteToStreamAndChecksum() throws Exception {
    byte[] data = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.US_ASCII);
    Sink out = new Sink();
    CRC32 crc = new CRC32();
    TeeOutputStream tee = new TeeOutputStream(out, crc);
    tee.write(data, 0, 10);
    // A zero-length write in the middle must add nothing to either target.
    tee.write(data, 10, 0);
    tee.write(data, 10, data.length - 10);
    tee.flush();
    CRC32 direct = new CRC32();
    direct.update(data, 0, data.length);
    assertArrayEquals(data, out.toByteArray());
    // The checksum built from three pieces must equal the one computed over the whole array at
    // once.
    assertEquals(direct.getValue(), crc.getValue());
    tee.close();
    assertFalse(out.closed);
    tee.setCloseOnFinish(true);
    tee.close();
    assertTrue(out.closed);
  }

  @Test
  void eitherSideMayBeNull() throws Exception {
    CRC32 crc = new CRC32();
    new TeeOutputStream(null, crc).write(new byte[] {1, 2, 3}, 0, 3);
    CRC32 direct = new CRC32();
    direct.update(new byte[] {1, 2, 3});
    assertEquals(direct.getValue(), crc.getValue());
    Sink out = new Sink();
    TeeOutputStream tee = new TeeOutputStream(out, null);
    tee.setCloseOnFinish(true);
    // Offset 1 and length 1 write only the byte 5.
    tee.write(new byte[] {4, 5}, 1, 1);
    tee.close();
    assertArrayEquals(new byte[] {5}, out.toByteArray());
    assertTrue(out.closed);
  }
}
