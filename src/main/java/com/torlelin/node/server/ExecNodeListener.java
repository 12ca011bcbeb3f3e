package com.torlelin.node.server;

/**
 * Accepts the connections of an {@link ExecNodeServer} until it is closed.
 */
class ExecNodeListener implements Runnable {
    final ExecNodeServer owner;

    ExecNodeListener(ExecNodeServer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.listen();
    }
}
