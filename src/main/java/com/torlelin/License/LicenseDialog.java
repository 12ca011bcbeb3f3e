/*
 * Shows license messages one at a time in modal HTML dialogs. showDialog either displays a new
 * dialog, queues it behind the one already showing, or drops it. The static field dialog holds the
 * dialog on screen and messages holds those waiting. Closing a non-quitting dialog calls
 * onDialogClose, which disposes it and shows the next queued dialog; a quitting dialog runs the
 * application close action instead.
 */
package com.torlelin.License;

import com.torlelin.image.agent.cloudserver.CloudServerConfig;
import com.torlelin.image.agent.cloudserver.CloudServerManager;
import com.torlelin.imagestudio.ConnectionInfo;
import com.torlelin.utils.MessageBundle;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import imagestudio.BaseDialog;
import imagestudio.CloudServerPropertiesDialog;
import imagestudio.HtmlEditorFactory;
import imagestudio.actions.CloseAction;
import imagestudio.app.controller.ApplicationController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class LicenseDialog extends BaseDialog{

	private String html;
	private boolean exitOnClose;
	private static LicenseDialog dialog = null;
	/**
	 * Dialogs waiting to be shown, in arrival order.
	 */
	private static Queue<LicenseDialog> messages = new LinkedBlockingQueue<LicenseDialog>();

	private static CloudServerPropertiesDialog cloudDialog = null;

	private JButton closeButton;

	/**
	 * Shows the message dialog. The html may start with "width;height:" to give the dialog a fixed size.
	 * While a dialog is showing, further messages are queued.
	 */
	public static void showDialog(String html, boolean exitOnClose) {
		int width = -1;
		int height = -1;

		if (html != null) {
			// Example: "600;300:<html>Hi</html>" sets width 600 and height 300. end(2) is the
			// index of the colon, so the +1 strips "600;300:" and leaves "<html>Hi</html>".
			Matcher matcher = Pattern.compile("^(\\d+)\\;(\\d+)\\:").matcher(html);
			if (matcher.find()) {
				// If a number overflows int, parseInt throws and the text is left unstripped. If
				// width parses but height fails, height stays -1 and no fixed size is applied.
				try {
					width = Integer.parseInt(matcher.group(1));
					height = Integer.parseInt(matcher.group(2));
					html = html.substring(matcher.end(2) + 1);
				} catch (Exception e) {
				}
			}
		}

		LicenseDialog dialog2 = new LicenseDialog(html, exitOnClose);
		if (width > 0 && height > 0) {
			dialog2.setSize(width, height);
			dialog2.setResizable(false);
		}

		if (dialog != null) {
			// A quitting dialog is already on screen, so the new message is dropped and never
			// shown.
			if (dialog.exitOnClose) {
				return;
			}
			// A non-quitting message is queued only when its text differs from the dialog on
			// screen. It is not compared with queued dialogs, so a message equal to one already
			// queued is queued again.
			if (exitOnClose || !html.equals(dialog.html)) {
				messages.add(dialog2);
			}

		} else
		{
			dialog = dialog2;
			// initComponents made the dialog modal, so this call does not return until the dialog
			// is hidden.
			dialog.setVisible(true);
		}
		

	}

	public LicenseDialog(String html, boolean exitOnClose) {
		super(null, false);
		this.html = html;
		this.exitOnClose = exitOnClose;

		initComponents();
		buildLayout();
		initEventHandling();
	}

	private void initComponents() {
		
		setTitle(MessageBundle.getString("license.Community.title"));
		setModal(true);

		closeButton = new JButton(exitOnClose ? MessageBundle.getString("quit.Action.text")
				: MessageBundle.getString("close.Action.text"));
	}

	private void buildLayout() {
		JPanel cp = (JPanel) getContentPane();

		cp.setBorder(DIALOG_BORDER);
		cp.setLayout(new BorderLayout());
		cp.add(buildPane(), BorderLayout.CENTER);

		FormLayout layout = new FormLayout("$glue, $button", "pref");
		JPanel buttonPane = new JPanel(layout);
		buttonPane.setBorder(BUTTONS_BORDER);
		this.setMinimumSize(new Dimension(400, 150));
		buttonPane.add(closeButton, CC.xy(2, 1));
		cp.add(buttonPane, BorderLayout.SOUTH);
		pack();
		setResizable(true);
		setLocationRelativeTo(ApplicationController.getInstance().getFrame());

	}

	private Component buildPane() {

		// The column spec expands to eight columns: default, then three default/gap pairs, then a
		// growing column. The rows start with a paragraph gap, so CC.xy(8, 2) puts the body in the
		// growing column on the first content row.
		FormLayout layout = new FormLayout("default, 3*(default, $rgap), default:grow",
				"$pgap, 3*(default, $rgap), default, $rgap");
		JPanel panel = new JPanel(layout);

		panel.setOpaque(false);

		JEditorPane bodyPane = HtmlEditorFactory.createEditorPane();
		bodyPane.setText(html);

		panel.add(bodyPane, CC.xy(8, 2));
		
		panel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		panel.setBackground(Color.WHITE);

		panel.setOpaque(true);

		return panel;
	}

	private void initEventHandling() {
		getRootPane().setDefaultButton(closeButton);
		if (exitOnClose) {
			addWindowListener(new DialogExitListener(this));
			closeButton.addActionListener(e -> {
				CloseAction.getInstance().setUnatendent(true);
				CloseAction.getInstance().act(e);
			});
		} else {
			closeButton.addActionListener(new CloseButtonListener(this));
			addWindowListener(new DialogWindowCloseListener(this));
		}
	}

	final void onDialogClose() {
		dispose();
		// poll returns null on an empty queue, which clears dialog so the next showDialog call
		// displays its dialog at once.
		dialog = messages.poll();
		if (dialog != null) {
			SwingUtilities.invokeLater(() -> dialog.setVisible(true));
		}
	}

	public static void showCloudDialog() {

		// load config
		CloudServerConfig config = new CloudServerConfig();
		ConnectionInfo ci = config.getConfiguration();
		if (ci == null)
			ci = config.getAvailableConfiguration();

		// While the properties dialog is open, further calls return here, after the configuration
		// has already been loaded.
		if (cloudDialog != null)
			return;

		cloudDialog = new CloudServerPropertiesDialog(ci, null, true);
		CloudServerPropertiesDialog propertiesDialog = cloudDialog;
		
		propertiesDialog.setVisible(true);
		
		// the modal dialog has been closed at this point
		cloudDialog = null;
		if (!propertiesDialog.isCancel()) {

			ci = new ConnectionInfo();
			propertiesDialog.updateData(ci);
			try {

				// Any exception from adding the server is caught and discarded, so the caller gets
				// no signal of failure.
				CloudServerManager.getInstance().addCloudServer(ci);

			} catch (Exception e) {
			}
		}

	}

}
