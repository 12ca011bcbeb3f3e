/*
 * Maps status codes from minicap's config-server to constants by ordinal; a code with no matching
 * ordinal yields E_UNHANDLED_ERROR, which then carries that raw code in its toString output.
 */
package com.torlelin.device.android.minicap;

/**
 * The status codes returned by minicap's config-server
 *
 */
enum ConfigStatus {
	E_NO_ERROR,
	E_NOT_MODIFIED,
	E_DISPATCH_FAILED,
	E_ILLEGAL_ARGUMENT,
	E_OPERATION_FAILED,
	E_NOT_YET_READY,
	E_MODIFIED,
	E_NOT_GIVEN,
	E_UNHANDLED_ERROR,
	E_EXCEPITON_IN_READING;
	
	private int value;
   
	private ConfigStatus() {
		this.value = this.ordinal();
	}
	
	@Override
	public String toString() {
		return name() + '(' + value + ')';
	}	
	
	public static ConfigStatus dispatch(int value) {
		for(ConfigStatus c : values()) {
			if(c.ordinal() == value)
				return c;
		}
		
		E_UNHANDLED_ERROR.value = value;
		return E_UNHANDLED_ERROR;
	}		
}
