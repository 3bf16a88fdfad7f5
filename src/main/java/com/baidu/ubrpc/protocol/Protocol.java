/*
 * Base for wire protocols bound to one Transport given at construction. Subclasses write a message
 * with writeMessageBegin, finish sending it with writeMessageEnd, and read a reply with
 * readMessageBegin, each taking the charset for encoding.
 */
package com.baidu.ubrpc.protocol;

import com.baidu.ubrpc.RPCException;
import com.baidu.ubrpc.transport.Transport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class Protocol {
	private static Log LOG = LogFactory.getLog(Protocol.class);

	protected Transport transport = null;

	public Protocol(Transport transport) {
		this.transport = transport;
	}

	public abstract void writeMessageBegin(Message message, String charset) throws RPCException;

	public abstract void writeMessageEnd() throws RPCException;

	public abstract Message readMessageBegin(String charset) throws RPCException;

	public Transport getTransport() {
		return transport;
	}
	
}
