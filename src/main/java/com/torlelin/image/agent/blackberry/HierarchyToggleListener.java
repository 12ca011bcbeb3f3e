package com.torlelin.image.agent.blackberry;

import imagestudio.ProgressDialog;
import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class HierarchyToggleListener implements
											ActionListener {
	final BlackBerryFrame frame;

	HierarchyToggleListener(BlackBerryFrame frame) {
		this.frame=frame;
	}
	
	public void actionPerformed(ActionEvent evt) {
		ActionTracker.externalActionPerformed("Object Spy", this);
		if (frame.jbKbHierarcy.isSelected()) {
			ProgressDialog progDlg = new ProgressDialog(frame, true, true);
			progDlg.setTitle("Process Screen");
			progDlg.setIndeterminate(true);
			progDlg.setHideSceneFrames(false);
			SwingUtilities.invokeLater(new ProgressDialogThread(this,
				"Process Screen", progDlg));
			(new HierarchyDumpThread(this, progDlg)).start();
		} else {
			frame.closeHierarchyView();
		}
	}

	

}
