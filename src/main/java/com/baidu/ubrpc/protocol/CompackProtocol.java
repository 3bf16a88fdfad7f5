/*
 * Sends and receives RPC messages over a Transport. To write, it turns a message into a Gson JSON
 * tree and encodes that tree with Mcpack in the given charset. It then writes an NSHead header
 * holding the message's log id and the body length, followed by the body. writeMessageEnd then
 * flushes the transport. To read, it reads a fixed-size header, reads exactly the body length that
 * header states, and decodes the body back to JSON. It then builds a MsgResponse through
 * MsgResponse.Deserializer.
 */
package com.baidu.ubrpc.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.baidu.mcpack.Mcpack;
import com.baidu.mcpack.McpackException;
import com.baidu.ubrpc.RPCException;
import com.baidu.ubrpc.RPCTimeoutException;
import com.baidu.ubrpc.transport.Transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CompackProtocol extends Protocol {
	private static Log LOG = LogFactory.getLog(CompackProtocol.class);

    /**
     * Shared by the write path and the log output. HTML escaping is off, so characters such as <
     * and = stay literal in JSON strings. NaN and Infinity are written instead of causing an
     * error.
     */
    private Gson commGson = null;
	private Mcpack mcpack = null;
	
	public CompackProtocol(Transport transport) {
		super(transport);
		this.mcpack = new Mcpack();
		commGson = new GsonBuilder().disableHtmlEscaping().serializeSpecialFloatingPointValues().create();	
	}

	@Override
	public void writeMessageBegin(Message message, String charset) throws RPCException {
		LOG.trace("in writeMessageBegin(Message)");
		// A null message fails with an unchecked RuntimeException, not with RPCException.
		if (message == null) {
			LOG.error("message is null");
			throw new RuntimeException("message is null");
		}
		
		NSHead nsHead = new NSHead();
		try {
			JsonElement msgJsonEle = this.commGson.toJsonTree(message);
			LOG.trace("msgJsonEle:" + msgJsonEle);
			byte[] msgBody = this.mcpack.toMcpack(charset, msgJsonEle);
			// The body length in the header is what lets readMessageBegin on the other side know
			// how many bytes follow the header.
			nsHead.setLogId(message.getLogId());
			nsHead.setBodyLen(msgBody.length);

			LOG.debug("ns_head:" + this.commGson.toJson(nsHead));
			LOG.debug("msg len: " + msgBody.length + "\n msg body:" + msgJsonEle.toString());
			
			try {
				// The header must go before the body, because the reader consumes HEAD_LEN bytes
				// first and then exactly bodyLen bytes.
				transport.write(nsHead.toBytes());
				transport.write(msgBody);
			} catch (IOException e) {
				LOG.fatal(e.getMessage());
				e.printStackTrace();
				throw new RPCException(e);
			}
		} catch (McpackException e) {
			LOG.fatal(e.getMessage());
			e.printStackTrace();
			throw new RPCException(e);
		}
		
		LOG.trace("leave writeMessageBegin(Message)");


	}
	
	@Override
	public void writeMessageEnd(){
		LOG.debug("#writeMeeageEnd()]");
		try {
			// The bytes from writeMessageBegin are handed on only by this flush. An IOException
			// here is wrapped in an unchecked RuntimeException rather than RPCException.
			transport.flush();
		} catch (IOException e) {
			LOG.fatal(e.getMessage());
			throw new RuntimeException(e);
		}

	}

	@Override
	public Message readMessageBegin(String charset) throws RPCException {
		LOG.trace("in readMessageBegin()");
        try {
			// nshead is a fixed 36-byte header
			byte[] headBuf = new byte[NSHead.HEAD_LEN];
			transport.readFull(headBuf, 0, headBuf.length);
		
			NSHead nsHead = NSHead.fromBytes(headBuf);
			
			LOG.debug("response nshead: " + nsHead.toString());
			LOG.debug("response body len: " + nsHead.getBodyLen());
			byte[] responseBuf = readBody(nsHead.getBodyLen());
	
			JsonElement joe = this.mcpack.toJsonElement(charset, responseBuf);
	        LOG.debug("response: " + joe.toString());
		
	        // A fresh Gson is built on each call with MsgResponse.Deserializer registered, so each
	        // content result is kept as raw JSON for later typed conversion.
	        GsonBuilder gsonBuilder = new GsonBuilder();
	        gsonBuilder.registerTypeAdapter(MsgResponse.class, new MsgResponse.Deserializer());
	        Gson responseGson = gsonBuilder.disableHtmlEscaping().serializeSpecialFloatingPointValues().create();
	        
	        MsgResponse response = responseGson.fromJson(joe, MsgResponse.class);      
	        
			LOG.trace("to gson again:" + this.commGson.toJson(response));

			LOG.trace("leave readMessageBegin()");
			
			return response;

		} catch (IOException e) {
			// A read timeout set on the socket surfaces as SocketTimeoutException and is reported
			// as RPCTimeoutException, so callers can tell a timeout from other I/O failures.
			if (e instanceof SocketTimeoutException) {
				throw new RPCTimeoutException(e);
			} else {
				throw new RPCException(e);
			}
		} catch (McpackException e) {
			throw new RPCException(e);
		}

	}

	/**
	 * Reads the body in chunks of at most 8192 bytes, so the first allocation is bounded by the
	 * chunk size and not by the length the header claims. For bodyLen 20000 it reads 8192, 8192
	 * and then 3616 bytes. For 0 the loop is skipped and an empty array is returned. A negative
	 * length becomes an IOException, which readMessageBegin turns into RPCException.
	 */
	private byte[] readBody(int bodyLen) throws IOException {
		if (bodyLen < 0) {
			throw new IOException("invalid body length: " + bodyLen);
		}
		byte[] chunk = new byte[Math.min(bodyLen, 8192)];
		ByteArrayOutputStream body = new ByteArrayOutputStream(chunk.length);
		int remaining = bodyLen;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			// readFull blocks until n bytes have arrived, and throws if the stream ends first.
			transport.readFull(chunk, 0, n);
			body.write(chunk, 0, n);
			remaining -= n;
		}
		return body.toByteArray();
	}

}
