package com.torlelin.imagestudio.devicelog;

import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Presents the owner's ring as a list that always has capacity rows, with row 0 as the oldest
 * entry.
 */
class BufferListModel implements ListModel {

    // stores ListDataListener listeners

    Vector listeners;

    final LogBuffer owner;

    // constructor

    BufferListModel(LogBuffer owner) {
        this.owner = owner;
        listeners = new Vector();
    }

    // These two methods take a ListDataEvent. Their job is
    // to notify all listeners that have registered interest for
    // notification on this event type.

    final void fireIntervalAdded(int index0, int index1) {
        ListDataEvent e = null;

        for (int i = 0; i < listeners.size(); i++) {

            ListDataListener l = (ListDataListener) listeners.elementAt(i);

            if (e == null)
                e = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, index0, index1);

            l.intervalAdded(e);
        }
    }

    final void fireIntervalRemoved(int index0, int index1) {
        ListDataEvent e = null;

        for (int i = 0; i < listeners.size(); i++) {

            ListDataListener l = (ListDataListener) listeners.elementAt(i);

            if (e == null)
                e = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, index0, index1);

            l.intervalRemoved(e);
        }
    }

    // Add a listener to the list that's notified each time a change
    // to the data model occurs.

    @Override
    public void addListDataListener(ListDataListener l) {
        listeners.addElement(l);
    }

    // Get a value from the list

    @Override
    public Object getElementAt(int index) {
        // Maps the row to its ring slot: with capacity 50 and writeIndex 10, row 0 is slot 10 and
        // row 45 is slot 5.
        if (index < owner.capacity - owner.writeIndex)
            return owner.entries[index + owner.writeIndex];
        return owner.entries[index - owner.capacity + owner.writeIndex];
    }

    // Get the size of the list

    @Override
    public int getSize() {
        return owner.capacity;
    }

    // Remove a listener from the list that's notified each time a
    // change to the data model occurs.

    @Override
    public void removeListDataListener(ListDataListener l) {
        listeners.removeElement(l);
    }

    void update(int from, int to) {
        // Nothing happens when no Swing listener or file writer is attached.
        if (from == 0 || (listeners.size() == 0 && owner.fileWriter == null))
            return;

        // When file logging is on, the new entry goes to the file and Swing listeners are not
        // notified.
        if (owner.fileWriter != null)
            owner.fileWriter.write();
        else
            SwingUtilities.invokeLater(new ListUpdater(this, from));
    }
}
