/*
 * Magic numbers that identify 32-bit, 64-bit and fat Mach-O files, plus the load command type that
 * carries a UUID.
 */
package com.torlelin.device.instrumentation.ios;

class MachOConstants {
	public final static int MAGIC_32 = 0xfeedface;
	public final static int MAGIC_64 = 0xfeedfacf;
	public final static int FAT_MAGIC = 0xcafebabe;
	public final static int LC_UUID = 0x1b;

}
