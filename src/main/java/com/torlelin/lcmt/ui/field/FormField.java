/*
 * Builds one labeled form row from field metadata and a value, choosing the editor component by
 * field type and size. The metadata height sets the text rows and the width sets how many grid
 * columns the editor spans from column 4. Column 1 holds the label and column 2 a red asterisk for
 * required fields. Text editors share a common tail that sets their enabled state and initial
 * text, attaches completion to JTextField editors and installs a verifier. An optional grey
 * description fills the second row.
 */
package com.torlelin.lcmt.ui.field;

import com.torlelin.lcmt.model.FieldSize;
import com.torlelin.lcmt.model.FieldType;
import com.torlelin.lcmt.model.FieldValue;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.Window;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

/**
 * Labeled form row built from com.torlelin.lcmt.model.FormField. It puts the label, a required-field mark and the editor
 * component into a JGoodies grid.
 */
public class FormField extends JPanel {

  /**
   * Shared logger for this row class.
   */
  static final Logger log = Logger.getLogger(FormField.class);

  /**
   * The editor added to the grid. For list fields it is the wrapping scroll pane, not the list
   * itself.
   */
  public JComponent field;

  /**
   * Uses the default nine-column, two-row grid from getFieldLayout.
   */
  public static FormField create(final com.torlelin.lcmt.model.FormField fieldMeta, final FieldValue data) {
    return new FormField(fieldMeta, data, getFieldLayout());
  }

  /**
   * The layout must accept CellConstraints, because the constructor passes them to every add call.
   */
  public static FormField create(final com.torlelin.lcmt.model.FormField fieldMeta, final FieldValue data, final LayoutManager layout) {
    return new FormField(fieldMeta, data, layout);
  }

