package com.torlelin.device.ios.tunnel;

/**
 * The Enum MuxHeader.
 */
public enum MuxHeader {
	 /**
	  * The 16-byte template is four little-endian ints. OrderedPacket overwrites the first with
	  * the total length and the fourth with the tag.
	  */
	 USBMUXD(new byte[] {(byte) 0xf8, (byte) 0x01, (byte) 0x00, (byte) 0x00,
	    (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00,
	    (byte) 0x08, (byte) 0x00, (byte) 0x00, (byte) 0x00,
	    (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00});
	  
	  /** The header. */
	  private final byte[] header;
	  
	  /**
  	 * Instantiates a new mux header.
  	 *
  	 * @param header the header
  	 */
  	private MuxHeader(byte[] header){
	    this.header = header;
	  }
	  
  	/**
  	 * Gets the header.
  	 *
  	 * @return the header
  	 */
  	public byte[] getHeader(){
	    // Returns the shared array itself. Callers must copy it before changing it, or every later
	    // header built from the template changes too.
	    return header;
	  }
}
