/*
 * Declares, behind one interface, the platform operations the program needs for sockets and files:
 * socket buffer sizes and connecting, creating a datagram socket on a local address and port,
 * filling a packet's data, temporary files, file-system roots and opening random-access files.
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

/**
 * Platform support for datagram and stream sockets and for files.
 */
interface DatagramSocketSupport {
	boolean shouldReuse(DatagramSocket datagramSocket);

	void setReceiveBuffer(Socket socket, int buffersize) throws SocketException;

	void setSendBuffer(Socket socket, int buffersize) throws SocketException;

	DatagramSocket createDatagramSocket(InetAddress localAddress, int localport, boolean useNio) throws IOException;

	void connect(DatagramSocket datagramSocket, InetAddress address, int port);

	void setDatagramReceiveBuffer(DatagramSocket datagramSocket, int size) throws SocketException;

	void setDatagramSendBuffer(DatagramSocket datagramSocket, int size) throws SocketException;

	void setPacketData(DatagramPacket dataPacket, byte[] bytes, int offset, int len);

	/**
	 * Failing to create a temporary file is reported as a StatusException, not the IOException or
	 * SocketException the socket and file-opening methods declare.
	 */
	File createTempFile() throws StatusException;

	File createTempFileIn(String directory) throws StatusException;

	File[] listRoots();

	RandomAccessFile openRandomAccessFile(String filename, long size) throws IOException;
}
