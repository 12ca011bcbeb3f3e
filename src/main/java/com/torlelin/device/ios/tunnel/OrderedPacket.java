package com.torlelin.device.ios.tunnel;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The Class OrderedPacket.
 */
public class OrderedPacket implements Serializable{

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -575360318565875304L;
	
	/** The data. */
	private byte[] data;
	
	/**
	 * Instantiates a new ordered packet.
	 */
	public OrderedPacket(){};
	
	/**
	 * Gets the integer from byte.
	 *
	 * @param bytes the bytes
	 * @return the integer from byte
	 */
	private int getIntegerFromByte(byte[] bytes)
	{
		// Reads four bytes as a big-endian int; only the first byte keeps its sign, so a leading
		// byte of 0x80 or more gives a negative result.
		return  bytes[0]<<24 | (bytes[1]&0xff)<<16 | (bytes[2]&0xff)<<8 | (bytes[3]&0xff);
	}
	
	/**
	 * Instantiates a new ordered packet.
	 *
	 * @param data the data
	 */
	public OrderedPacket(byte[] data) {
		super();
		this.data = data;
	}

	/**
	 * Gets the data.
	 *
	 * @return the data
	 */
	public byte[] getData() {
		return data;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "OrderedPacket [data=" + new String(data) + "]";
	}
	
	/**
	 * Pack int.
	 *
	 * @param buffer the buffer
	 * @param pos the pos
	 * @param value the value
	 */
	private void packInt(final byte[] buffer, final int pos, final int value) {
	    byte b0 = (byte) (value & 0xff);
	    byte b1 = (byte) ((value & 0xff00) >> 8);
	    byte b2 = (byte) ((value & 0xff0000) >> 16);
	    byte b3 = (byte) ((value & 0xff000000) >> 24);

	    buffer[pos + 3] = b3;
	    buffer[pos + 2] = b2;
	    buffer[pos + 1] = b1;
	    buffer[pos] = b0;
	}
	
	/**
	 * Adds the header.
	 *
	 * @param tag the tag
	 */
	public void addHeader(final int tag){
		if(containHeader()){
			return;
		}
		// The new length is the payload length plus the 16-byte template length, and that total is
		// what gets written into the header.
		byte[] newData = new byte[data.length + MuxHeader.USBMUXD.getHeader().length];
		byte[] header = Arrays.copyOf(MuxHeader.USBMUXD.getHeader(), 16);
		// The first header field is the total packet length, written little-endian by packInt. For
		// a 100-byte payload it holds 116.
		packInt(header, 0, newData.length);
		// The tag replaces bytes 12 to 15 of the template copy, so the shared template array is
		// never changed.
		packInt(header, 12, tag);
		
		for (int i = 0 ; i < MuxHeader.USBMUXD.getHeader().length ; i++){
			newData[i] = header[i];
		}
		for(int i = 0 ; i < data.length ; i++){
			newData[i+MuxHeader.USBMUXD.getHeader().length] = data[i];
		}	
		data = newData;
		// This call has no effect on state; its result is discarded. It throws if data is shorter
		// than four bytes.
		getSizeFromHeader();
	}
	
	/**
	 * Contain header.
	 *
	 * @return true, if successful
	 */
	public boolean containHeader(){
		if (data == null){
			return false;
		}
		// A header counts as present when the first four bytes, read little-endian as addHeader
		// writes them, equal the array length.
		byte[] size = Arrays.copyOfRange(data, 0, 4);
		return ((size[0]&0xff) | (size[1]&0xff)<<8 | (size[2]&0xff)<<16 | size[3]<<24) == data.length; 
		
	}
	
	/**
	 * Gets the size from header.
	 *
	 * @return the size from header
	 */
	public int getSizeFromHeader(){
		return getIntegerFromByte(Arrays.copyOfRange(data, 0, 4));
	}
	
	/**
	 * Gets the header.
	 *
	 * @return the header
	 */
	public byte[] getHeader(){
		int headerSize=0;
		for (int i = 0 ; i < 20 ; i++){
			headerSize = i;
			// Scans at most the first 20 bytes for the start of an XML prolog. Data shorter than
			// 21 bytes can throw ArrayIndexOutOfBoundsException before a match is found.
			if(data[i] == '<' && data[i+1] == '?'){
				break;
			}
		}	
		// A prolog at index 0 returns null. If no prolog is found, headerSize ends at 19 and the
		// first 19 bytes are returned.
		if (headerSize == 0){
			return null;
		}
		
		return Arrays.copyOfRange(data, 0, headerSize);
	}
	
}
