/*
 * Builds the export dialog: an AWT dialog holding Swing fields for a file name and a target
 * folder, a browse button, Cancel and Export buttons, and two radio buttons that start hidden.
 * initComponents creates every component, attaches this package's listener classes and fills the
 * folder field from the report manager's report path. It then lays everything out with GroupLayout
 * and packs the window. The listeners reach back into the package-visible fields fileNameText,
 * filePathText and jbExport, which the constructor fills before returning.
 */
package com.torlelin.image.report;

import javax.swing.JButton;
import javax.swing.JTextField;

public class ExportDialog extends java.awt.Dialog {

    private static final long serialVersionUID = 8521541527313614194L;
    private javax.swing.JButton jbCancel;
    /**
     * Package-visible so FileNameListener can enable it once a file name is typed.
     */
    JButton jbExport;
    private javax.swing.JButton jbBrowse;
    private javax.swing.JLabel filePathLabel;
    private javax.swing.JLabel fileNameLabel;
    private javax.swing.JRadioButton rbExportToExcel;
    private javax.swing.JRadioButton rbExportToQC;
    /**
     * Package-visible: FileNameListener watches this field's document, and ExportActionListener
     * reads it as the file name without the extension.
     */
    JTextField fileNameText;
    /**
     * Package-visible: BrowseFolderListener writes the chosen folder here, and
     * ExportActionListener reads it as the target folder.
     */
    JTextField filePathText;

    public ExportDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {

        rbExportToExcel = new javax.swing.JRadioButton();
        rbExportToQC = new javax.swing.JRadioButton();
        // Both radio buttons are created and placed in the layout but set invisible here.
        rbExportToExcel.setVisible(false);
        rbExportToQC.setVisible(false);
        jbCancel = new javax.swing.JButton();
        jbExport = new javax.swing.JButton();
        fileNameText = new javax.swing.JTextField();
        jbBrowse = new javax.swing.JButton();
        filePathLabel = new javax.swing.JLabel();
        fileNameLabel = new javax.swing.JLabel();
        filePathText = new javax.swing.JTextField();

        jbBrowse.addActionListener(new BrowseFolderListener(this));
        addWindowListener(new DialogCloseListener(this));

        jbCancel.setText("Cancel");
        jbCancel.addActionListener(new CancelListener(this));

        jbExport.setText("Export");
        // Export starts disabled; FileNameListener enables it as soon as the name field holds any
        // text.
        jbExport.setEnabled(false);
        jbExport.addActionListener(new ExportActionListener(this));

        // The empty name is set before the document listener is attached, so this change triggers
        // no button update.
        fileNameText.setText("");
        fileNameText.getDocument().addDocumentListener(new FileNameListener(this));

        jbBrowse.setText("...");

        filePathLabel.setText("File Path");

        fileNameLabel.setText("File Name");

        // The folder field starts at the report path even when that folder does not exist;
        // BrowseFolderListener handles that case when browsing.
        filePathText.setText(ManualReportManager.getInstance().getReportPath());

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the bottom row pushes Cancel and Export to the right past a stretchable
        // gap of at least 181. The label rows let the text fields take the remaining width, and
        // the browse button is fixed at 28 wide.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(29, 29, 29)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(rbExportToExcel)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(rbExportToQC)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 181, Short.MAX_VALUE)
                                .addComponent(jbCancel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jbExport))))
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(filePathLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(filePathText)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jbBrowse, javax.swing.GroupLayout.PREFERRED_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(fileNameLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(fileNameText)))))
                .addContainerGap())
        );
        // Vertically, the rows run: name, then path with browse, an 18 gap, the Excel radio
        // button, then the QC radio button aligned on the baseline with Cancel and Export.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(fileNameLabel)
                    .addComponent(fileNameText, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(filePathLabel)
                    .addComponent(filePathText, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jbBrowse))
                .addGap(18, 18, 18)
                .addComponent(rbExportToExcel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(rbExportToQC)
                    .addComponent(jbCancel)
                    .addComponent(jbExport))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // pack sizes the window to the layout's preferred sizes, so changing gaps or fields above
        // changes the dialog size.
        pack();
    }

    /**
     * Hides the dialog, then disposes it to release its native resources; DialogCloseListener
     * calls this when the window closes.
     */
    final void closeDialog(java.awt.event.WindowEvent evt) {
        setVisible(false);
        dispose();
    }
}
