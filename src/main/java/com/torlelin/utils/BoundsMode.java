/*
 * Enumerates three bound selections, All, Min and Max, in that ordinal order.
 */
package com.torlelin.utils;

public enum BoundsMode {
	All, Min, Max
}
