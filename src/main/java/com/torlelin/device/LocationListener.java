/*
 * Declares no methods; implementing it adds no behaviour to a class.
 */
package com.torlelin.device;

public interface LocationListener {
	

}
