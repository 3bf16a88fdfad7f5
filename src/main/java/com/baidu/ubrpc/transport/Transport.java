package com.baidu.ubrpc.transport;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subclasses supply the raw reads and writes; readFull is built on top of them.
 */
public abstract class Transport {
	Log LOG = LogFactory.getLog(Transport.class);

	/** open the transport */
	public abstract void open() throws IOException;
 
	/** Close the transport */
	public abstract void close() throws IOException;

	/** return true if the transport is opened */
	public abstract boolean isOpen();

	/** write data into transport */
	public abstract void write(byte[] buf, int offset, int len) throws IOException;
	public abstract void write(byte[] buf) throws IOException;

	public abstract void write(byte data) throws IOException;

	public abstract void flush() throws IOException;

	/** read one byte from the transport */
	public abstract int read() throws IOException;

	/**
	 * read all required data into byte array
	 */
	public int readFull(byte[] buf, int off, int len) throws IOException {
		LOG.trace("in readFull(), try to read bytes:" + len);
		  int got = 0;
		  int ret = 0;
		  while (got < len) {
			LOG.debug("reading...");
		    ret = read(buf, off+got, len-got);
		    LOG.debug("read bytes:" + ret);
		    // A zero-byte read counts as a failure too; otherwise the loop could spin forever
		    // without progress.
		    if (ret <= 0) {
		      throw new IOException(
		          "Cannot read. " +
		          "Tried to read " + len + " bytes, " +
		          "but only got " + got + " bytes. " +
		          "(This is often indicative of an internal error on " +
		          "the server side. Please check your server logs.)");
		    }
		    got += ret;
		  }
		  LOG.trace("leave readFull()");
		  return got;
	}

	/**
	 * read data into byte array buf into [off, off+len) and return how many
	 * bytes read
	 */
	public abstract int read(byte[] buf, int off, int len) throws IOException;

	public abstract void reOpen() throws IOException;
}
