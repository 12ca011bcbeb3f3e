/*
 * Drives the connect form. updateUI rebuilds every field from the selected tool's server config
 * and pushes it to the FormPanel, and valueChanged writes each edit straight into that tool's
 * ConnectionParams. operationPerformed connects or disconnects the tool and then redraws. The
 * selected tool is shared state: picking another in the tool field replaces it and notifies
 * ExternalToolsController, so later edits land in the new tool's config.
 */
package com.torlelin.lcmt.connect.ui;

import com.torlelin.lcmt.AbstractLcmtTool;
import com.torlelin.lcmt.ToolRegistry;
import com.torlelin.lcmt.connect.ConnectionParams;
import com.torlelin.lcmt.connect.ConnectionState;
import com.torlelin.lcmt.model.FieldOperation;
import com.torlelin.lcmt.model.FieldType;
import com.torlelin.lcmt.model.FieldValue;
import com.torlelin.lcmt.model.FormField;
import com.torlelin.lcmt.forms.model.FormListener;
import com.torlelin.lcmt.model.FieldOperationResult;
import com.torlelin.lcmt.model.Suggestion;
import com.torlelin.lcmt.ui.dialogs.FormSpec;
import com.torlelin.utils.ReporterFacade;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;

public class ConnectToolForm implements FormListener {
    private static final String URL_KEY = "url";
    private static final String USER_KEY = "user";
    private static final String PASS_KEY = "pass";
    private static final String TOOLS_KEY = "tools";
    private static final String KEEP_KEY = "keep";
    public static final String CONNECT_LABEL = "Connect";
    private final com.torlelin.lcmt.connect.views.FormPanel view;
    private final ExternalToolsController controller;
    private final List<? extends AbstractLcmtTool> tools;
    /**
     * Package-visible so ConnectForm can read the tool's connection state and help link. updateUI
     * reads its state first, so it must be set before the form is drawn.
     */
    AbstractLcmtTool tool = null;
    /**
     * Starts true, so the checkbox is first shown checked, and it survives redraws because
     * updateUI reads it back.
     */
    private boolean keepLoggedIn = true;

    public ConnectToolForm(ExternalToolsController controller, List<? extends AbstractLcmtTool> tools,
                           com.torlelin.lcmt.connect.views.FormPanel view, AbstractLcmtTool selected) {
        this.view = view;
        this.controller = controller;
        this.tools = tools;
        this.tool = selected;
        this.updateUI();
    }

    private void updateUI() {
        Vector<Suggestion> suggestions = new Vector();

        for (AbstractLcmtTool t : tools) {
            suggestions.add(new Suggestion(t.getToolName(), t, t.getVendorName() + " " + t.getToolName(), null));
        }

        // Fields are locked while the tool is CONNECTED or CONNECTING, so its parameters cannot
        // change under a live connection.
        boolean editable = tool.getConnectionState() != ConnectionState.CONNECTED && tool.getConnectionState() != ConnectionState.CONNECTING;
        FormField selectTool = FormField.newSelectionField(this, "Select Tool", TOOLS_KEY, true, null, false, suggestions, null, editable);
        FormField urlField = FormField.newTextField(this, "URL", URL_KEY, true, null, null, null, null, editable);
        FormField userField = FormField.newTextField(this, "User Name", USER_KEY, true, null, null, null, null, editable);
        FormField passwordField = FormField.newPasswordField(this, "Password", PASS_KEY, true, null, null, null, null, editable);
        FormField keepLoggedInCbx = FormField.newCheckbox(this, KEEP_KEY, null, "Keep me logged in", false, editable);
        FormSpec formSpec = new ConnectForm(this);
        this.view.view(formSpec);
        // Defaults go in first and are later overwritten by put on the same keys; a LinkedHashMap
        // keeps each key's original position, so field order stays fixed.
        LinkedHashMap<FormField, FieldValue> viewState = new LinkedHashMap();
        viewState.put(selectTool, FieldValue.empty());
        viewState.put(urlField, FieldValue.ofString("http://"));
        viewState.put(userField, FieldValue.empty());
        viewState.put(passwordField, FieldValue.empty());
        if (tool != null) {
            viewState.put(selectTool, FieldValue.of(tool.getToolName()));
            ConnectionParams serverConfig = tool.getServerConfig();
            if (serverConfig != null) {
                viewState.put(urlField, FieldValue.ofString(serverConfig.getUrl()));
                viewState.put(userField, FieldValue.ofString(serverConfig.getUserName()));
                viewState.put(passwordField, FieldValue.ofString(serverConfig.getPassword()));
            }
        }

        viewState.put(keepLoggedInCbx, FieldValue.ofBoolean(this.keepLoggedIn));
        this.view.update(viewState);
    }

