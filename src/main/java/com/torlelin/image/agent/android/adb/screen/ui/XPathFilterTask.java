/*
 * Runs the element filter typed into the dialog. The input is turned into an XPath according to
 * the selected filter type. That XPath is then evaluated against the dump's root, or its result is
 * taken from the dialog's cache. Matches are marked on the tree and set the colour of the filter
 * text. Results and failures are both cached under the final XPath string, so repeating a failing
 * expression replays its error without evaluating it again.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.dump.UiNode;
import com.torlelin.dom.wrapper.DefaultDumpNode;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.imagestudio.model.XPathUtils;

import java.awt.Color;
import java.util.Objects;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

class XPathFilterTask implements Runnable {

    final String xpath;
    final int length;
    final PropertiesDialog dialog;

    XPathFilterTask(PropertiesDialog dialog, String xpath, int length) {
        this.dialog = dialog;
        this.xpath = xpath;
        this.length = length;
    }

    public void run() {

        String x = xpath;

        try {

            // Text wraps the input, quoted by XPathUtils.generateConcatForXPath, in a contains
            // test over every attribute value, and Regex uses cmd:matches instead; any other type
            // uses the input as a raw XPath.
            switch ((FilterType) dialog.filterTypeCombo.getSelectedItem()) {
                case Text:
                    x = "//*[@*[contains(.," + XPathUtils.generateConcatForXPath(x) + ")]]";
                    break;
                case Regex:
                    x = "//*[@*[cmd:matches(.," + XPathUtils.generateConcatForXPath(x) + ")]]";
                    break;
            }

            // Null or empty input matches every element.
            if (x == null || x.isEmpty()) {
                x = "//*";
            }

            // Example: with hidden elements not shown, the Text filter OK becomes the contains
            // expression followed by /self::*[@top='true']; an expression ending in / is left as
            // it is.
            if (!dialog.showHiddenCheckbox.isSelected() && !x.endsWith("/")) {
                // Add top filter
                x = x + "/self::*[@top='true']";
            }

            // The cache holds either the UiNode[] result or the Exception the expression raised,
            // keyed by the expanded XPath.
            Object r = dialog.xpathResultHistory.get(x);

            if (r == null) {
                dialog.filteredElements = ElementFinder.getInstance().evaluateXPath(x, dialog.dump.getRoot(), false, !ProductConfig.automationOnly);
                dialog.xpathResultHistory.put(x, dialog.filteredElements);
            } else if (r instanceof UiNode[]) {
                dialog.filteredElements = (UiNode[]) r;
            } else if (r instanceof Exception) {
                dialog.filteredElements = null;
                // A cached failure is thrown again, so it goes through the same catch handling as
                // a fresh one.
                throw (Exception) r;
            }
            // This is called with false before any result is checked, so the no-match branch
            // leaves the tree in this state.
            DefaultDumpNode.propagateMarkedHidden(dialog.dump.getRoot(), false);

            // An empty array counts as found and gives black text; a null array, or one whose
            // first slot is null, takes the red branch.
            if (dialog.filteredElements != null
                    && (dialog.filteredElements.length <= 0 || dialog.filteredElements[0] != null)) {
                // Found element
                DefaultDumpNode.propagateMarkedHidden(dialog.dump.getRoot(), true);
                for (UiNode element : dialog.filteredElements) {
                    // Each match is flagged with setWeb(false), and applyHidden(element, false)
                    // runs only while hidden elements are not shown.
                    element.setWeb(false);
                    if (!dialog.showHiddenCheckbox.isSelected()) {
                        DefaultDumpNode.applyHidden(element, false);
                    }
                }
                setTextColor(Color.BLACK);
                dialog.filterErrorLabel.setText(" ");
            } else {
                // No element found, so we filter nothing (we
                // removed the dump filter at the beginning of this method)
                setTextColor(Color.RED);
                dialog.filterErrorLabel.setText(" ");
            }

            // Passing null refreshes the navigation counter for the new result without stepping.
            dialog.updateFilterIndex(null);

        } catch (InternalException e) {

            // The failure is stored under the expanded XPath, so entering the same text again hits
            // the cache.
            dialog.xpathResultHistory.put(x, e);

            if (Objects.equals(e.getCauseId(), InternalException.USER_INPUT_ERROR)) {
                setTextColor(Color.RED);
                // Only causes whose class name contains xpath produce a message. The cause chain
                // is walked up to 10 levels to find the first non-null message, and the
                // TransformerException prefix is removed before it is shown.
                if (e.getCause().getClass().getSimpleName().toLowerCase().contains("xpath")) {
                    final String prefix = "javax.xml.transform.TransformerException: ";
                    int i = 0;
                    Throwable _e = e.getCause();
                    String message = null;
                    while (i < 10 && _e != null) {
                        message = _e.getMessage();
                        if (message != null) {
                            break;
                        }
                        _e = _e.getCause();
                        i++;
                    }
                    dialog.filterErrorLabel.setText(message.replaceFirst(prefix, ""));
                }
            } else {
                dialog._log.trace(e);
            }
        } catch (Exception e) {

            dialog.xpathResultHistory.put(x, e);

            dialog._log.trace(e);
        }

        // Runs after either catch block, so the panel is redrawn on success and on failure alike.
        dialog.repaintPanelScreen();
    }

    /**
     * Replaces all attributes of the first length characters of the filter field with the given
     * foreground colour; length is the value passed to the constructor.
     */
    private void setTextColor(Color color) {
        AttributeSet statusSet = StyleContext.getDefaultStyleContext()
                .addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, color);
        dialog.filterField.getStyledDocument().setCharacterAttributes(0, length, statusSet, true);
    }
}
