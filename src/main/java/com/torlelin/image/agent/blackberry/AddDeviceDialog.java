/*
 * Modal dialog for choosing a BlackBerry device by PIN from a supplied list and entering its
 * password, then either deploying the agent to it or approving the choice. The combo and password
 * field are package-private so DeployActionListener can read them directly. Callers read the
 * result through getPin, getSelectedElement and getPassword once the dialog closes. Each button
 * has its own listener class that holds a reference back to this dialog; OK and Cancel both
 * dispose it, and OK also sets isApproved.
 */
package com.torlelin.image.agent.blackberry;

import imagestudio.LinkButton;
import imagestudio.BaseDialog;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Insets;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

public class AddDeviceDialog extends BaseDialog {

	 private JButton cancelButton;
	    private JButton deployButton;
	    JComboBox<Object> deviceListCombo;
	    private JButton documentationLink;
	    private JLabel pinLabel;
	    private JLabel passwordLabel;
	    JTextField passwordField;
	    
	    /**
	     * The dialog is modal because BaseDialog is given true, and it is built and packed before
	     * being centered, so the centering uses the packed size.
	     */
	    public AddDeviceDialog(Frame parent, List<Object> pins) {
			super(parent, true);
			setTitle("Add BlackBerry Device");
			initComponents(pins);
			setLocationRelativeTo(parent);
	    }

	    @SuppressWarnings({ "serial", "unchecked" })
	    private void initComponents(List<Object> pins) {

	        pinLabel = new JLabel();
	        deviceListCombo = new JComboBox<Object>();
	        passwordLabel = new JLabel();
	        passwordField = new JPasswordField();
	        deployButton = new JButton();
	        deployButton.addActionListener(new DeployActionListener(this));
	        documentationLink = new JButton();
	        cancelButton = new JButton();

	        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

	        pinLabel.setText("Pin id:   0x");

	        deviceListCombo.setModel(new DefaultComboBoxModel<Object>(pins.toArray()));

	        passwordLabel.setText("Password:");

	        // With no PINs to choose from, OK (inherited from BaseDialog) and Deploy are disabled,
	        // so Cancel is the only way out.
	        if(pins == null || pins.size() == 0) {
	        	okButton.setEnabled(false);
	        	deployButton.setEnabled(false);	        	
	        }
	        
	        deployButton.setText("Deploy Agent");

	        // The documentation entry is replaced by a LinkButton whose listener opens the
	        // connectivity help page.
	        documentationLink = new LinkButton();
	        documentationLink.setText("Connectivity Information");
	        documentationLink.setName("connectivity");
	        documentationLink.setHorizontalAlignment(SwingConstants.LEFT);
	        documentationLink.setHorizontalTextPosition(SwingConstants.LEFT);
	        // The left inset is set to zero so the link text sits flush with the left edge of the
	        // labels and buttons above it.
	        Insets m = documentationLink.getInsets();
	        m.left = 0;
	        documentationLink.setMargin(m);          
	        documentationLink.addActionListener(new ConnectivityInfoListener(this));

	        cancelButton.setText("Cancel");
	        cancelButton.addActionListener(new CancelActionListener(this));
	        okButton.addActionListener(new OkActionListener(this));

	        GroupLayout layout = new GroupLayout(getContentPane());
	        getContentPane().setLayout(layout);
	        // The horizontal layout has two parts. A left-aligned column holds the pin row (combo
	        // fixed at 227 pixels), the password row, Deploy and the link. A trailing row uses a
	        // gap of at least 155 that can grow, which pushes OK and Cancel to the right edge.
	        layout.setHorizontalGroup(
	            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
	            .addGroup(layout.createSequentialGroup()
	                .addContainerGap()
	                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
	                    .addGroup(layout.createSequentialGroup()
	                        .addComponent(pinLabel)
	                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	                        .addComponent(deviceListCombo, GroupLayout.PREFERRED_SIZE, 227, GroupLayout.PREFERRED_SIZE))
	                    .addGroup(layout.createSequentialGroup()
	                        .addComponent(passwordLabel)
	                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	                        .addComponent(passwordField))
	                    .addComponent(deployButton)
	                    .addComponent(documentationLink))
	                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
	            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
	                .addContainerGap(155, Short.MAX_VALUE)
	                .addComponent(okButton)
	                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	                .addComponent(cancelButton)
	                .addContainerGap())
	        );

	        // OK and Cancel take one shared width, the larger of their preferred widths.
	        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {cancelButton, okButton});

	        // In the vertical layout each label shares its field's baseline, and a growable gap
	        // above the OK/Cancel row keeps those buttons at the bottom.
	        layout.setVerticalGroup(
	            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
	            .addGroup(layout.createSequentialGroup()
	                .addContainerGap()
	                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	                    .addComponent(pinLabel)
	                    .addComponent(deviceListCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
	                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	                    .addComponent(passwordLabel)
	                    .addComponent(passwordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
	                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
	                .addComponent(deployButton)
	                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	                .addComponent(documentationLink)
	                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
	                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	                    .addComponent(cancelButton)
	                    .addComponent(okButton))
	                .addContainerGap())
	        );

	        pack();
	    }
	    
	    /**
	     * A selection must exist: with an empty list getSelectedItem gives null and toString
	     * throws.
	     */
	    public String getPin() {
	    	Object selectedItem = deviceListCombo.getSelectedItem();
	    	return selectedItem.toString();
	    }

	    /**
	     * The element is returned unconverted, in whatever type was placed in pins; the result is
	     * null when nothing is selected.
	     */
	    public Object getSelectedElement() {
	    	return deviceListCombo.getSelectedItem();
	    }

		/**
		 * An empty field is reported as null, so no password and a blank one look the same;
		 * BlackBerryRemoteDevice turns null back into "" when connecting.
		 */
		public String getPassword() {
			if(passwordField.getText() != null && passwordField.getText().isEmpty()) {
				return null;
			}
			return passwordField.getText();
		}
}
