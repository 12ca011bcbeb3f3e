/*
 * Lifecycle the agent manager needs from a server: initialize on a port, run, query, change port
 * and shut down.
 */
package com.torlelin.image.agent;

public interface AgentWebServer {

    void initialize(int port);

    boolean runServer();

    int getPort();

    void setPort(int port);

    void shutDownWebServer();

    boolean isRunning();
}
