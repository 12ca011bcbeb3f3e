/*
 * Builds the two form fields for a browser session, a URL text field and a NO_RESET checkbox, each
 * seeded from the capability map. The LinkedHashMap keeps the order they were inserted in for
 * display.
 */
package com.torlelin.capabilities.model;

import com.torlelin.image.agent.appium.AppiumCapability;
import com.torlelin.lcmt.form.model.FieldChangeListener;
import com.torlelin.lcmt.model.FieldValue;
import com.torlelin.lcmt.model.FormField;
import com.torlelin.utils.MessageBundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class BrowserCapabilityFields implements CapabilityFields {
    private LinkedHashMap<FormField, FieldValue> fields;
    
    public BrowserCapabilityFields(FieldChangeListener l, Map<AppiumCapability, Object> v) {
        fields = new LinkedHashMap<>();

        // A missing capability defaults to false. A value that is present must be a Boolean, or
        // the cast throws ClassCastException.
        boolean launch = v.get(AppiumCapability.LAUNCH) != null
                ? (boolean) v.get(AppiumCapability.LAUNCH) : false;
        
        boolean noReset = v.get(AppiumCapability.NO_RESET) != null
                ? (boolean) v.get(AppiumCapability.NO_RESET) : false;

        // A missing URL defaults to the empty string; a value that is present must be a String.
        String browser = v.get(AppiumCapability.URL) != null
                ? (String) v.get(AppiumCapability.URL) : "";
        
        // The URL field id makes the panel's valueChanged send this field's text.
        FormField urlField = FormField.newTextField(
                l, "", AppiumCapability.URL, false, null, null, "Please Enter URL ...", null, true
        );
        // Bound to NO_RESET, so toggling it sends the checkbox's checked state to the manager.
        FormField launchBrowser = FormField.newCheckbox(l, AppiumCapability.NO_RESET,
                MessageBundle.getString("appium.capabilities.app.reset.app.short"),
                "Reset App",
                false, true);
        // Insertion order is display order: the URL field comes first, then the checkbox.
        fields.put(urlField, FieldValue.ofString(browser));
        fields.put(launchBrowser, FieldValue.ofBoolean(noReset));
      
    }
    
    @Override
    public LinkedHashMap<FormField, FieldValue> getFields() {
        return fields;
    }
}
