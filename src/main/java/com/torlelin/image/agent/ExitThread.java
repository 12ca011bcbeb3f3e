package com.torlelin.image.agent;

import imagestudio.actions.CloseAction;

import java.awt.event.ActionEvent;

/**
 * Closes the studio off the caller's thread, so the agent call that asked for it can still
 * return.
 */
class ExitThread extends Thread {

    /**
     * The owner of the instance.
     */
    final ImageStudioBridge owner;

    ExitThread(ImageStudioBridge owner) {
        super("Exit studio");
        this.owner = owner;
    }

    @Override
    public void run() {
        CloseAction.getInstance().act(new ActionEvent(owner, ActionEvent.ACTION_PERFORMED, null));
    }
}
