/*
 * Gives each outgoing acknowledgement message type the one-byte code written before its payload on
 * the stream.
 */
package com.torlelin.device.ios;

enum AckMessageType
{
	SCREEN_ACK('='),
	MODIFY_REFRESH_PERIOD('/'),  /* Modifies the desired refresh period */
	MODIFY_QUALITY('%');
	private byte code;
	AckMessageType(char code)
	{
		this.code = (byte)code;
	}
	
	public byte getCode()
	{
		return code;
	}
}
