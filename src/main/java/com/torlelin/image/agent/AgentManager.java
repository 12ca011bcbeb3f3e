/*
 * Holds one lazily created agent that picks its AgentWebServer by ProductConfig.onlyMode: an
 * AppiumServer when set, an XmlRpcAgentServer otherwise. The flag also decides which ProjectModel
 * port is read and written. init must run before startAgent, setAgentPort, stopWebServer and
 * shutDownWebServer, because those call the server directly. isEnabled, isRunning and getStatus
 * treat a missing server as disabled.
 */
package com.torlelin.image.agent;

import com.torlelin.config.ProductConfig;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.ReporterFacade;

import org.apache.log4j.Logger;

public class AgentManager {

    private static Logger _log = Logger.getLogger(AgentManager.class);
    private static AgentManager instance = null;
    TestReporter controller = ControllerManager.getInstance();
    private AgentWebServer server;

    private AgentManager() {

    }

    /**
     * Created on the first call; later calls return that same instance.
     */
    public static AgentManager getInstance() {
        if (instance == null) {
            instance = new AgentManager();
        }
        return instance;
    }

    public void init() {
        _log.info("Init the agent");

        if (ProductConfig.onlyMode) {
            server = new AppiumServer();
        } else {
            server = new XmlRpcAgentServer();
        }

        try {
            server.initialize(getAgentPort());
        } catch (Exception ex) {
            // If initialize throws, AppInfo is not started, but the server stays assigned, so
            // isEnabled still returns true.
            _log.info("Failed to init agent.", ex);
            return;
        }

        AppInfo update = new AppInfo(this);
        update.start();
    }

    public void startAgent() {
        try {
            // A false result is shown to the user together with the configured port; thrown
            // exceptions are only logged.
            if (!server.runServer()) {
                ReporterFacade.logInfo(
                        "<html>Failed to start Agent on port " + getAgentPort() + ".<br>"
                                + "Please try to configure the Agent to use a different port.</html>",
                        "Error while starting The Agent.");
            }
        } catch (Exception ex) {
            _log.error("Failed to start Agent", ex);
        }
    }

    public int getAgentPort() {
        if (ProductConfig.onlyMode) {
            return ProjectModel.getInstance().getJsonwpAgentPort();
        } else {
            return ProjectModel.getInstance().getAgentPort();
        }
    }

    ShutdownListener shutdownHook = null;

    public ShutdownListener getShutdownHook() {
        return shutdownHook;
    }

    public void setShutdownHook(ShutdownListener hook) {
        this.shutdownHook = hook;
    }

    /**
     * Only this method notifies the shutdown hook; stopWebServer shuts the server down without it.
     */
    public void shutDownWebServer() {
        server.shutDownWebServer();
        if (shutdownHook != null) {
            shutdownHook.shutdown();
        }
    }

    public boolean isEnabled() {
        return (server != null);
    }

    public boolean isRunning() {
        if (server == null) {
            return false;
        }
        return server.isRunning();
    }

    public AgentWebServer getServer() {
        return server;
    }

    public void stopWebServer() {
        server.shutDownWebServer();

    }

    public void setAgentPort(int value) {
        Log4jConfig.getLogger(getClass()).debug("Agent set to use port " + value);
        if (ProductConfig.onlyMode) {
            ProjectModel.getInstance().setJsonwpAgentPort(value);
        } else {
            ProjectModel.getInstance().setAgentPort(value);
        }
        // The port is saved to the model before the server gets it, and the server is then shut
        // down; nothing in this class restarts it except startAgent.
        server.setPort(value);
        server.shutDownWebServer();
    }

    public String getStatus() {
        if (server == null) {
            return "Disabled";
        }
        return server.toString();
    }

    public int getFlags() {
        return 0;
    }
}
