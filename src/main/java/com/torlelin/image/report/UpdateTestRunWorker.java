/*
 * Background worker that lets the user pick a test run from the connected test-management tool and
 * builds a QCRunFormController for it. It first makes sure a test tool is connected, prompting
 * through a connection dialog if needed, then asks a TestRunSelector for a run. A missing
 * connection, a cancelled choice or a REST failure each end the work early.
 */
package com.torlelin.image.report;

import com.torlelin.lcmt.ToolRegistry;
import com.torlelin.lcmt.ToolType;
import com.torlelin.lcmt.testtool.BaseTestTool;
import com.torlelin.lcmt.qcrest.ALMTestManagementTool;
import com.torlelin.lcmt.qcrest.Entity;
import com.torlelin.lcmt.qcrest.QCRestClientException;
import com.torlelin.lcmt.qcrest.QCRunFormController;
import com.torlelin.lcmt.ui.dialogs.ProcessingDialog;
import com.torlelin.utils.ReporterFacade;

import imagestudio.MessageDialog;
import imagestudio.qc.TestRunSelector;

import javax.swing.SwingWorker;

class UpdateTestRunWorker extends SwingWorker
{
    final UpdateTestRunListener listener;

    UpdateTestRunWorker( UpdateTestRunListener listener1 )
    {
        this.listener = listener1;
    }

    protected Void doInBackground() {
        BaseTestTool client = (BaseTestTool)ToolRegistry.getConnectedTool(ToolType.TEST);
        if (null == client)
        {
            // The connection dialog is tried once; if it still yields no client, the update is
            // abandoned with a message.
            ToolRegistry.connectUsingDialog(true, ToolType.TEST);
            client = (BaseTestTool)ToolRegistry.getConnectedTool(ToolType.TEST);
            if (null == client)
            {
                MessageDialog.showMessage("Test Run Update Aborted: Client is not connected.");
                return null;
            }
        }
        Entity test;
        try
        {
            TestRunSelector downloader = new TestRunSelector(((ALMTestManagementTool)client).getClient());
            test = downloader.selectTestRun();
            // A null run means no choice was made, so nothing further is shown.
            if (null == test)
            {
                return null;
            }
        }
        catch (QCRestClientException e)
        {
            // The REST error is logged with its stack trace and shown to the user with its
            // message.
            ReportToolBar.log.error("Failed to get available test runs", e);
            String detailedMessage = e.getMessage();
            ReporterFacade.reportError("Failed to get available test runs:\n" + detailedMessage, "Attachment Failed");
            return null;
        }

        new QCRunFormController(test, ((ALMTestManagementTool)client).getClient(), new ProcessingDialog());
        return null;
    }
}
