/*
 * Light-grey form panel that rebuilds its child components from an ordered map of fields to
 * values. Each field is laid out through one shared JGoodies FormLayout spec. The panel paints
 * through the shared PanelPainter in either its enabled or its disabled style.
 */
package com.torlelin.capabilities;

import com.torlelin.lcmt.model.FieldValue;
import com.torlelin.lcmt.model.FormField;
import com.torlelin.lcmt.form.view.field.FieldView;
import com.torlelin.lcmt.form.view.FieldsPanel;
import com.jgoodies.forms.layout.FormLayout;

import imagestudio.app.components.ComponentFactory;
import imagestudio.scriptbuilder.PanelPainter;

import java.awt.Color;
import java.awt.Graphics;
import java.util.LinkedHashMap;
import java.util.Map;

public class CapabilityFieldPanel extends FieldsPanel {
    /**
     * Passed to each FieldView as its layout spec; the constructor never installs it as this
     * panel's own layout manager.
     */
    FormLayout fieldLayout;

    public CapabilityFieldPanel() {
        setBackground(new Color(246, 246, 246));

        // Nine columns and two rows. Only the fifth column (fill:100dlu:grow) and both rows are
        // set to grow.
        fieldLayout = new FormLayout(
                "right:3dlu, " +
                    "center:0px,    " +
                    "10px,  " +
                    "fill:50dlu,     " +
                    "fill:100dlu:grow,   " +
                    "fill:150dlu,    " +
                    "fill:1px,    " +
                    "1px,  " +
                    "center:1px",

                    "center:pref:grow, " +
                     "pref:grow"

        );


    }

    @Override
    public void update(LinkedHashMap<FormField, FieldValue> fields) {
        // Clearing first makes each update replace the previous fields instead of appending to
        // them.
        removeAll();

        if (fields != null) {
            for (Map.Entry<FormField, FieldValue> entry : fields.entrySet()) {
                add(ComponentFactory.createComponent(FieldView.create(entry.getKey(), entry.getValue(), fieldLayout)));
            }
        }
        // A null map leaves the panel empty and disabled, which also switches paintComponent to
        // the disabled look. An empty map leaves it enabled.
        setEnabled(fields != null);
        // Needed after removing and adding children so the layout is recomputed.
        revalidate();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        PanelPainter.getInstance().paint(g, isEnabled());
    }

}
