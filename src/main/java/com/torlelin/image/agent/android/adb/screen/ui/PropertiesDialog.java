/*
 * Swing dialog that inspects a device's UI dump. It shows the selected node's properties in a
 * table, the node hierarchy in a tree, and an XPath filter panel, plus a popup menu for copying
 * values or XPaths and adding script commands. The dump calls back through SelectionListener:
 * setSelectedNode stores _node, refreshes the table and selects the matching tree row, and
 * modelUpdated rebuilds one subtree. Filter text goes through loadXpath to an XPathFilterTask run
 * on the event thread; its matches land in filteredElements, which extractMultipleElements reads.
 * refreshDump rebuilds the tree and resets the filter for a new dump.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.config.ProductConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.dump.UiNode;
import com.torlelin.dom.wrapper.DefaultDumpNode;
import com.torlelin.image.SceneInjector;
import com.torlelin.image.xpath.DumpTreeOverlay;
import com.torlelin.image.xpath.SelectionListener;
import com.torlelin.image.xpath.ElementFinder;
import com.torlelin.imagestudio.commands.ScriptCommandFactory;
import com.torlelin.imagestudio.commands.ScriptCommand;
import com.torlelin.imagestudio.model.XPathUtils;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import imagestudio.BaseDialog;
import imagestudio.HtmlEditorFactory;
import imagestudio.LayoutTestDialog;
import imagestudio.actions.ActionTracker;
import imagestudio.app.widget.infra.StyledTable;
import imagestudio.lnf.LookAndFeelSupport;
import imagestudio.scriptbuilder.ScriptBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Logger;

public class PropertiesDialog extends BaseDialog implements SelectionListener {
    static Logger _log = Logger.getLogger(PropertiesDialog.class);
    /**
     * Separator between property name and value in generated command values: ":=" when
     * ProductConfig.automationOnly is set, "=" otherwise.
     */
    public static final String EQL = ProductConfig.automationOnly ? ":=" : "=";
    /**
     * Empty in onlyMode, otherwise "xpath" plus EQL, for example "xpath=" or "xpath:=". loadXpath
     * strips "xpath" plus EQL from filter text whatever this prefix is.
     */
    public static final String XPATH_PREFIX = ProductConfig.onlyMode ? "" : "xpath" + PropertiesDialog.EQL;
    /**
     * Applied as both minimum width and minimum height each time setVisible runs.
     */
    private static final int MIN_WIN_SIZE = 550;
    private static String TITLE = "Object Properties Spy";
    JPopupMenu popupMenu = null;
    LayoutTestDialog layoutTestDialog;
    JTable table;
    private JLabel hierarchyLabel;
    /**
     * closeDialog sets every non-null node in this list back to visible. This class only creates
     * it empty.
     */
    ArrayList<UiNode> ignoredElements;
    JTree tree;
    private JButton cancelButton;
    JCheckBox showHiddenCheckbox;
    private JCheckBox instrumentedCheckbox;
    private JButton xPathHelpLink;
    private JButton layoutTest;
    SceneInjector sceneInjector;
    private javax.swing.JScrollPane treeScroll;
    FilterTextField filterField = new FilterTextField(this);
    JLabel filterCountLabel = new JLabel("- / -");
    JTextField filterIndexChooser = new IndexField(this, "");
    JButton filterPrevButton = new PrevButton(this, "<");
    JButton filterNextButton = new NextButton(this, ">");
    /**
     * Null means no filter is active; extractMultipleElements then runs its own XPath over the
     * whole dump.
     */
    UiNode[] filteredElements = null;
    int filterCurrentIndex;
    JComboBox<FilterType> filterTypeCombo = new FilterTypeComboBox(this, FilterType.values());
    JLabel filterErrorLabel = new EllipsisLabel(this, " ");
    /**
     * Node whose properties the table shows. It starts as the dump root and is replaced by
     * setSelectedNode and refreshDump.
     */
    UiNode _node = null;
    DumpTreeOverlay dump = null;
    AbstractDevice device;
    javax.swing.JMenu m_AddMenu;
    javax.swing.JMenuItem m_CopyMenu;
    javax.swing.JMenuItem m_CopyXPathMenu;
    javax.swing.JMenuItem m_addXPathToFilterMenu;
    javax.swing.JMenuItem layoutMenu;
    /**
     * True only while setSelectedNode changes the tree selection itself, so the tree selection
     * listener can tell that change apart from a user click.
     */
    boolean disableSelectionListener = false;
    /**
     * Cleared on every refreshDump, so no entry outlives the dump it was filled for.
     */
    Map<String, Object> xpathResultHistory = new HashMap<String, Object>();

    public PropertiesDialog(java.awt.Frame parent,
                            DumpTreeOverlay dump,
                            AbstractDevice device,
                            SceneInjector sceneInjector) {
        // Passing false creates a modeless dialog, so the device screen stays usable while it is
        // open.
        super(parent, false);
        // The update is queued with invokeLater, so it runs later on the event thread rather than
        // inside this constructor.
        updateFilterIndex(null);
        this.sceneInjector = sceneInjector;
        this.setTitle(TITLE);
        this.device = device;
        this.dump = dump;
        // With no dump, _node stays null and the tree gets a root with a null user object.
        if (dump != null) {
            _node = dump.getRoot();
        }
        // These three calls must run in this order. buildLayout places the components
        // initComponents creates, and initEventHandling attaches listeners to them, so swapping
        // the calls would hit null fields.
        initComponents();
        buildLayout();
        initEventHandling();
        // The icon is set on the owner frame, not on this dialog.
        getOwner().setIconImage(ActionTracker.createImageIcon("/imagestudio/resources/ico_spy").getImage());
    }

    @Override
    public void setVisible(boolean b) {
        // Runs on both show and hide; the minimum size and the root selection are applied after
        // the superclass call either way.
        super.setVisible(b);
        setMinimumSize(new Dimension(MIN_WIN_SIZE, MIN_WIN_SIZE));
        selectInitialTreeNode();
    }

    /**
     * Selects and reveals the tree root, then forces the table to reread its model so it matches
     * the current _node.
     */
    private void selectInitialTreeNode() {
        DefaultMutableTreeNode rootNode =
                (DefaultMutableTreeNode) tree.getModel().getRoot();
        TreePath treePath = new TreePath(rootNode.getPath());
        tree.setSelectionPath(treePath);
        tree.scrollPathToVisible(treePath);
        ((AbstractTableModel) (table.getModel())).fireTableDataChanged();
    }

    /**
     * Mirrors a UiNode subtree into tree nodes, storing each UiNode as the user object. Existing
     * children are removed first, so a second call on the same tree node (as modelUpdated makes)
     * replaces the subtree instead of adding to it. A null node only clears the user object and
     * keeps the old children. The method locks on the class.
     */
    public synchronized static void createUiTreeModel(UiNode node, DefaultMutableTreeNode treeNode) {
        treeNode.setUserObject(node);
        if (node != null) {
            treeNode.removeAllChildren();
            for (UiNode n : node.getChildren()) {
                DefaultMutableTreeNode currNode = new DefaultMutableTreeNode();
                treeNode.add(currNode);
                createUiTreeModel(n, currNode);
            }
        }
    }

    private String getXPath() {
        int[] rows = table.getSelectedRows();
        if (rows == null || rows.length == 0) {
            return null;
        }
        if (table.getSelectedRow() < 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(XPATH_PREFIX).append("//*[");
        for (int i = 0; i < rows.length; i++) {
            if (i != 0) {
                builder.append(" and ");
            }
            // The value cell is requested with the index -(row + 2) while the name uses the plain
            // index. For row 3 the value is read at -5 and the name at 3.
            String val = XPathUtils.generateConcatForXPath(table.getValueAt(-(rows[i] + 2), 1).toString());
            builder.append("@").append(table.getValueAt(rows[i], 0)).append("=").append(val);
        }
        builder.append("]");
        return builder.toString();
    }

    private String getCommandValue() {
        int row = table.getSelectedRow();
        // A single selected row produces name, EQL and value with no xpath prefix. A multi-row
        // selection replaces this with the combined XPath built by getXPath.
        String val = String.valueOf(table.getValueAt(row, 0) + EQL + table.getValueAt(-(row + 2), 1));
        if (table.getSelectedRowCount() > 1) {
            val = getXPath();
        }
        return val;
    }

    /**
     * A null from getXPath (no selection) is returned as is, without calling removeIframe.
     */
    final String getXpathCommandValue() {
        String xpath = getXPath();
        if (xpath != null) {
            xpath = HybridWebElement.removeIframe(xpath);
        }
        return xpath;
    }

    private void initComponents() {
        setTitle(TITLE);
        table = new StyledTable();
        table.getTableHeader().setBackground(CONTENT_BACKGROUND);
        table.setBackground(CONTENT_BACKGROUND);
        // The model gets this dialog so it can read the dialog's state when the table asks for
        // cells.
        table.setModel(new PropertiesTableModel(this));
        popupMenu = new JPopupMenu();
        TableColumnModel model = table.getColumnModel();
        // Fixes the name column at 120 pixels so extra width goes to the value column.
        model.getColumn(0).setPreferredWidth(120);
        model.getColumn(0).setMaxWidth(120);
        model.getColumn(0).setResizable(false);
        table.setFillsViewportHeight(true);
        table.setDefaultRenderer(Object.class, StyledTable.TextRenderer);
        ignoredElements = new ArrayList<UiNode>();
        hierarchyLabel = new JLabel("Hierarchy");
        createTreeModel();
        m_CopyMenu = new javax.swing.JMenuItem("Copy");
        m_CopyMenu.addActionListener(new CopyPropertyAction(this));
        popupMenu.add(m_CopyMenu);
        m_CopyXPathMenu = new javax.swing.JMenuItem("Copy XPath");
        m_CopyXPathMenu.addActionListener(new CopyXPathAction(this));
        popupMenu.add(m_CopyXPathMenu);
        m_addXPathToFilterMenu = new JMenuItem("Add to Filter");
        m_addXPathToFilterMenu.addActionListener(new AddToFilterListener(this));
        popupMenu.add(m_addXPathToFilterMenu);
        layoutMenu = new JMenuItem("Add to Layout");
        layoutMenu.addActionListener(new AddToLayoutListener(this));
        popupMenu.add(layoutMenu);
        // Stays disabled until openLayoutTestDialog enables it; disableLayoutTest turns it off
        // again.
        layoutMenu.setEnabled(false);
        m_AddMenu = new javax.swing.JMenu("Add command");
        popupMenu.add(m_AddMenu);
        // m_AddMenu must exist before this call, which fills it.
        createAddCommandMenu();
        xPathHelpLink = new JButton();
        xPathHelpLink.setIcon(ActionTracker.createImageIcon("/imagestudio/resources/AboutAction"));
        xPathHelpLink.setToolTipText("About XPath");
        layoutTest = new JButton("Layout");
        layoutTest.setToolTipText("Edit Layout validation configurations");
        cancelButton = new JButton("Close");
        showHiddenCheckbox = new JCheckBox("Show hidden");
        showHiddenCheckbox.setSelected(true);
        showHiddenCheckbox.setForeground(Color.BLACK);
        instrumentedCheckbox = new JCheckBox("Instrumented");
        // With a device, the checkbox shows the screen panel's current dump mode and is enabled
        // only when the panel reports the dump as instrumentable. Without a device the checkbox is
        // hidden, which also keeps its listener from reaching the null device.
        if (null != device) {
            DeviceScreenPanel panel = (DeviceScreenPanel) device.getDeviceState().getScreen().getPanel();
            instrumentedCheckbox.setSelected(panel.isDumpInstrumentedOrWeb());
            instrumentedCheckbox.setEnabled(panel.isDumpInstrumentable());
            instrumentedCheckbox.setForeground(Color.BLACK);
        } else {
            instrumentedCheckbox.setVisible(false);
        }
    }

    /**
     * Builds command templates with empty locator arguments. Four entries are always added under
     * "Element"; the list-select entry is added under "ElementLocator" only outside onlyMode.
     */
    private void createAddCommandMenu() {
        ScriptCommand c = ScriptCommandFactory.getInstance().click("", "", 0, 1);
        m_AddMenu.add(generateCommandMenuItem(c, "Element"));
        c = ScriptCommandFactory.getInstance().waitForElement("", "", 0, 10000);
        m_AddMenu.add(generateCommandMenuItem(c, "Element"));
        c = ScriptCommandFactory.getInstance().verifyElementFound("", "", 0);
        m_AddMenu.add(generateCommandMenuItem(c, "Element"));
        c = ScriptCommandFactory.getInstance().elementSendText("", "", 0, "");
        m_AddMenu.add(generateCommandMenuItem(c, "Element"));
        if (!ProductConfig.onlyMode) {
            c = ScriptCommandFactory.getInstance().elementListSelect("", "", 0, false);
            m_AddMenu.add(generateCommandMenuItem(c, "ElementLocator"));
        }
    }

    /**
     * The item label is the command's base name; the listener keeps the template and category to
     * build the real command when clicked.
     */
    private javax.swing.JMenuItem generateCommandMenuItem(ScriptCommand c, String category) {
        String name = c.getBaseName();
        javax.swing.JMenuItem res = new javax.swing.JMenuItem(name);
        res.addActionListener(new AddCommandListener(this, name, c, category));
        return res;
    }

    final String generateNativeCommandValueParameter() {
        // Holds whether the selected property supports native commands. It defaults to true when
        // no row is selected or the property is missing.
        boolean isEncrypted = true;
        if (table.getSelectedRow() >= 0 && table.getValueAt(table.getSelectedRow(), 0) != null) {
            if (_node.getProperty(table.getValueAt(table.getSelectedRow(), 0).toString()) != null) {
                isEncrypted = _node.getProperty(table.getValueAt(table.getSelectedRow(), 0).toString()).isNativeCommandSupported();
            }
        }
        String cmndValPrm;
        // True whenever the dump root has children. For example, a root with children always gives
        // the XPath form, while a childless root with a native-capable selected property gives the
        // plain name, EQL, value form.
        boolean nonInstrumented = dump.getRoot().hasChildren();
        // The XPath form is also used when the selected property is not native-command capable. If
        // no row is selected, or the property is absent, isEncrypted stays true and the plain
        // name, EQL, value form is used.
        if (nonInstrumented || !isEncrypted) {
            //element is not instrumented (or has no properties), fallback to xpath style
            cmndValPrm = getXpathCommandValue();
        } else {
            //element is instrumented
            cmndValPrm = getCommandValue();
        }
        return cmndValPrm;
    }

    /**
     * Sends a node set to the screen panel. The set is the current filter result if there is one;
     * otherwise it is every node, or only nodes with top='true' when "Show hidden" is unchecked.
     * Nothing happens without a device, device state or panel.
     */
    public void extractMultipleElements() {
        if (null != device && null != device.getDeviceState() && null != device.getDeviceState().getScreen().getPanel()) {
            UiNode[] selectedNodes = filteredElements;
            if (null == selectedNodes) {
                String xpath = (showHiddenCheckbox.isSelected()) ? "//*" : "//*[@top='true']";
                selectedNodes = ElementFinder.getInstance().evaluateXPath(xpath, dump.getRoot(), true, true);
            }
            ((DeviceScreenPanel) device.getDeviceState().getScreen().getPanel()).extractMultipleElements(selectedNodes);
        }
    }

    /**
     * Builds a new JTree on each call; refreshDump swaps that tree into treeScroll and reattaches
     * its listeners.
     */
    private void createTreeModel() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();

        createUiTreeModel(_node, root);
        tree = new JTree(root);
        tree.getSelectionModel().setSelectionMode
                (TreeSelectionModel.SINGLE_TREE_SELECTION);
        if (_node != null) {
            // The root row is hidden when the root node is marked ignored.
            tree.setRootVisible(!_node.isIgnored());
        }
        try {
            // Expanding a row adds its children as new rows, which raises getRowCount, so the loop
            // also reaches those rows and the whole tree ends up expanded. Exceptions during
            // expansion are swallowed.
            for (int i = 0; i < tree.getRowCount(); i++) {
                tree.expandRow(i);
            }
        } catch (Exception ignore) {
        }
        tree.setBorder(BorderFactory.createEmptyBorder(5, 7, 5, 5));
        DefaultTreeCellRenderer renderer =
                (DefaultTreeCellRenderer) tree.getCellRenderer();

        // Set the icon for open nodes.
        renderer.setOpenIcon(ActionTracker.createImageIcon("/imagestudio/resources/tree-folder"));
        // Set the icon for closed nodes.
        renderer.setClosedIcon(ActionTracker.createImageIcon("/imagestudio/resources/tree-folder"));
        // Set the icon for leaf nodes.
        renderer.setLeafIcon(ActionTracker.createImageIcon("/imagestudio/resources/tree-file"));
        // Only the popup listener is added here; the selection listener and the custom renderer
        // come from setTreeEventHandling.
        TreePopupMouseAdapter tMouseListener = new TreePopupMouseAdapter(this);
        tree.addMouseListener(tMouseListener);
    }

    /**
     * Does nothing when there is no device or the device has no screen panel.
     */
    final void repaintPanelScreen() {
        if (null != device) {
            DeviceScreenPanel panel = (DeviceScreenPanel) device.getDeviceState().getScreen().getPanel();
            if (null != panel) {
                panel.repaint();
            }
        }
    }

    /**
     * JCheckBox.setSelected fires no ActionEvent, so this syncs the checkbox without calling
     * toggleDump through the listener in initEventHandling.
     */
    public void setDumpToggleSelected(boolean b) {
        instrumentedCheckbox.setSelected(b);
    }

    public void setDumpToggleEnabled(boolean isEnabled) {
        instrumentedCheckbox.setEnabled(isEnabled);
    }

    private void buildLayout() {
        JPanel pane = (JPanel) getContentPane();
        pane.setBorder(DIALOG_BORDER);
        pane.setLayout(new BorderLayout());

        // One growing column: the split pane fills row 1 and the filter panel sits in row 3 after
        // a gap.
        FormLayout fl = new FormLayout(
                "default:grow",
                "fill:default:grow, $ugap, default");
        JPanel p = new JPanel(fl);
        p.add(buildSplitPanel(), CC.xy(1, 1));
        p.add(buildFilterPanel(), CC.xy(1, 3));
        pane.add(p, BorderLayout.CENTER);

        // Help and Layout buttons sit on the left, a growing gap pushes Close to the right.
        FormLayout southLayout = new FormLayout(
                "default,2dlu,default, 7dlu:grow, $button",
                "pref");
        JPanel buttonsPanel = new JPanel(southLayout);
        buttonsPanel.setBorder(BUTTONS_BORDER);
        buttonsPanel.add(xPathHelpLink, CC.xy(1, 1));
        buttonsPanel.add(layoutTest, CC.xy(3, 1));
        buttonsPanel.add(cancelButton, CC.xy(5, 1));

        pane.add(buttonsPanel, BorderLayout.SOUTH);

        // pack sizes the dialog from preferred sizes, which buildSplitPanel sets for the table and
        // tree scroll panes.
        pack();
    }

    private javax.swing.JSplitPane buildSplitPanel() {
        javax.swing.JSplitPane res = new javax.swing.JSplitPane(javax.swing.JSplitPane.VERTICAL_SPLIT);
        res.setName("objectSpySplit");
        res.setContinuousLayout(true);

        JPanel gridPanel = new JPanel(new BorderLayout(0, 0));
        gridPanel.setBorder(LINE_BORDER);
        gridPanel.setBackground(CONTENT_BACKGROUND);
        JScrollPane tableScrollPane = new JScrollPane(table);
        Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Preferred size is a third of the screen each way; a 1920x1080 screen gives 640x360.
        tableScrollPane.setPreferredSize(new Dimension(scrSize.width / 3, scrSize.height / 3));
        tableScrollPane.setOpaque(false);
        tableScrollPane.setBorder(EMPTY_BORDER);
        tableScrollPane.setViewportBorder(EMPTY_BORDER);
        gridPanel.add(tableScrollPane, BorderLayout.CENTER);
        res.add(gridPanel, "top");

        FormLayout treePanelLayout = new FormLayout(
                "7px, default, $lcgap, default:grow, $ugap",
                "$lcgap, default, $lcgap, fill:default:grow");
        JPanel treePanel = new JPanel(treePanelLayout);
        treePanel.setBorder(LINE_BORDER);
        treePanel.setBackground(CONTENT_BACKGROUND);
        treePanel.add(hierarchyLabel, CC.xy(2, 2));
        treeScroll = new JScrollPane(tree);
        treeScroll.setPreferredSize(new Dimension(scrSize.width / 3, scrSize.height / 3));
        treeScroll.setBorder(new MatteBorder(1, 0, 0, 0, LookAndFeelSupport.getInstance().getLineColor()));
        treeScroll.setViewportBorder(EMPTY_BORDER);
        // The tree scroll spans all five columns of row 4, under the "Hierarchy" label.
        treePanel.add(treeScroll, CC.xywh(1, 4, 5, 1));
        treePanel.setMinimumSize(new Dimension(183, 183));
        res.add(treePanel, "bottom");
        return res;
    }

    private JPanel buildFilterPanel() {
        // Row 1 holds the type combo, the checkboxes, the index field, the count and the prev/next
        // buttons; the filter field spans columns 1 to 11 in row 3; the error label sits in row 5.
        // The index and count columns are as wide as the text "WWWW".
        FormLayout filterLayout = new FormLayout(
                "default, $ugap, default, $lcgap, default, 7px:grow, 'WWWW', $lcgap, 'WWWW', $ugap, 12dlu, $lcgap, 12dlu",
                "default, $rgap, fill:24dlu, $nlgap, 9dlu");
        JPanel res = new JPanel(filterLayout);
        res.add(filterTypeCombo, CC.xy(1, 1));
        res.add(showHiddenCheckbox, CC.xy(3, 1));
        res.add(instrumentedCheckbox, CC.xy(5, 1));
        filterIndexChooser.setHorizontalAlignment(SwingConstants.RIGHT);
        res.add(filterIndexChooser, CC.xy(7, 1));
        filterCountLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        res.add(filterCountLabel, CC.xy(9, 1));
        res.add(filterPrevButton, CC.xy(11, 1));
        res.add(filterNextButton, CC.xy(13, 1));

        res.add(filterField, CC.xywh(1, 3, 11, 1));
        res.add(filterErrorLabel, CC.xywh(1, 5, 11, 1));
        return res;
    }

    /**
     * Empty text clears the filter at once: filteredElements becomes null, hidden marks are
     * removed from the whole dump, and the counter, colour and error text are reset. Non-empty
     * text is evaluated later on the event thread by XPathFilterTask.
     */
    final void loadXpath() {
        String xPath = filterField.getText();
        if (null == xPath || xPath.isEmpty()) {
            filteredElements = null;
            DefaultDumpNode.propagateMarkedHidden(dump.getRoot(), false);
            filterField.setForeground(Color.BLACK);
            updateFilterIndex(null);
            filterErrorLabel.setText(" ");
            repaintPanelScreen();
        } else {
            final int len = xPath.length();
            if (xPath.startsWith("xpath" + EQL)) {
                xPath = xPath.substring(("xpath" + EQL).length());
            }
            SwingUtilities.invokeLater(new XPathFilterTask(this, xPath, len));
        }
    }

    /**
     * Always deferred with invokeLater; isValid is passed on unchanged, and callers in this class
     * pass null.
     */
    final void updateFilterIndex(Boolean isValid) {
        SwingUtilities.invokeLater(new FilterIndexUpdater(this, isValid));
    }

    private void initEventHandling() {
        // Closing the window disposes the dialog rather than hiding it.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setHideSceneFrames(false);
        MouseListener popupListener = new TablePopupListener(this);
        table.addMouseListener(popupListener);
        new TableCopyListener(table);

        setTreeEventHandling();
        cancelButton.addActionListener(new CancelButtonListener(this));
        showHiddenCheckbox.addActionListener(new ShowHiddenListener(this));
        // Asks the panel to switch dump mode. If toggleDump returns false the click is undone, so
        // the checkbox keeps matching the panel; a refused check turns the box back off.
        instrumentedCheckbox.addActionListener(e -> {
                    boolean selected = instrumentedCheckbox.isSelected();
                    if (!((DeviceScreenPanel) device.getDeviceState().getScreen().getPanel()).toggleDump(selected)) {
                        instrumentedCheckbox.setSelected(!selected);
                    }
                }
        );
        ((AbstractDocument) filterField.getDocument()).setDocumentFilter(new NewlineEscapingFilter(this));
        filterField.getDocument().addDocumentListener(new XPathFilterDocumentListener(this));
        HtmlEditorFactory.installEditSupport(new JTextComponent[]{filterField});
        xPathHelpLink.addMouseListener(new XPathFeatureListener(this));
        layoutTest.addMouseListener(new LayoutTestListener(this));
    }

    /**
     * Counterpart of openLayoutTestDialog: disables "Add to Layout", clears hidden marks from the
     * dump, resets the filter counter and repaints the screen.
     */
    public void disableLayoutTest() {
        layoutMenu.setEnabled(false);
        UiNode n = dump.getRoot();
        if (null != n) {
            DefaultDumpNode.propagateMarkedHidden(n, false);
        }
        updateFilterIndex(null);
        repaintPanelScreen();
    }

    /**
     * Must run again for every tree createTreeModel builds, because each new JTree starts without
     * this selection listener and with the default renderer.
     */
    private void setTreeEventHandling() {
        tree.addTreeSelectionListener(new DumpTreeSelectionListener(this));
        //Load some icons
        ImageIcon genericLeafIcon = ActionTracker.createImageIcon("/imagestudio/resources/ico_container_02");
        ImageIcon unknownLeafIcon = ActionTracker.createImageIcon("/imagestudio/resources/ico_unknown_1");
        ImageIcon labelLeafIcon = ActionTracker.createImageIcon("/imagestudio/resources/ico_-label_02");
        ImageIcon buttonLeafIcon = ActionTracker.createImageIcon("/imagestudio/resources/ico_button_01");
        ImageIcon editTextLeafIcon = ActionTracker.createImageIcon("/imagestudio/resources/ico_textfield02");
        ImageIcon imageViewLeafIcon = ActionTracker.createImageIcon("/imagestudio/resources/ico_image");
        ImageIcon webViewLeafIcon = ActionTracker.createImageIcon("/imagestudio/resources/ico_webview");
        ImageIcon switchLeafIcon = ActionTracker.createImageIcon("/imagestudio/resources/ico_switch");
        ImageIcon linkLeafIcon = ActionTracker.createImageIcon("/imagestudio/resources/ico_linkbutton");
        ImageIcon seekBarLeafIcon = ActionTracker.createImageIcon("/imagestudio/resources/ico_slider");
        ImageIcon listLeafIcon = ActionTracker.createImageIcon("/imagestudio/resources/table");
        tree.setCellRenderer(new ElementTreeCellRenderer(this, unknownLeafIcon, genericLeafIcon, labelLeafIcon,
                buttonLeafIcon, editTextLeafIcon, imageViewLeafIcon, webViewLeafIcon, switchLeafIcon, seekBarLeafIcon, listLeafIcon, linkLeafIcon));
    }

    /**
     * The dialog is created once and placed directly below this one, at the same x and y plus this
     * dialog's height. Later calls reinitialise the existing instance.
     */
    final void openLayoutTestDialog() {
        if (layoutTestDialog == null) {
            layoutTestDialog = new LayoutTestDialog(this, dump, device);
            layoutTestDialog.setLocation(getLocation().x, getLocation().y + getHeight());
        } else {
            layoutTestDialog.initAll();
        }
        layoutMenu.setEnabled(true);
        layoutTestDialog.setVisible(true);
        layoutTestDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }


    /**
     * Makes the ignored nodes visible again and repaints the device screen before disposing, so
     * nothing stays hidden after the dialog closes.
     */
    public void closeDialog() {
        if (ignoredElements != null) {
            if (ignoredElements.iterator() != null) {
                for (UiNode n : ignoredElements) {
                    if (n != null) {
                        n.setVisible(true);
                    }
                }
            }
        }
        repaintPanelScreen();
        this.dispose();
    }

    @Override
    public void setSelectedNode(UiNode node) {
        // Picks the title suffix in this order: null gives the plain title, a node with children
        // gives non-instrumented, then web, then native. A web node with children is therefore
        // titled non-instrumented.
        if (node == null) {
            setTitle(TITLE);
        } else if (node.hasChildren()) {
            setTitle(TITLE + " - Native (non-instrumented)");
        } else if (node.isWeb()) {
            setTitle(TITLE + " - Web");
        } else {
            setTitle(TITLE + " - Native");
        }
        _node = node;
        ((AbstractTableModel) (table.getModel())).fireTableDataChanged();
        // Ancestors are expanded first because findRow only searches visible rows.
        setExpandedState(node);
        int row = findRow(node);
        if (row >= 0) {
            tree.scrollRowToVisible(row);
            // The flag brackets the programmatic selection so the tree selection listener can
            // ignore it.
            disableSelectionListener = true;
            tree.setSelectionRow(row);
            disableSelectionListener = false;
        }
        toFront();
    }

    /**
     * Rebuilds only the subtree whose user object equals mainNode, then wraps the same root in a
     * new DefaultTreeModel so the JTree drops its cached rows and redraws.
     */
    @Override
    public void modelUpdated(UiNode mainNode) {
        createUiTreeModel(mainNode, findNode(mainNode));
        DefaultTreeModel treeModel = new javax.swing.tree.DefaultTreeModel((TreeNode) tree.getModel().getRoot());
        tree.setModel(treeModel);
    }

    /**
     * Scans the whole current scenario for a setting command. If there is none and a device is
     * present, it appends a setDevice command with the device info string, followed by an empty
     * end command.
     */
    public void checkSetDevice() {
        ArrayList<ScriptCommand> commands = ScriptBuilder.getInstance().getCurrentScenario().getCommands();
        boolean foundSetDevice = false;
        for (ScriptCommand command : commands) {
            if (command.isSettingCommand()) {
                foundSetDevice = true;
            }
        }
        if (!foundSetDevice && device != null) {
            ScriptCommand cmd = ScriptCommandFactory.getInstance().setDevice(device.getDeviceInfo().toString());
            ScriptBuilder.getInstance().addCommand(cmd);
            ScriptBuilder.getInstance().addEndEmptyCommand();
        }
    }

    /**
     * Collects the node and all its ancestors, then expands them from the root down, so each
     * child's row exists when it is looked up. For root, A, B the list is [B, A, root] and
     * expansion runs root, A, B.
     */
    private void setExpandedState(UiNode node) {
        ArrayList<UiNode> nodes = new ArrayList<UiNode>();
        UiNode nodeToSelect = node;
        nodes.add(nodeToSelect);
        while (nodeToSelect != null && nodeToSelect.getParent() != null) {
            nodeToSelect = nodeToSelect.getParent();
            nodes.add(nodeToSelect);
        }
        for (int i = nodes.size() - 1; i >= 0; i--) {
            int row = findRow(nodes.get(i));
            // A missing row while the layout dialog is showing clears all hidden marks from the
            // dump.
            if (row == -1 && layoutTestDialog != null && layoutTestDialog.isShowing()) {
                DefaultDumpNode.propagateMarkedHidden(dump.getRoot(), false);
            }
            tree.expandRow(row);
        }

    }

    /**
     * Linear scan of the visible rows comparing user objects with equals; returns -1 when the node
     * has no visible row.
     */
    private int findRow(UiNode node) {
        for (int i = 0; i < tree.getRowCount(); i++) {
            TreePath path = tree.getPathForRow(i);
            if (path != null) {
                DefaultMutableTreeNode node1 = (DefaultMutableTreeNode) path.getLastPathComponent();
                if (node1.getUserObject().equals(node)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private DefaultMutableTreeNode findNode(UiNode node) {
        return recursiveFindNode(node, (DefaultMutableTreeNode) tree.getModel().getRoot());

    }

    /**
     * Depth-first search in pre-order that returns the first tree node whose user object equals
     * the given node, or null.
     */
    private DefaultMutableTreeNode recursiveFindNode(UiNode node, DefaultMutableTreeNode current) {
        if (current.getUserObject().equals(node)) {
            return current;
        }
        Enumeration enu = current.children();
        while (enu.hasMoreElements()) {
            DefaultMutableTreeNode res = recursiveFindNode(node, (DefaultMutableTreeNode) enu.nextElement());
            if (res != null) {
                return res;
            }
        }
        return null;
    }

    /**
     * Starts the dialog on the event dispatch thread through PropertiesDialogLauncher.
     */
    public static void main(String args[]) {
        SwingUtilities.invokeLater(new PropertiesDialogLauncher());
    }

    /**
     * Switches the dialog to a new dump: registers it under the key "dialog", rebuilds the tree
     * and its listeners, and puts the new tree into the scroll pane.
     */
    public void refreshDump(DumpTreeOverlay dump) {
        this.dump = dump;
        this.dump.putListener("dialog", this);
        if (dump != null) {
            _node = dump.getRoot();
        }
        xpathResultHistory.clear();
        createTreeModel();
        setTreeEventHandling();
        treeScroll.setViewportView(tree);
        // The field is cleared and loadXpath is then called directly, so the old filter state is
        // reset even if the text was already empty.
        filterField.setText("");
        loadXpath();
        // Runs after the tree is rebuilt, because setSelectedNode looks up the node in the new
        // tree.
        if (dump != null) {
            setSelectedNode(dump.getSelectedNode());
        }
    }

}
