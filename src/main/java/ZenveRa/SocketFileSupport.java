/*
 * Declares the socket and file operations taken from the platform: buffer sizes for a stream
 * socket, temporary files (anywhere or in a given directory), the file-system roots and
 * random-access files opened by name and size.
 */
package ZenveRa;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.SocketException;

/**
 * Platform support for stream sockets and for files.
 */
interface SocketFileSupport {
	void setReceiveBuffer(Socket socket, int buffersize) throws SocketException;

	void setSendBuffer(Socket socket, int buffersize) throws SocketException;

	File createTempFile() throws KeyDerivationException;

	File createTempFileIn(String directory) throws KeyDerivationException;

	File[] listRoots();

	RandomAccessFile openRandomAccessFile(String filename, long size) throws IOException;
}
