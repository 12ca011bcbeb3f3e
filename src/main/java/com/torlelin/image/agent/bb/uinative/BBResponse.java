package com.torlelin.image.agent.bb.uinative;

/**
 * Reply of the device to a screen query, read from JSON (the field names match the JSON keys):
 * ResponseCode "00" means success, ResponseDesc describes the result.
 */
public class BBResponse {
	public String ResponseCode;
	public String ResponseDesc;
	public BBField[] Fields;
}
