/*
 * Static helpers that turn a comma-separated host:port list into socket addresses and that store
 * or read a 32-bit int in a byte array in either byte order.
 */
package com.baidu.ubrpc;

import java.net.InetSocketAddress;

public class Utils {
  public static InetSocketAddress[] parseSocketAddress(String socListStr) throws RPCException{
      if (socListStr == null) {
          throw new RPCException("input socket list string is null");
      }
      // Entries are lower-cased and trimmed, so "HostA:80, hostB:81" yields hosta:80 and hostb:81.
      // An entry without exactly one colon throws RPCException, and a non-numeric port throws
      // NumberFormatException.
      socListStr = socListStr.toLowerCase();
      String[] addrList = socListStr.split(",");
      InetSocketAddress[] addresses = new InetSocketAddress[addrList.length];
      String host = null;
      int i = 0;
      
      for (String str : addrList) {
          String hostAndPort[] = str.split(":");
          if (hostAndPort.length != 2) {
              throw new RPCException("socket address invalid:" + str);
          }         
          host = hostAndPort[0].trim();
          int port = Integer.parseInt(hostAndPort[1].trim());
          addresses[i++] = new InetSocketAddress(host, port);
      }    
      return addresses;
  }
  
  public static void putInt(int val, byte[] buf, int offset, boolean bigEndian){
  	if (bigEndian) {
  		for(int i=0; i < 4; i++){
  			// Big-endian puts the most significant byte first: 0x01020304 at offset 0 gives bytes
  			// 01 02 03 04, and little-endian gives 04 03 02 01.
  			buf[offset+3-i] = (byte)(0xFF & (val >> (i*8)));  				
  		}
  	}else{
  		for(int i=0; i < 4; i++){
  			buf[offset+i] = (byte) (0xFF & (val >> (i*8)));
  		}
  	}
  }
  
  public static int getInt(byte[] buf, int offset, boolean bigEndian){
  	// Reverses putInt over the four bytes starting at offset, masking each byte so sign extension
  	// does not leak into higher bits.
  	int val = 0;
  	if (bigEndian) {
  		for(int i=0;i<4;i++){
  			val <<= 8;
				val |= 0xFF & buf[offset + i];
  		}
  	}else{
  		for(int i=0;i<4;i++){
  			val <<= 8;
				val |= 0xFF & buf[offset + 3 - i];
  		}  			
  	}
  	return val;
  }
    
}
