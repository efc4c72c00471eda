/*
 * Provides socket buffer tuning and temporary or random-access file helpers. Temp file creation
 * failures are raised as KeyDerivationException with code 285.
 */
package ZenveRa;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.SocketException;

class SocketFileHelper implements SocketFileSupport {
	public void setReceiveBuffer(Socket socket, int buffersize) throws SocketException {
        // Sizes of 2048 or less are ignored, keeping the platform default.
        if (buffersize > 2048) {
			socket.setReceiveBufferSize(buffersize);
		}
	}

	public void setSendBuffer(Socket socket, int buffersize) throws SocketException {
		if (buffersize > 2048) {
			socket.setSendBufferSize(buffersize);
		}
	}

	public File createTempFile() throws KeyDerivationException {
		return createTempFileIn(null);
	}

	public File createTempFileIn(String directory) throws KeyDerivationException {
		try {
			File dir = null;
			if (directory != null && directory.length() > 0) {
				dir = new File(directory);
				// A nonexistent directory falls back to the system temporary directory rather than
				// failing.
				if (!dir.exists()) {
					dir = null;
				}
			}
			return File.createTempFile("ipw", null, dir);
		}
		catch (IOException ex) {
			throw new KeyDerivationException(285, "Error creating temporary file: " + StringUtils.toMessage(ex));
		}
	}

	public File[] listRoots() {
		return File.listRoots();
	}

	public RandomAccessFile openRandomAccessFile(String filename, long size) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(filename, "rw");
		// The file ends up exactly size bytes long, truncated or extended, with the pointer left
		// at that end.
		raf.seek(size);
		raf.setLength(size);
		return raf;
	}
}
