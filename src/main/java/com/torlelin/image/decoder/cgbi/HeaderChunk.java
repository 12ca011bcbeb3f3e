/*
 * Header chunk whose first eight data bytes hold big-endian width, then height, decoded at
 * construction.
 */
package com.torlelin.image.decoder.cgbi;

public class HeaderChunk extends Chunk {
	
	public int				width;
	public int				height;
	
	public HeaderChunk(int size, String name, byte[] data, byte[] crc) {
		super(size, name, data, crc);
		this.width = Chunk.readInt(data, 0);
		this.height = Chunk.readInt(data, 4);
	}
	
}
