/*
 * Coordinates a dialog with two tabs, one for picking a test management tool and one for a bug
 * management tool. The constructor builds a selector panel for each category and wraps it in a
 * container. It queues tab creation on the Swing event thread, then applies the initial choices
 * through selectTool. selectTool keeps one current tool per category: switching disconnects the
 * old tool, rebuilds that tab with the new tool's secondary login panel, and registers the tool in
 * ToolRegistry only while it reports CONNECTED.
 */
package com.torlelin.lcmt.connect.ui;

import com.torlelin.lcmt.AbstractLcmtTool;
import com.torlelin.lcmt.ToolRegistry;
import com.torlelin.lcmt.ToolType;
import com.torlelin.lcmt.tools.ToolBase;
import com.torlelin.lcmt.connect.ConnectionState;
import com.torlelin.lcmt.connect.views.FormDialog;
import com.torlelin.lcmt.connect.views.FormPanel;
import com.torlelin.lcmt.model.FieldOperation;
import com.torlelin.lcmt.model.FieldValue;
import com.torlelin.lcmt.model.FormField;
import com.torlelin.lcmt.forms.model.FormListener;
import com.torlelin.lcmt.model.FieldOperationResult;
import com.torlelin.lcmt.testtool.BaseTestTool;

import java.awt.Dimension;
import java.util.List;

import javax.swing.SwingUtilities;

public class ExternalToolsController implements FormListener {
    public static final Dimension FORM_SIZE = new Dimension(445, 520);
    /**
     * Only this operation string closes the dialog in operationPerformed.
     */
    private static final String DONE_LABEL = "Done";
    private final FormDialog dialog;
    private final FormPanel testPanel;
    private final FormPanel bugPanel;
    private final imagestudio.app.gui.layout.ItemContainer testContainer;
    private final imagestudio.app.gui.layout.ItemContainer bugContainer;
    /**
     * Current test tool, null until a non-null TEST tool is selected; selectTool compares against
     * it by identity to detect a change.
     */
    private BaseTestTool testTool;
    private ToolBase bugTool;

    public ExternalToolsController(List<BaseTestTool> tests, BaseTestTool selectedTest,
                                   List<ToolBase> bugs, ToolBase selectedBug, FormDialog rawView) {
        this.dialog = rawView;
        // invokeLater defers this to the event thread, ahead of the tab-adding task queued below.
        SwingUtilities.invokeLater(new ShowFormTask(this, rawView));
        this.testPanel = new FormPanel();
        this.bugPanel = new FormPanel();
        // Each form receives this controller as its owner; the form objects themselves are not
        // kept here.
        new ConnectToolForm(this, tests, this.testPanel, selectedTest);
        new ConnectToolForm(this, bugs, this.bugPanel, selectedBug);
        this.testContainer = new imagestudio.app.gui.layout.ItemContainer();
        // Each container starts with just its selector panel; selectTool may later append a login
        // panel.
        this.testContainer.addToContainer(this.testPanel.getComponent());
        this.bugContainer = new imagestudio.app.gui.layout.ItemContainer();
        this.bugContainer.addToContainer(this.bugPanel.getComponent());
        // Queued after ShowFormTask, so it runs once view has built the dialog and its tabs.
        SwingUtilities.invokeLater(() -> {
            this.dialog.addTab(ToolType.TEST, "Test Management Tool", this.testContainer, true);
            this.dialog.addTab(ToolType.BUG, "Bug Management Tool", this.bugContainer, true);
        });
        // A null initial selection is ignored entirely, so ToolRegistry is left untouched for that
        // category.
        this.selectTool(selectedTest);
        this.selectTool(selectedBug);
    }

    @Override
    public FieldOperationResult valueChanged(FieldOperation op, FormField field, FieldValue value, Object arg) {
        // Every field change is accepted without handling, answered with a result built from null.
        return new FieldOperationResult(null);
    }

    @Override
    public void operationPerformed(String op, Object arg) {
        // A string switch compares with equals, so a null op throws NullPointerException.
        switch (op) {
            case DONE_LABEL:
                this.dialog.terminate();
            default:
        }
    }

    /**
     * Dispatches on the tool's own type, not on which tab it came from; tools of any other type
     * are ignored.
     */
    public void selectTool(AbstractLcmtTool tool) {
        if (tool != null) {
            if (tool.getToolType() == ToolType.TEST) {
                // Reselecting the same tool skips the disconnect and rebuild, but the registry is
                // still refreshed below.
                if (tool != this.testTool) {
                    if (this.testTool != null) {
                        this.testTool.disconnect();
                    }

                    // Assumes every TEST tool is a BaseTestTool; any other class throws
                    // ClassCastException here.
                    this.testTool = (BaseTestTool) tool;
                    if (this.testTool != null) {
                        FormPanel p = new FormPanel();
                        LoginController cntrl = this.testTool.getSecondaryLoginController(p);
                        // Without a login controller the container is not rebuilt and keeps its
                        // previous contents.
                        if (cntrl != null) {
                            this.testContainer.clearAllItems();
                            // The selector is re-added first so it stays ahead of the login panel
                            // after the clear.
                            this.testContainer.addToContainer(this.testPanel.getComponent());
                            this.testContainer.addToContainer(p.getComponent());
                            // Pushes the tool's current state once so the new login panel matches
                            // it immediately.
                            cntrl.connectionStateChanged(this.testTool.getConnectionState(), null);
                        }
                    }
                }

                // A selected but unconnected tool clears the registry entry rather than leaving
                // the previous tool there.
                if (this.testTool != null && this.testTool.getConnectionState() == ConnectionState.CONNECTED) {
                    ToolRegistry.setTestManagementTool(this.testTool);
                } else {
                    ToolRegistry.setTestManagementTool(null);
                }
            } else if (tool.getToolType() == ToolType.BUG) {
                if (tool != this.bugTool) {
                    if (this.bugTool != null) {
                        this.bugTool.disconnect();
                    }

                    // Assumes every BUG tool is a ToolBase.
                    this.bugTool = (ToolBase) tool;
                    if (this.bugTool != null) {
                        FormPanel p = new FormPanel();
                        LoginController cntrl = this.bugTool.getSecondaryLoginController(p);
                        if (cntrl != null) {
                            this.bugContainer.clearAllItems();
                            this.bugContainer.addToContainer(this.bugPanel.getComponent());
                            this.bugContainer.addToContainer(p.getComponent());
                            cntrl.connectionStateChanged(this.bugTool.getConnectionState(), null);
                        }
                    }
                }

                // Same registry rule as the test branch, applied to the bug slot.
                if (this.bugTool != null && this.bugTool.getConnectionState() == ConnectionState.CONNECTED) {
                    ToolRegistry.setBugManagementTool(this.bugTool);
                } else {
                    ToolRegistry.setBugManagementTool(null);
                }
            }
        }

    }
}
