package com.torlelin.imagestudio;

/**
 * What a monitor graph shows: CPU load, memory use or network rates.
 */
public enum GraphType {
	cpu, mem, net
}
