/*
 * Holds a decoded RPC response: a header and an array of content entries, each with version, id,
 * result, result_params and error. MsgResponse.Deserializer first lets Gson fill every field. It
 * then replaces each entry's result with its raw JSON, so that getResult can convert the value
 * later to whatever class the caller asks for. The raw JSON of result_params is stored the same
 * way. logId is transient, so it never appears in Gson input or output and changes only through
 * setLogId.
 */
package com.baidu.ubrpc.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MsgResponse implements Message {
	
	/**
	 * Excluded from JSON by transient. It stays 0 unless setLogId is called.
	 */
	private transient int logId = 0;
	public MsgResponse() {
		
	}
	
	private static transient Log LOG = LogFactory.getLog(MsgResponse.class);
	
	@Override
	public Type getType() {
		return Message.Type.RESPONSE;
		
	}
	
	private Header header = null;
	private Content[] content= null;

	public MsgResponse.Header getHeader() {
		return header;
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
		private int err_no = 0;
		private String errno_info = null;
	}
	

	
	/**
	 * Looks only at the first content entry. It returns true when that entry carries an error
	 * object.
	 */
	public boolean isError() {
		if (this.content[0].error != null) {
			return true;
		} 
		return false;
	}
	
	public static class Content {
		private String version = null;
		private Object result = null;
		/**
		 * Raw JSON of result, filled by the Deserializer. Being transient, it is skipped by Gson
		 * serialization and by toString.
		 */
		private transient JsonElement resultJoe = null;
		private long id;
		private Object result_params = null;
		private transient JsonElement result_paramsJoe = null;
		private Error error = null;

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		/**
		 * A non-null result object is cast directly, and a mismatched class throws
		 * ClassCastException. Otherwise the stored raw JSON is converted to classOfRes, and null
		 * is returned when neither is set. For entries built by the Deserializer, result is null,
		 * so the conversion path is taken.
		 */
		public  <T> T getResult(Class<T> classOfRes) {
			if (this.result != null) {
				return classOfRes.cast(this.result);			
			}
			if (this.resultJoe == null) {
				return null;
			}
			
	        Gson responseGson = new GsonBuilder().disableHtmlEscaping().serializeSpecialFloatingPointValues().create();
	        return responseGson.fromJson(resultJoe, classOfRes);
		}

		
		public void setResultJson(JsonElement joe) {
			this.resultJoe = joe;
		}
		
		public void setResult(Object result) {
			this.result = result;
		}


		public long getId() {
			return this.id;
		}

	
		public void setId(long id) {
			this.id = id;
		}

		
	    /**
	     * Converts only the raw JSON stored by setResult_paramsJson; the object from
	     * setResult_params is not read here. With no raw JSON stored, Gson returns null.
	     */
	    public  <T> T getResult_params(Class<T> resParamClass) {
	        Gson responseGson = new GsonBuilder().disableHtmlEscaping().serializeSpecialFloatingPointValues().create();
	        return responseGson.fromJson(result_paramsJoe, resParamClass);
	    }
	    
	    public void setResult_params(Object result_params) {
	    	this.result_params = result_params;
	    }

	    public void setResult_paramsJson(JsonElement joe) {
	    	this.result_paramsJoe = joe;
	    }
		

		public Error getError() {
			return error;
		}

		public void setError(Error error) {
			this.error = error;
		}
		
        public static class Error {
        	private int code;
        	public int getCode() {
				return code;
			}
			public void setCode(int code) {
				this.code = code;
			}
			public String getMessage() {
				return message;
			}
			public void setMessage(String message) {
				this.message = message;
			}
			public String getData() {
				return data;
			}
			public void setData(String data) {
				this.data = data;
			}
			private String message = null;
        	private String data = null;
        }

	}
	
	
	public static class Deserializer implements Message.Deserializer<MsgResponse> {
		private static transient Log LOG = LogFactory.getLog(MsgResponse.Deserializer.class);
		    
		@Override
		public MsgResponse deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
	        // serializeNulls affects only the trace output below, not parsing.
	        Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().serializeSpecialFloatingPointValues().create();

			// Anything other than a JSON object, such as an array or a primitive, is rejected.
			if (!json.isJsonObject()) {
	        	throw new JsonParseException("Invalid, not a JsonElement obj");
	        }
				        
	        // In this first pass, "result" becomes a generic map or list. It is cleared below for
	        // every content entry, so getResult converts the raw JSON to the caller's type.
	        MsgResponse response = gson.fromJson(json, MsgResponse.class); 
	  
	        JsonObject joe = json.getAsJsonObject();

	        LOG.trace(" origin json:" + json.toString());
	        if (joe.has("content")) {
	        	JsonArray contentJarray = joe.get("content").getAsJsonArray();

	        	// Entries are matched by index to the content decoded in the first pass, so both
	        	// share the same order.
	        	for (int i = 0; i < contentJarray.size(); i++) {
	        		JsonObject contentJoe = contentJarray.get(i).getAsJsonObject();
	        		response.getContent()[i].setResult(null);
	        		if (contentJoe.has("result")) {
	        			// A missing "result" key leaves the raw JSON null, so getResult returns
	        			// null for that entry.
	        			response.getContent()[i].setResultJson(contentJoe.get("result"));
	        		}
	        		
	        		if(contentJoe.has("result_params")) {
	        			response.getContent()[i].setResult_paramsJson(contentJoe.get("result_params"));
	        		}

	        	}
	        } else {
	        	// Without a "content" key the response is still returned, with content as Gson
	        	// left it (null).
	        	LOG.error("joe has no \"content\"");
	        }
	        
	        LOG.trace("deserialized:" + gson.toJson(response));
	        
	        return response;	
		}
	}


	@Override
	public  String toString() {
		// Includes null fields, but leaves out transient ones such as logId and the stored raw
		// JSON.
		Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().serializeSpecialFloatingPointValues().create();
		
		return gson.toJson(this);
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
