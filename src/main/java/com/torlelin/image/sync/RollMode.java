package com.torlelin.image.sync;

/**
 * The role of a device in a multiplied (leader / followers) session.
 */
public enum RollMode {
	NO_ROLL,
	LEADER,
	FOLLOWER
}
