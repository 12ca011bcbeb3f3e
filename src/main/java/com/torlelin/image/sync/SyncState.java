package com.torlelin.image.sync;

/**
 * Whether a follower device is still in step with its leader.
 */
public enum SyncState {
	SYNCED,
	OUT_OF_SYNC
}
