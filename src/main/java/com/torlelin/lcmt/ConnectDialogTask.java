/*
 * Builds the external-tools form dialog when run, and lets other threads block in awaitConnected
 * until connected is true and lock is notified. run takes the registry's connected test and bug
 * tools, falling back to new ALM and Jira instances, and passes them to ExternalToolsController
 * with a FormDialog whose WindowClosedListener receives this task.
 */
package com.torlelin.lcmt;

import com.torlelin.lcmt.connect.ui.ExternalToolsController;
import com.torlelin.lcmt.connect.views.FormDialog;
import com.torlelin.lcmt.jira.JiraConnector;
import com.torlelin.lcmt.qcrest.ALMTestManagementTool;
import com.torlelin.lcmt.testtool.BaseTestTool;
import com.torlelin.lcmt.tools.ToolBase;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class ConnectDialogTask implements Runnable {

	private final ToolType toolType;

	final Object lock = new Object();

	AtomicBoolean connected = new AtomicBoolean(false);

	public ConnectDialogTask(ToolType toolType) {
		this.toolType = toolType;
	}

	/**
	 * Each wake-up re-reads connected under lock, so a notification while the flag is still false
	 * goes back to waiting.
	 */
	public void awaitConnected() throws InterruptedException {
		boolean x = false;
		while (!x) {
			synchronized (lock) {
				lock.wait();
				x = connected.get();
			}
		}
	}

	@Override
	public void run() {
		
		BaseTestTool tool = ToolRegistry.getConnectedTool(ToolType.TEST);
		if (tool == null) {
			tool = new ALMTestManagementTool();
		}
		List<BaseTestTool> testToolList = new LinkedList<>();
		testToolList.add(tool);
		
		ToolBase bugTool = ToolRegistry.getConnectedTool(ToolType.BUG);
		if (bugTool == null) {
			bugTool = new JiraConnector();
		}
		List<ToolBase> bugToolList = new LinkedList<>();
		bugToolList.add(bugTool);
		
		new ExternalToolsController(testToolList, tool, bugToolList, bugTool, new FormDialog(toolType, new WindowClosedListener(this)));
	}

}
