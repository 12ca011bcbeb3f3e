package com.torlelin.imagestudio;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;

/**
 * Forgets a registered dialog once its window is closed, so the next find opens a new one.
 */
class DialogCloseListener extends WindowAdapter
{
    final DialogRegistry registry;

    DialogCloseListener(DialogRegistry registry)
    {
        this.registry = registry;
    }

    @Override
    public void windowClosed(WindowEvent e)
    {
        synchronized (registry.dialogs)
        {
            for (HashMap<DialogKey, Object> deviceDialogs : registry.dialogs.values())
            {
                deviceDialogs.values().removeIf(dialog -> dialog == e.getWindow());
            }
        }
    }
}
