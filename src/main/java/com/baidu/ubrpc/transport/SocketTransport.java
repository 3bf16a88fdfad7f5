/*
 * Implements Transport over a TCP Socket with 1024-byte buffered streams. The host-and-port
 * constructors create an unconnected socket that open connects, using the given connect timeout.
 * The Socket constructor wraps an existing socket, and open connects only if that socket is not
 * yet connected. Every read, write and flush fails with IOException until open has set the
 * streams. Written bytes reach the socket only on flush or when the buffer fills.
 */
package com.baidu.ubrpc.transport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocketTransport extends Transport{
	private static Log LOG = LogFactory.getLog(SocketTransport.class);
	private String serverAddr = null;
	private int serverPort = 0;
	private Socket socket = null;
	/**
	 * Milliseconds passed to Socket.connect. At 0 the connect waits without a time limit.
	 */
	private int connTimeout = 0;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	public SocketTransport(String host, int port, int connTimeout) {
		LOG.debug("new connection: host:" + host + "port:" + port + " timeout:" + connTimeout);
		this.serverAddr = host;
		this.serverPort = port;
		this.connTimeout = connTimeout;
		this.socket = new Socket();
	}
	
	public SocketTransport(Socket soc) {
		if (soc == null) {
			throw new RuntimeException("socket is null");
		}
		this.socket = soc;
		// The address and port come from the socket's remote end. connTimeout stays 0 for this
		// constructor.
		this.serverAddr = soc.getInetAddress().getHostAddress();
		this.serverPort =soc.getPort();
	}
	
	public SocketTransport(String host, int port) {
		this(host, port, 0);
	}
	
	public SocketTransport(InetSocketAddress serverAddr, int timeout) {
		// getHostName may trigger a reverse name lookup when the address was built from an IP.
		this(serverAddr.getHostName(), serverAddr.getPort(), timeout);
	}
	
	@Override
	public void open() throws IOException {
		if (!isOpen()) {
			this.socket.connect(new InetSocketAddress(serverAddr, serverPort), this.connTimeout);
		}
		// New streams are created on every open, so bytes still buffered in the previous output
		// stream are discarded.
		inputStream = new BufferedInputStream(socket.getInputStream(), 1024);
		this.outputStream = new BufferedOutputStream(socket.getOutputStream(), 1024);
	}

	@Override
	public void close() throws IOException {
		// The streams are not cleared, so later calls pass the null checks and fail at the closed
		// socket instead.
		if (this.socket != null) {
			this.socket.close();
		}		
		LOG.debug("close socket");
		
	}
	
	@Override
	public boolean isOpen() {
    	// Socket.isConnected stays true after close, so a closed socket still counts as open here.
    	if(this.socket.isConnected()) {
    		return true;
    	} else{
    		return false;
    	}
	}


	@Override
	public void write(byte[] buf, int offset, int len) throws IOException{
		if (outputStream == null) {
			throw new IOException("outputStream is null, trans is not open for write");
		}
		outputStream.write(buf, offset, len);
	}
	
	@Override
	public void write(byte[] buf) throws IOException{
		if (outputStream == null) {
			throw new IOException("outputStream is null, trans is not open for write");
		}
		outputStream.write(buf, 0, buf.length);	
	}

	@Override
	public void write(byte data) throws IOException {
		if (outputStream == null) {
			throw new IOException("outputStream is null, trans is not open for write");
		}
		outputStream.write(data);

	}
	
	@Override
	public void flush() throws IOException {
		if (outputStream == null) {
			throw new IOException("outputStream is null, trans is not open for write");
		}
		outputStream.flush();
	}
	
	@Override
	public int read() throws IOException{

		if (this.inputStream == null) {
			throw new IOException("inputStream is null, trans is not open for read");
		}
		// Returns the byte as 0 to 255, or -1 at end of stream.
		int len = inputStream.read();
		LOG.trace("read bytes:" + len);
		return len;
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		if (this.inputStream == null) {
			throw new IOException("inputStream is null, trans is not open for read");
		}

		LOG.trace("try to read bytes:" + len);
		// May return fewer than len bytes, or -1 at end of stream. Transport.readFull loops over
		// this until len bytes are read.
		int got = this.inputStream.read(buf, off, len);
		
		LOG.trace("read byte: " + got);
		
		return got;
	}
	
	/**
	 * set read timeout for socket.
	 */
	public void setTimeout(int timeout) {
		try {
			// Milliseconds; 0 means reads block without limit. A read past the limit throws
			// SocketTimeoutException, which CompackProtocol reports as RPCTimeoutException. A
			// failure here is only logged.
			socket.setSoTimeout(timeout);
		} catch (SocketException e) {
			LOG.error("set socket read timeout failed:" + e.getMessage());
		}
	}

	@Override
	public void reOpen() throws IOException {
		close();
		// A closed Socket cannot be connected again, so a new one is required before open.
		socket = new Socket();
		open();
	}
}
