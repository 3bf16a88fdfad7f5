package com.baidu.ubrpc.protocol;

import java.util.Map;

/**
 * A call as sent to the server; Gson writes its fields, by name, into the mcpack body.
 */
public class MsgRequest implements Message {

	/**
	 * Transient, so Gson never writes it into the body; it travels in the nshead.
	 */
	private transient int logId = 0;

	private Header header = null;
	private Content[] content = null;

	@Override
	public Type getType() {
		return Message.Type.REQUEST;
	}

	public void setHeader(Header header) {
		this.header = header;
	}

	public Content[] getContent() {
		return content;
	}

	public void setContent(Content[] content) {
		this.content = content;
	}

	public static class Header {
		private String charset = null;
		private boolean connection = false;

		public void setCharset(String charset) {
			this.charset = charset;
		}

		public void setConnection(boolean connection) {
			this.connection = connection;
		}
	}

	public static class Content {
		private String service_name = null;
		private String method = null;
		private long id;
		private Map params = null;

		public void setService_name(String service_name) {
			this.service_name = service_name;
		}

		public void setMethod(String method) {
			this.method = method;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public void setParams(Map params) {
			this.params = params;
		}
	}

	@Override
	public int getLogId() {
		return this.logId;
	}

	@Override
	public void setLogId(int logId) {
		this.logId = logId;
	}
}
