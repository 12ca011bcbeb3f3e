package com.torlelin.device.ios;

public class InstrumentsConnectionHandler implements MessageHandler {
    private boolean closed;
    private boolean alive;
    private long lastPingTime;

    final AbstractIosUiAutomation owner;

    protected InstrumentsConnectionHandler(AbstractIosUiAutomation owner) {
        this.owner = owner;
        closed = false;
        alive = false;
        lastPingTime = 0;
    }

    /**
     * aux 0 with the greeting marks the connection alive, and aux 4 marks it closed. Every aux
     * except 3 is passed to handleResult. Returns 0 once closed and 1 otherwise.
     */
    @Override
    public int handle(int aux, String line) {
        if (aux == 0) {
            if (line != null && line.contains("ok, we're in...") && !closed) {
                alive = true;
            }
        }
        if (aux == 4) {
            AbstractIosUiAutomation._log.info("Closing instruments connection");
            closed = true;
        }
        if (aux != 3){
            if (line != null &&
                    ("ping".equals(line) ||
                            line.startsWith("target.captureRectOnScreenWithName") ||
                            line.startsWith("target.captureRectWithName") ||
                            line.contains("__experi_delay_screen_capture__"))) {
                // Pings and screen-capture lines only update lastPingTime and are not logged.
                lastPingTime = System.currentTimeMillis();
            } else if (!"outputReceived:fromProcess:atTime:".equals(line)) { // avoid unwanted noise.
                AbstractIosUiAutomation._log.debug("instruments out: " + line);
            }
            owner.handleResult(line);
        }
        return closed ? 0 : 1;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isAlive() {
        return alive;
    }

    void markAlive() {
        alive = true;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }
}
