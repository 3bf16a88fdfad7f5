/*
 * Contract for RPC messages: a REQUEST or RESPONSE type plus an integer log id that is carried in
 * the header.
 */
package com.baidu.ubrpc.protocol;

import com.google.gson.JsonDeserializer;

public interface Message {

	public static interface Deserializer<T> extends JsonDeserializer<T> {
		
	}
	
	public Type getType();

	/** define message type: REQUEST or RESPONSE */
	public enum Type {
		REQUEST, RESPONSE
	};

	public void setLogId(int logId);
	public int getLogId();
	
}
