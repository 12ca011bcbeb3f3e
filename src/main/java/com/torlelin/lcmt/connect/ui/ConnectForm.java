/*
 * Describes the connect form, with no fixed size and a help link taken from the owning form's
 * selected tool.
 */
package com.torlelin.lcmt.connect.ui;

import com.torlelin.lcmt.connect.ConnectionState;
import com.torlelin.lcmt.model.FormOperation;
import com.torlelin.lcmt.ui.dialogs.FormSpec;

import java.awt.Dimension;

class ConnectForm implements FormSpec {

    final ConnectToolForm owner;

    ConnectForm(ConnectToolForm prt) {
        owner = prt;
    }

    @Override
    public String getFormTitle() {
        return "Connect to Server";
    }

    @Override
    public Dimension getFormSize() {
        return null;
    }

    @Override
    public FormOperation[] getFormOperations() {
        // The operation id is always CONNECT_LABEL, which operationPerformed checks for, while the
        // visible label shows "Disconnect" whenever the tool is not IDLE.
        return new FormOperation[]{
                new FormOperation(owner, ConnectToolForm.CONNECT_LABEL, owner.tool.getConnectionState() == ConnectionState.IDLE ? ConnectToolForm.CONNECT_LABEL : "Disconnect")
        };
    }

    @Override
    public String getHelpLinkText() {
        return owner.tool.getHelpLinkText();
    }

    @Override
    public String getHelpLinkURL() {
        return owner.tool.getHelpLinkURL();
    }


}
