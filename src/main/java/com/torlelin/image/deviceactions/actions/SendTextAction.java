/*
 * Joins recorded key actions into one string and sends it to the device in a single sendText call.
 * It can also capture the UI hierarchy before and after typing, and a web dump after typing, each
 * collected once and cached in a field. On Windows Phone the post-typing web collection uses the
 * post-typing native hierarchy, so collectPostNativeSearchElement must run before
 * collectPostWebSearchElement for the device's element list to be set.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.DumpAllCodeLoc;
import com.torlelin.device.dump.UiNode;
import com.torlelin.dom.wrapper.DefaultDumpNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpFetcher;
import com.torlelin.image.agent.wp.WPDevice;
import com.torlelin.utils.NullProgressListener;

import java.util.ArrayList;
import java.util.List;

public class SendTextAction extends AggregatedAction {

    private static final long serialVersionUID = 1804168670136904170L;

    public SendTextAction(ArrayList<AtomicAction> atomicActionList) {
        super(atomicActionList);
        type = ActionType.SendText;
    }

    private StringBuilder text = null;
    private UiNode preSearchElement;

    /**
     * Returns the text typed by the aggregated key actions.
     */
    public String getText() {
        // Built on the first call from the atomic list and cached, so later changes to the list
        // are not reflected. Every element must be a KeyAction or the cast fails; for example, key
        // actions for 'h' and 'i' give "hi".
        if (text == null) {
            text = new StringBuilder("");
            for (AtomicAction ac : atomicActionList) {
                KeyAction ka = (KeyAction) ac;
                text.append(ka.getChar());
            }
        }
        return text.toString();
    }

    @Override
    public int getManualReporterID() {
        // Taken from the first key action rather than from this action's own field, so an empty
        // list makes get(0) throw.
        return atomicActionList.get(0).getManualReporterID();
    }

    @Override
    protected boolean internalExecute() {
        Device device = getDeviceForExecution();
        device.sendText(getText(), null, -1, false);
        return true;
    }

    public void collectPreNativeSearchElement() {
        // A cached dump is kept, so a second call does not dump again; if the device returned
        // null, the next call dumps again.
        if(preSearchElement != null) {
            return;
        }
        Device device = getDeviceForExecution();
        preSearchElement = device.dumpHierarchy(DumpAllCodeLoc.getInstance(), new String[0]);
    }
    
    @Override
    public UiNode getPreNativeSearchElement() {
        return preSearchElement;
    }

    private UiNode postSearchElement;

    public void collectPostNativeSearchElement() {
        if(postSearchElement != null) {
            return;
        }
        Device device = getDeviceForExecution();
        postSearchElement = device.dumpHierarchy(DumpAllCodeLoc.getInstance(), new String[0]);
    }
    
    private WebElementNode postWebSearchElement;

    public void collectPostWebSearchElement() {
        if (postWebSearchElement != null) {
            return;
        }
        WebDumpFetcher webDump = null;
        try {
            Device device = getDeviceForExecution();
            if (device.getDeviceType() == DeviceType.WP8) {
                if (postSearchElement != null) {
                    List elemList = ((WPDevice) device).findElements((postSearchElement));
                    ((WPDevice) device).setElements(elemList);
                }
            }
            List webDumps = device.collectLogs(false, NullProgressListener.getInstance());
            // Only the first collected entry is used. It is cast to WebDumpFetcher and wrapped
            // under a DefaultDumpNode built with null arguments.
            if (webDumps != null && webDumps.size() > 0) {
                WebDumpFetcher webDumpFetcher = (WebDumpFetcher) webDumps.get(0);
                if (webDumpFetcher != null) {
                    DefaultDumpNode rootDumpNode = new DefaultDumpNode(null, null);
                    postWebSearchElement = new WebElementNode(rootDumpNode, webDumpFetcher, null);
                }
            } else {
                _log.error("No web dump has been collected");
            }
        } catch (Exception e) {
            _log.error("Failed to collect web dump", e);
        }
    }
    
    public UiNode getPostNativeSearchElement() {
        return postSearchElement;
    }


    public WebElementNode getPostWebSearchElement() {
        return postWebSearchElement;
    }
}
