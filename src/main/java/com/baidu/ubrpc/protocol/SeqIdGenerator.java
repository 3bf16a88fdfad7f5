/*
 * Hands out increasing long numbers starting at 1 from one lazily created instance. Both
 * getGenerator and next are synchronized, and the counter is static.
 */
package com.baidu.ubrpc.protocol;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SeqIdGenerator {
	static Log LOG = LogFactory.getLog(SeqIdGenerator.class);
	private static SeqIdGenerator generator = null;

	private SeqIdGenerator() {
	}

	public synchronized static SeqIdGenerator getGenerator() {
		if (generator != null) {
			return generator;
		} else {
			generator = new SeqIdGenerator();
			return generator;
		}
	}
	
	/** shared by all instances */
	private static long seqId = 0;
	public synchronized long next(){
		seqId++;
		LOG.trace("#next() seqID:" + seqId);
		return seqId;
	}

}
