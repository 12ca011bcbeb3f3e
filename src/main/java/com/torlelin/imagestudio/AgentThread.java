/*
 * Runs the automation agent server on a thread, then registers screen OCR support with the
 * controller, printing any exception.
 */
package com.torlelin.imagestudio;

import com.torlelin.testing.AutomationAgent;
import com.torlelin.testing.Controller;

final class AgentThread extends Thread {
    AgentThread(String name) {
        super(name);
    }

    @Override
    public void run() {
        try {
            AgentLauncher._log.info("Running automation agent");
            AutomationAgent.getInstance().runServer();
            // Reached only when runServer returns without throwing.
            Controller.setOcrSupport(new OcrCallback(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