  private FormField(final com.torlelin.lcmt.model.FormField fieldMeta, FieldValue data, final LayoutManager layout) {
    super(layout);
    // A null value becomes an empty one, so the editors below can read its members directly.
    data = data == null ? FieldValue.empty() : data;
    final CellConstraints cc = new CellConstraints();
    setBorder(BorderFactory.createEmptyBorder(10, 0, 5, 5));
    setBackground(Color.WHITE);
    int rows;
    // Height maps to text rows: MEDIUM gives 3, LARGE 8, EXTRA_LARGE 10 and anything else 1. Only
    // the multi-line string editor uses this count.
    switch (fieldMeta.height) {
      case MEDIUM:
        rows = 3;
        break;
      case LARGE:
        rows = 8;
        break;
      case EXTRA_LARGE:
        rows = 10;
        break;
      default:
        rows = 1;
        break;
    }
    final int textAreaRows = rows;
    // A checkbox shows its name on the box itself, so it gets no separate label.
    if (fieldMeta.type != FieldType.CHECKBOX) add(new JLabel(fieldMeta.fieldName), cc.xy(1, 1));
    if (fieldMeta.isRequired) {
      final JLabel label = new JLabel("*");
      label.setForeground(Color.RED);
      add(label, cc.xy(2, 1));
    }
    JTextComponent tc = null;
    switch (fieldMeta.type) {
      case SEPERATOR:
        field = new JSeparator(JSeparator.HORIZONTAL);
        break;
      case TAGS:
        field = new TagField(fieldMeta, data);
        break;
      case STRING:
        // Only SMALL string fields are single-line. Any larger height gives an AutoSizeTextArea at
        // least that many lines tall, drawn with a text field's border. For example, LARGE gives 8
        // lines.
        if (fieldMeta.height == FieldSize.SMALL) {
          if (fieldMeta.hint == null) {
            field = tc = new JTextField();
          } else {
            field = tc = new HintTextField(this, fieldMeta.hint);
          }
        } else {
          field = tc = new AutoSizeTextArea(this, textAreaRows);
          field.setBorder(new JTextField().getBorder());
          // Editability follows isEnabled, and the shared tail below also calls setEnabled on it.
          tc.setEditable(fieldMeta.isEnabled);
        }
        break;
      case PASSWORD:
        if (fieldMeta.hint == null) {
          field = tc = new JPasswordField();
        } else {
          field = tc = new HintPasswordField(this, fieldMeta.hint);
        }
        break;
      case MULTI_SELECTION:
        final MultiSelectionList multiSelectionList = new MultiSelectionList(fieldMeta.options, data);
        multiSelectionList.addListSelectionListener(new SelectionListener(this, fieldMeta));
        multiSelectionList.setVisibleRowCount(8);
        field = new JScrollPane(multiSelectionList);
        field.setBorder(new JTextField().getBorder());
        field.setEnabled(fieldMeta.isEnabled);
        break;
      case SINGLE_SELECTION:
        // Compares FieldSize constants by declaration order. LARGE and later sizes get a scrolling
        // list showing 8 rows, and earlier sizes get a combo box.
        if (fieldMeta.height.compareTo(FieldSize.LARGE) >= 0) {
          final SingleSelectionList singleSelectionList = new SingleSelectionList(fieldMeta.options, data);
          field = singleSelectionList;
          singleSelectionList.addListSelectionListener(new ListSelectionHandler(this, fieldMeta));
          singleSelectionList.setVisibleRowCount(8);
          field = new JScrollPane(singleSelectionList);
          field.setBorder(new JTextField().getBorder());
          field.setEnabled(fieldMeta.isEnabled);
        } else {
          final ComboBoxField combo = new ComboBoxField(fieldMeta.options, data, fieldMeta.hint);
          field = combo;
          combo.addItemListener(new ItemStateHandler(this, fieldMeta, combo));
          field.setEnabled(fieldMeta.isEnabled);
        }
        break;
      case NUMBER:
        final NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
        final DecimalFormat decimalFormat = (DecimalFormat) format;
        decimalFormat.setGroupingUsed(false);
        tc = new JFormattedTextField();
        field = tc;
        break;
      case ATTACHMENTS:
        // A field id that is not a String gives the drop panel a null identifier.
        final String attFieldIdentifier = fieldMeta.fieldId instanceof String ? (String) fieldMeta.fieldId : null;
        final FileDropPanel filePanel = new FileDropPanel(data, fieldMeta.hint, attFieldIdentifier);
        field = filePanel;
        filePanel.addFileSelectionListener(new FileActionHandler(this, fieldMeta, filePanel));
        break;
      case CHECKBOX:
        final JCheckBox cb = new JCheckBox(fieldMeta.fieldName);
        cb.addItemListener(new CheckBoxStateHandler(this, fieldMeta));
        cb.setEnabled(fieldMeta.isEnabled);
        // A null checked flag leaves the box in the JCheckBox default, unchecked.
        if (data.checked != null) cb.setSelected(data.checked);
        cb.setToolTipText(fieldMeta.hint);
        field = cb;
        break;
      default:
        break;
    }
    // Only the string, password and number cases set tc. A null string value shows as empty text.
    if (tc != null) {
      tc.setEnabled(fieldMeta.isEnabled);
      tc.setText(data.string == null ? "" : data.string);
      // JPasswordField and JFormattedTextField both extend JTextField, so only the multi-line area
      // goes without completion. The metadata itself is passed as the service that the completion
      // workers call.
      if (tc instanceof JTextField) {
        new CompletionFilter((JTextField) tc, fieldMeta, new AcceptAllPredicate(this), new AutocompleteSelectionHandler(this));
      }
      tc.setInputVerifier(new TextFieldVerifier(this, fieldMeta));
    }
    int cols;
    // Width maps to columns spanned from column 4: SMALL gives 1, MEDIUM 2, LARGE 3 and
    // EXTRA_LARGE 4. For example, LARGE covers columns 4 to 6.
    switch (fieldMeta.width) {
      case MEDIUM:
        cols = 2;
        break;
      case LARGE:
        cols = 3;
        break;
      case EXTRA_LARGE:
        cols = 4;
        break;
      case SMALL:
      default:
        cols = 1;
        break;
    }
    field.setOpaque(false);
    add(field, cc.xyw(4, 1, cols));
    // The description goes on row 2 in 11-point grey text, spanning columns 4 to 7 under the
    // editor.
    if (fieldMeta.label != null) {
      final JLabel descLabel = new JLabel(fieldMeta.label);
      descLabel.setForeground(Color.GRAY);
      descLabel.setFont(descLabel.getFont().deriveFont(11F));
      add(descLabel, cc.xyw(4, 2, 4));
    }
  }

  private static FormLayout getFieldLayout() {
    // The nine columns are label, asterisk, spacer, four editor columns of which only the second
    // grows, a spacer and a 30px end column. The two rows are the editor row and the description
    // row.
    return new FormLayout(
            "right:80dlu,    center:10px,     10px,   fill:50dlu,      fill:100dlu:grow,    fill:150dlu,     fill:50dlu,     10px,   center:30px",
            "top:pref:grow,        pref:grow");
  }

  /**
   * Resolves the path against this class's resources. A missing resource prints a message to
   * standard error and returns null.
   */
  protected static ImageIcon createImageIcon(final String path) {
    final java.net.URL imgURL = FormField.class.getResource(path);
    if (imgURL != null) return new ImageIcon(imgURL);
    System.err.println("Couldn't find file: " + path);
    return null;
  }

  /**
   * Returns the parent Window for a component.
   * <p>
   * In case the component is null the root frame is returned.
   *
   * @param component the component to find the Window ancestor for
   * @return the Window ancestor of the Component if found, otherwise the root frame.
   */
  public static Window findWindow(final Component component) {
    if (component == null) return JOptionPane.getRootFrame();
    // Recurses once per ancestor level until it reaches a Window or runs out of parents.
    return component instanceof Window ? (Window) component : findWindow(component.getParent());
  }

}
