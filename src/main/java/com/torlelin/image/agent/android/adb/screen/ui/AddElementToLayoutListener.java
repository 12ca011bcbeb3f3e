package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.UiNode;
import com.torlelin.image.deviceactions.analyzer.ElementClassifier;
import com.torlelin.image.xpath.XPathService;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Menu action that adds the given element to the layout test dialog, named by its text, its
 * locator or its class, in that order.
 */
class AddElementToLayoutListener implements ActionListener {

    final UiNode element;

    AddElementToLayoutListener(TreePopupMouseAdapter owner, UiNode element) {
        this.owner = owner;
        this.element = element;
    }

    final TreePopupMouseAdapter owner;

    public void actionPerformed(final ActionEvent evt) {
        ActionTracker.externalActionPerformed("Add to Layout", this);
        // The xpath is built from the node itself, so the element keeps the same xpath whichever
        // name it ends up with.
        final String xpath = PropertiesDialog.XPATH_PREFIX + XPathService.getInstance().getNodeText(element, false, true);
        String id = element.getPropertyValue("text");
        // Falls back to the classifier locator only when the node has no text property; an empty
        // text still counts as a name.
        if (id == null) {
            id = ElementClassifier.getDefault().getLocator(element);
        }
        // With neither text nor locator the class property is used as the name, and that may
        // itself be null.
        if (id == null) {
            final String clzz = element.getPropertyValue("class");
            owner.dialog.layoutTestDialog.createElementFromXpath(clzz, xpath, element.isWeb());
        } else {
            owner.dialog.layoutTestDialog.createElementFromXpath(id, xpath, element.isWeb());
        }
    }

}
