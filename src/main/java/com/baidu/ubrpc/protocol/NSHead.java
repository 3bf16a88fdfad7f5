/*
 * Turns the nshead into its 36 wire bytes and back. toBytes puts every field at a fixed offset:
 * the two 16-bit fields byte by byte, and the 32-bit ones through Utils.putInt in little-endian
 * order. fromBytes reads the same offsets, so a round trip gives identical bytes.
 */
package com.baidu.ubrpc.protocol;

import com.baidu.ubrpc.Utils;

/**
 * The fixed 36-byte header before every body, all fields little-endian: id u16, version u16,
 * log_id u32, provider 16 bytes, magic_num u32, reserved u32, body_len u32.
 */
public class NSHead {
	public static final int HEAD_LEN = 36;
	public static final int MAGIC_NUM = 0xfb709394;

	private int id = 0;
	private int version = 0;
	private int log_id = 0;
	private byte[] provider = new byte[16];
	private int magic_num = MAGIC_NUM;
	private int reserved = 0;
	private int body_len = 0;

	public int getLogId() {
		return log_id;
	}

	public void setLogId(int logId) {
		this.log_id = logId;
	}

	public int getBodyLen() {
		return body_len;
	}

	public void setBodyLen(int bodyLen) {
		this.body_len = bodyLen;
	}

	public byte[] toBytes() {
		byte[] buf = new byte[HEAD_LEN];
		// Only the low 16 bits of id and version are written; any higher bits are dropped.
		buf[0] = (byte) id;
		buf[1] = (byte) (id >> 8);
		buf[2] = (byte) version;
		buf[3] = (byte) (version >> 8);
		Utils.putInt(log_id, buf, 4, false);
		System.arraycopy(provider, 0, buf, 8, 16);
		Utils.putInt(magic_num, buf, 24, false);
		Utils.putInt(reserved, buf, 28, false);
		Utils.putInt(body_len, buf, 32, false);
		return buf;
	}

	/**
	 * Reads bytes 0 to 35 only: a longer array has the rest ignored, and an array shorter than 36
	 * bytes fails with an exception.
	 */
	public static NSHead fromBytes(byte[] buf) {
		NSHead head = new NSHead();
		// Masking with 0xFF stops sign extension; without it, byte 0x94 would widen to -108
		// instead of 148.
		head.id = (buf[0] & 0xFF) | (buf[1] & 0xFF) << 8;
		head.version = (buf[2] & 0xFF) | (buf[3] & 0xFF) << 8;
		head.log_id = Utils.getInt(buf, 4, false);
		System.arraycopy(buf, 8, head.provider, 0, 16);
		head.magic_num = Utils.getInt(buf, 24, false);
		head.reserved = Utils.getInt(buf, 28, false);
		head.body_len = Utils.getInt(buf, 32, false);
		return head;
	}

	@Override
	public String toString() {
		return "NSHead[id=" + id + ", version=" + version + ", log_id=" + log_id
				+ ", magic_num=" + Integer.toHexString(magic_num) + ", reserved=" + reserved
				+ ", body_len=" + body_len + "]";
	}
}
