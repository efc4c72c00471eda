/*
 * Wraps socket, datagram and file operations behind DatagramSocketSupport. Buffer setters skip
 * small sizes, and socket creation and connect pass straight to the JDK. Temporary files get a
 * fallback directory, and IO failures are wrapped in StatusException.
 */
package ZenveRa;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

class DatagramSocketHelper implements DatagramSocketSupport {

	public boolean shouldReuse(DatagramSocket datagramSocket) {
		// Always answers false, whatever socket is given.
		return false;
	}

	public void setReceiveBuffer(Socket socket, int buffersize) throws SocketException {
		// Sizes of 2048 or less are ignored and keep the platform default, so 1024 changes nothing
		// while 4096 is applied.
		if (buffersize > 2048)
			socket.setReceiveBufferSize(buffersize);
	}

	public void setSendBuffer(Socket socket, int buffersize) throws SocketException {
		if (buffersize > 2048)
			socket.setSendBufferSize(buffersize);
	}

	public DatagramSocket createDatagramSocket(InetAddress localAddress, int localport, boolean useNio)
		throws IOException
	{
		// useNio is not consulted; the socket is bound to localport on localAddress.
		return new DatagramSocket(localport, localAddress); 
	}

	public void connect(DatagramSocket datagramSocket, InetAddress address, int port)
        	throws IllegalArgumentException, SecurityException
	{
		datagramSocket.connect(address, port);
	}

	public void setDatagramReceiveBuffer(DatagramSocket datagramSocket, int size) throws SocketException {
		if (size > 2048)
			datagramSocket.setReceiveBufferSize(size);
	}

	public void setDatagramSendBuffer(DatagramSocket datagramSocket, int size) throws SocketException {
		if (size > 2048)
			datagramSocket.setSendBufferSize(size);
	}

	public void setPacketData(DatagramPacket dataPacket, byte[] bytes, int offset, int len) {
		dataPacket.setData(bytes, offset, len);
	}

	public File createTempFile() throws StatusException {
		return this.createTempFileIn((String) null);
	}

	public File createTempFileIn(String directory) throws StatusException {
		try {
			File dir = null;
			// A null, empty or nonexistent directory becomes null, so createTempFile uses the
			// system temporary directory instead of failing.
			if (directory != null && directory.length() > 0) {
				dir = new File(directory);
				if (!dir.exists()) {
					dir = null;
				}
			}
			// Prefix "ipw" with a null suffix gives a ".tmp" name, as File.createTempFile does.
			return File.createTempFile("ipw", null, dir);
		}
		catch (IOException ex) {
			// The IOException becomes a StatusException with code 285 and the exception's message
			// text.
			throw new StatusException(285, "Error creating temporary file: " + StringUtils.toMessage(ex));
		}
	}

	public File[] listRoots() {
		return File.listRoots();
	}

	public RandomAccessFile openRandomAccessFile(String filename, long size) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(filename, "rw");
		// Seek then setLength leaves the file exactly size bytes long, truncated or extended, with
		// the pointer at that end.
		raf.seek(size);
		raf.setLength(size);
		return raf;
	}
}
