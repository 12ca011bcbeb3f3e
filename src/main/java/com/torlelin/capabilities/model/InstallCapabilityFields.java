/*
 * Builds the three checkbox fields for an installed app (INSTALL, NO_RESET and INSTRUMENT), each
 * seeded from the capability map. Each checkbox takes its short label and hint text from
 * MessageBundle. The LinkedHashMap keeps the order they were inserted in for display.
 */
package com.torlelin.capabilities.model;

import com.torlelin.image.agent.appium.AppiumCapability;
import com.torlelin.lcmt.form.model.FieldChangeListener;
import com.torlelin.lcmt.model.FieldValue;
import com.torlelin.lcmt.model.FormField;
import com.torlelin.utils.MessageBundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class InstallCapabilityFields implements CapabilityFields {
    private LinkedHashMap<FormField, FieldValue> fields;

    public InstallCapabilityFields(FieldChangeListener listener, Map<AppiumCapability, Object> capabilities) {
        fields = new LinkedHashMap<>();

        // An absent key gives false, and a present non-Boolean value throws ClassCastException.
        // For example, a map holding only INSTALL=true gives install true and the other two false.
        boolean install = capabilities.get(AppiumCapability.INSTALL) != null
                ? (boolean) capabilities.get(AppiumCapability.INSTALL)
                : false;

        boolean noReset = capabilities.get(AppiumCapability.NO_RESET) != null
                ? (boolean) capabilities.get(AppiumCapability.NO_RESET)
                : false;

        boolean instrument = capabilities.get(AppiumCapability.INSTRUMENT) != null
                ? (boolean) capabilities.get(AppiumCapability.INSTRUMENT)
                : false;


        // Each field id is a capability constant, so the panel's valueChanged casts it back and
        // sends the boolean checked state for all three.
        FormField installApp = FormField.newCheckboxWithHint(listener, AppiumCapability.INSTALL,
                MessageBundle.getString("appium.capabilities.app.install.short"),
                "Install",
                MessageBundle.getString("appium.capabilities.app.install"), false, true);

        FormField resetApp = FormField.newCheckboxWithHint(listener, AppiumCapability.NO_RESET,
                MessageBundle.getString("appium.capabilities.app.reset.app.short"),
                "No Reset",
                MessageBundle.getString("appium.capabilities.app.reset.app"),
                false, true);

        FormField instrumentedApp = FormField.newCheckboxWithHint(listener, AppiumCapability.INSTRUMENT,
                MessageBundle.getString("appium.capabilities.app.instrumented.short"),
                "Instrument",
                MessageBundle.getString("appium.capabilities.app.instrumented"),
                false, true);


        // Insertion order sets display order: install, then reset, then instrument.
        fields.put(installApp, FieldValue.ofBoolean(install));
        fields.put(resetApp, FieldValue.ofBoolean(noReset));
        fields.put(instrumentedApp, FieldValue.ofBoolean(instrument));

    }

    @Override
    public LinkedHashMap<FormField, FieldValue> getFields() {
        return fields;
    }
}
