/*
 * Reports an estimated size for an object as a long.
 */
package com.torlelin.device.ios;

public interface SizeProvider
{
	long size();
}
