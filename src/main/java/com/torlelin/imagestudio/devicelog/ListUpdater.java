/*
 * Runs on the Swing event thread to tell list listeners that the oldest rows went and new ones
 * arrived. BufferListModel.update schedules it.
 */
package com.torlelin.imagestudio.devicelog;

class ListUpdater implements Runnable {
    final int from;
    final BufferListModel owner;

    ListUpdater(BufferListModel owner, int from) {
        super();
        this.owner = owner;
        this.from = from;
    }

    @Override
    public void run() {
        // With from = 1, as append passes, this reports row 0 removed and an add at index
        // capacity.
        owner.fireIntervalRemoved(0, from - 1);
        owner.fireIntervalAdded(owner.owner.capacity - from + 1, owner.owner.capacity);
    }
}