    @Override
    public FieldOperationResult valueChanged(FieldOperation op, FormField field, FieldValue value, Object arg) {
        if (op == FieldOperation.SET) {
            switch ((String) field.fieldId) {
                case TOOLS_KEY:
                    // The selection carries the Suggestion built in updateUI, whose value is the
                    // tool object itself.
                    this.tool = (AbstractLcmtTool) ((Suggestion) value.valueFor(FieldType.SINGLE_SELECTION)).value;
                    this.controller.selectTool(this.tool);
                    break;
                case URL_KEY:
                    this.tool.getServerConfig().setUrl(value.string);
                    break;
                case USER_KEY:
                    this.tool.getServerConfig().setUserName(value.string);
                    break;
                case PASS_KEY:
                    this.tool.getServerConfig().setPassword(value.string);
                    break;
                case KEEP_KEY:
                    this.keepLoggedIn = (Boolean) value.valueFor(FieldType.CHECKBOX);
            }
        }

        return new FieldOperationResult(null);
    }

    @Override
    public void operationPerformed(String op, Object arg) {
        // Both connect and disconnect arrive here, because ConnectForm always sends "Connect" as
        // the id, and arg must be the pressed button.
        if ("Connect".equals(op) && arg instanceof JButton) {
            if (this.tool.getConnectionState() == ConnectionState.IDLE) {
                try {
                    ((JButton) arg).setEnabled(false);
                    this.tool.connect();
                    this.controller.selectTool(this.tool);
                    // The config is stored through ToolRegistry only after a successful connect
                    // and only when the box is checked.
                    if (this.keepLoggedIn) {
                        ToolRegistry.storeServerConfiguration(this.tool.getClass(), this.tool.getServerConfig());
                    }

                    ReporterFacade.getInstance().showStatusMessage("Successfully Connected to " + this.tool.getServerConfig().getUrl());
                } catch (Exception e) {
                    // The cause's message is appended with no separator, so a cause of "timeout"
                    // shows "Failed to connect to server.timeout".
                    ReporterFacade.reportError("Failed to connect to server." + (e.getCause() != null && e.getCause().getMessage() != null ? e.getCause().getMessage() : ""), "Connection Failure");
                } finally {
                    ((JButton) arg).setText(this.tool.getConnectionState() == ConnectionState.IDLE ? "Connect" : "Disconnect");
                    ((JButton) arg).setEnabled(true);
                }
            } else {
                try {
                    ((JButton) arg).setEnabled(false);
                    this.tool.disconnect();
                    this.controller.selectTool(this.tool);
                    // Clearing the stored URL after a disconnect runs only if disconnect did not
                    // throw.
                    ToolRegistry.clearLastServerURL(this.tool.getClass());
                } catch (Exception e) {
                    // disconnect failures are ignored
                } finally {
                    ((JButton) arg).setText(this.tool.getConnectionState() == ConnectionState.IDLE ? "Connect" : "Disconnect");
                    ((JButton) arg).setEnabled(true);
                }
            }

            // Redrawing re-evaluates field editability against the new connection state.
            this.updateUI();
        }

    }
}
