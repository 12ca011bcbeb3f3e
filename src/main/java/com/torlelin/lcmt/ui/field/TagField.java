/*
 * A tag editor panel: a completing text field plus one chip per tag, laid out with wrapping. Tags
 * are keyed by their text in tagsMap. Adding a tag reports ADD through the metadata and inserts a
 * chip just before the text field, which stays last. Removing a tag reports REMOVE and drops its
 * chip. Suggestions pass through UntaggedPredicate, and a chosen one becomes a new tag.
 */
package com.torlelin.lcmt.ui.field;

import com.torlelin.lcmt.model.FieldOperation;
import com.torlelin.lcmt.model.FieldValue;
import com.jgoodies.forms.layout.FormLayout;

import imagestudio.MessageDialog;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

public class TagField extends JPanel {
  private static final Logger log = Logger.getLogger(TagField.class);

  private final JTextField textField;

  private final com.torlelin.lcmt.model.FormField fieldMeta;

  /**
   * Maps each tag text to its chip. It is package-visible so UntaggedPredicate can read it.
   */
  final Map<String, TagChip> tagsMap = new HashMap<String, TagChip>();

  public TagField(final com.torlelin.lcmt.model.FormField fieldMeta, final FieldValue valueHolder) {
    super();
    this.fieldMeta = fieldMeta;
    setLayout(new WrapFlowLayout(FlowLayout.LEFT));
    textField = new JTextField();
    textField.setPreferredSize(new Dimension(150, textField.getPreferredSize().height));
    textField.setEnabled(fieldMeta.isEnabled);
    add(textField);
    // Initial tags come from the value's selected keys. A key that fails to add is logged and
    // skipped, so the remaining keys are still added.
    if (valueHolder.selectedKeys != null) for (final Object k : valueHolder.selectedKeys)
    try {
      addTag(k.toString());
    } catch (final Exception e) {
      log.warn("Cannot add tag: " + k, e);
    }
    new CompletionFilter(textField, fieldMeta, new UntaggedPredicate(this), new TagSelectionHandler(this));
  }

  private static FormLayout getFieldLayout() {
    return new FormLayout("min:grow", "pref, min");
  }

  /**
   * Synchronized with removeTag on this panel to guard tagsMap. Empty text is ignored, and a
   * duplicate shows a dialog instead of adding a second chip.
   */
  public synchronized void addTag(final String tagtext) {
    if (tagtext.isEmpty()) return;
    if (tagsMap.containsKey(tagtext)) {
      new MessageDialog().show("Tag already exists: " + tagtext, "Aborted");
    } else {
      // The service is told first, so if it throws, no chip is created.
      fieldMeta.operationPerformed(FieldOperation.ADD, FieldValue.ofString(tagtext), textField);
      tagsMap.put(tagtext, new TagChip(this, tagtext));
      add(tagsMap.get(tagtext), getComponentCount() - 1);
      revalidate();
    }
  }

  public synchronized void removeTag(final String tagtext) {
    if (!tagsMap.containsKey(tagtext)) {
      // An unknown tag is only logged, and nothing is reported to the service.
      log.error("Tag does not exist: " + tagtext);
    } else {
      fieldMeta.operationPerformed(FieldOperation.REMOVE, FieldValue.ofString(tagtext), textField);
      remove(tagsMap.remove(tagtext));
      revalidate();
    }
  }

  public JTextComponent getTextField() {
    return textField;
  }

}
