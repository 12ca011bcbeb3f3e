/*
 * Connects a source of Appium capabilities to a Swing form. setCapabilities picks a field set by
 * platform and redraws the form. Edits made in the form come back through valueChanged and are
 * written to the shared capabilities manager. addCommands clears the script builder's capability
 * commands and then adds the given commands as read-only. The constructor starts with the empty
 * field set, so the form stays blank until setCapabilities is first called.
 */
package com.torlelin.capabilities;

import com.torlelin.capabilities.model.BrowserCapabilityFields;
import com.torlelin.capabilities.model.CapabilityFields;
import com.torlelin.capabilities.model.EmptyCapabilityFields;
import com.torlelin.capabilities.model.InstallCapabilityFields;
import com.torlelin.image.agent.appium.AppCapabilities;
import com.torlelin.image.agent.appium.AppiumCapabilitiesManager;
import com.torlelin.image.agent.appium.AppiumCapability;
import com.torlelin.image.agent.appium.CapabilitiesInteractor;
import com.torlelin.imagestudio.commands.ScriptCommand;
import com.torlelin.lcmt.form.model.FieldChangeListener;
import com.torlelin.lcmt.model.FieldOperation;
import com.torlelin.lcmt.model.FieldValue;
import com.torlelin.lcmt.model.FormField;
import com.torlelin.lcmt.model.FieldOperationResult;
import com.torlelin.lcmt.form.view.FieldsPanel;

import imagestudio.scriptbuilder.ScriptBuilder;

import java.util.List;

import javax.swing.JPanel;

public class AppiumCapabilitiesPanel implements CapabilitiesInteractor, FieldChangeListener {

    /**
     * Created once; every refresh repopulates it instead of replacing it.
     */
    private FieldsPanel fieldPanel;
    /**
     * Replaced as a whole by setCapabilities, so refreshFields has to follow each replacement or
     * the form shows stale fields.
     */
    private CapabilityFields capabilityFields;

    public AppiumCapabilitiesPanel(JPanel panel) {
        this.capabilityFields = new EmptyCapabilityFields();
        // Must run before refreshFields, which calls update on the field panel this creates.
        this.addFieldPanel(panel);
        refreshFields();
    }

    private void addFieldPanel(JPanel panel) {
        fieldPanel = new CapabilityFieldPanel();
        panel.add(fieldPanel);
    }

    private void refreshFields() {
        fieldPanel.update(capabilityFields.getFields());
    }

    @Override
    public FieldOperationResult valueChanged(FieldOperation action, FormField formField, FieldValue fieldValue, Object hint) {
        // SET, COMPLETE and REMOVE all push the field's current value to the manager; any other
        // action falls through and changes nothing.
        switch (action) {
            case SET:
            case COMPLETE:
            case REMOVE:
                // Both non-empty field sets use AppiumCapability constants as field ids, which
                // makes this cast hold for the fields they create.
                AppiumCapability prop = (AppiumCapability) formField.fieldId;

                AppiumCapabilitiesManager.MANAGER.updateCapability(
                        prop,
                        toCapabilityValue(prop, fieldValue)
                );
                break;
        }
        // Every action gets the same result, carrying null.
        return new FieldOperationResult(null);
    }

    @Override
    public void operationPerformed(String button, Object arg) {
    }

    @Override
    public synchronized void setCapabilities(AppCapabilities appCapabilities) {
        // A platform matching none of these cases keeps the previous field set, which is then
        // refreshed again unchanged.
        switch (appCapabilities.getPlatform()) {
            case BROWSER:
                // Passing this as the listener sends edits in the new fields back to valueChanged.
                capabilityFields = new BrowserCapabilityFields(this, appCapabilities.getCapabilities());
                break;
            case APP:
                capabilityFields = new InstallCapabilityFields(this, appCapabilities.getCapabilities());
                break;
            case NO_APP:
                capabilityFields = new EmptyCapabilityFields();
                break;
        }
        refreshFields();
    }

    /**
     * Checkbox capabilities give their boolean checked state; URL and any other capability give
     * the text. For example, ticking INSTALL sends true, and typing into the URL field sends the
     * typed string.
     */
    private Object toCapabilityValue(AppiumCapability appiumCapability, FieldValue fieldValue) {
        switch (appiumCapability) {
            case URL:
                return fieldValue.string;
            case INSTALL:
            case INSTRUMENT:
            case NO_RESET:
            case LAUNCH:
                return fieldValue.checked;
            default:
                return fieldValue.string;
        }
    }

    @Override
    public void addCommands(List<ScriptCommand> commands) {
        // The builder's earlier capability commands are cleared first, so repeated calls replace
        // the set rather than add to it.
        ScriptBuilder.getInstance().resetAppiumCapabilitiesCommands();
        commands.forEach(this::addCapabilityCommand);
    }

    private void addCapabilityCommand(ScriptCommand command) {
        // Each command is made read-only before it is handed to the builder, and every one is
        // inserted at index 0.
        command.setReadOnly(true);
        ScriptBuilder.getInstance().addCommand(command, 0);
    }
}
