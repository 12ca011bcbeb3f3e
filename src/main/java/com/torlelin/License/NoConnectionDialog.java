/*
 * Modal dialog offering three choices when there is no connection: quit the application, change
 * proxy settings, or retry. Retry and the window's close box both dispose the dialog, so the
 * blocking setVisible call of whoever showed it returns. The proxy button keeps the dialog open
 * and resets the license state only when the proxy settings changed.
 */
package com.torlelin.License;

import com.torlelin.licenseutil.LicenseBase;
import com.torlelin.utils.MessageBundle;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import imagestudio.BaseDialog;
import imagestudio.HtmlEditorFactory;
import imagestudio.ProxySettingsAction;
import imagestudio.actions.CloseAction;
import imagestudio.app.controller.ApplicationController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class NoConnectionDialog extends BaseDialog {

	JButton exitButton;
	JButton proxyButton;
	JLabel body;

	public NoConnectionDialog() {
		super(null, false);

		initComponents();
		buildLayout();
		initEventHandling();
	}

	private void initComponents() {
		
		setTitle(MessageBundle.getString("license.noConnection.title"));
		setModal(true);

		body = new JLabel(MessageBundle.getString("license.noConnection.body"));

		exitButton = new JButton(MessageBundle.getString("quit.Action.text"));
		proxyButton = new JButton(MessageBundle.getString("license.proxyButton.text"));
		// The inherited okButton is relabelled as retry and is also the default button, so
		// pressing Enter retries.
		okButton.setText(MessageBundle.getString("license.retryButton.text"));
	}

	private void buildLayout() {
		JPanel cp = (JPanel) getContentPane();

		cp.setBorder(DIALOG_BORDER);
		cp.setLayout(new BorderLayout());
		cp.add(buildPane(), BorderLayout.CENTER);

		// Proxy goes in the growing, left-aligned first column; retry and quit go in the two fixed
		// 36dlu columns, separated by a 4dlu gap.
		FormLayout layout = new FormLayout("left:pref:g, 36dlu, 4dlu, 36dlu", "pref");
		JPanel buttonPane = new JPanel(layout);
		buttonPane.setBorder(BUTTONS_BORDER);
		this.setMinimumSize(new Dimension(400, 150));
		buttonPane.add(exitButton, CC.xy(4, 1));
		buttonPane.add(okButton, CC.xy(2, 1));
		buttonPane.add(proxyButton, CC.xy(1, 1));
		cp.add(buttonPane, BorderLayout.SOUTH);
		pack();
		setResizable(true);
		setLocationRelativeTo(ApplicationController.getInstance().getFrame());

	}

	private Component buildPane() {

		FormLayout layout = new FormLayout("default, 3*(default, $rgap), default:grow",
				"$pgap, 3*(default, $rgap), default, $rgap");
		JPanel panel = new JPanel(layout);

		panel.setOpaque(false);

		HtmlEditorFactory.createEditorPane();

		// Same grid as LicenseDialog: column 8 is the growing column and row 2 is the first
		// content row below the paragraph gap.
		panel.add(body, CC.xy(8, 2));
		
		panel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		panel.setBackground(Color.WHITE);

		panel.setOpaque(true);

		return panel;
	}

	private void initEventHandling() {
		// Closing the window disposes the dialog just as retry does.
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		getRootPane().setDefaultButton(okButton);

		CloseAction closeAction = CloseAction.getInstance();

		exitButton.addActionListener((ActionEvent actionEvent) -> {
			closeAction.setUnatendent(true);
			closeAction.act(actionEvent);
		});

		proxyButton.addActionListener((ActionEvent actionEvent) -> {
			ProxySettingsAction ProxyAction = ProxySettingsAction.getInstance();
			ProxyAction.setShowMessage(false);
			// The proxy settings are shown with messages turned off, and isChanged is read right
			// after act returns.
			ProxyAction.act(null);
			
			if(ProxyAction.isChanged())
			{
				// The reset happens only on a change, so leaving the proxy unchanged leaves the
				// license state untouched.
				LicenseBase.getInstance().reset();
			}

		});

		okButton.addActionListener(new DisposeAction(this));
	}

	

}
