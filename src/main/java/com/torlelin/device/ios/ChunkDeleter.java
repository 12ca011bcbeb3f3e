/*
 * Thread that passes each value of the given map to its store's handle method. Each value is
 * expected to be a CacheNode whose data is a ChunkStore and whose key is a Chunk. A failure on one
 * entry, including a bad cast, is logged at debug level and the loop moves on.
 */
package com.torlelin.device.ios;

import java.util.Collection;
import java.util.HashMap;

class ChunkDeleter extends Thread {
    final HashMap chunks;
    final MruHashCache cache;

    ChunkDeleter(MruHashCache cache, String str, HashMap chunks) {
        super(str);
        this.cache = cache;
        this.chunks = chunks;
    }

    @Override
    public void run() {
        Collection<CacheNode> entryNodes = (Collection<CacheNode>) this.chunks.values();
        for (CacheNode entry : entryNodes) {
            try {
                ChunkStore store = (ChunkStore) entry.getData();
                store.handle((Chunk) entry.getKey());
            } catch (Throwable e) {
                MruHashCache.log.debug("An error occured wile deleting a chunk file", e);
            }
        }
    }
}
