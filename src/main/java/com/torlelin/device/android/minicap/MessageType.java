/*
 * Single-byte message codes of the config-server protocol, each stored as the byte value of an
 * ASCII letter; requests use upper-case letters and responses lower-case ones.
 */
package com.torlelin.device.android.minicap;

/**
 * The message types exchanged with minicap's config-server
 */
enum MessageType {
	MSG_REQUEST_GET_JPEG('J'),
	MSG_REQUEST_GET_BANNER('B'),
	MSG_REQUEST_SET_QUALITY('Q'),
	MSG_REQUEST_SET_SCALE('S'),
	MSG_REQUEST_MONITOR_ORIENTATION('M'),
	MSG_REQUEST_GET_PID('I'),
	MSG_REQUEST_TRACE_CONTROL('T'),
	MSG_REQUEST_STOP('X'),

	// used as responses from the Config Server
	MSG_RESPONSE_STATUS('r'),
	MSG_RESPONSE_DATA('d'),
	MSG_RESPONSE_LIST_START('s'),
	MSG_RESPONSE_LIST_NODE_DATA('l'),
	MSG_RESPONSE_LIST_END('e');
	;
	
	private byte type;
	
	MessageType(char ch) {
		this.type = (byte)ch;
	}

	public byte getType() {
		return type;
	}

	/**
	 * Used for log text: a byte that matches no constant is shown as the quoted character instead,
	 * e.g. 122 gives 'z'.
	 */
	public static String dispatch(int msgType) {
		byte type = (byte)msgType;
		for(MessageType t : MessageType.values()) {
			if(type == t.getType())
				return t.name();
		}
		return "'" + (char)msgType + '\'';
	}
}
