/*
 * Builds a UI hierarchy dump of a device for one of three dump types; a failed or empty capture
 * becomes an empty DefaultDumpNode instead of an exception, so callers get a node for every known
 * type.
 */
package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.IosDumpNode;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.DumpAllCodeLoc;
import com.torlelin.device.dump.UiNode;
import com.torlelin.dom.wrapper.DefaultDumpNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpFetcher;

public class DumpFactory
{
    public static UiNode createDump(DumpType dumpType, Device device, String params)
    {
        switch (dumpType)
        {
        case WEB:
            Object source = null;
            WebDumpFetcher ret = null;
            try {
                // Fetches the web dump of the device; any failure falls back to an empty node.
                ret = HybridWebElement.createWebDump(device, "");
            }
            catch (Exception e)
            {
                return new DefaultDumpNode(null, null);
            }
            DefaultDumpNode rootDump = new DefaultDumpNode(null, null);
            // The web tree is wrapped under a fresh empty root, then marked for on-screen elements
            // against the device rectangle and for topmost elements from the root.
            WebElementNode root = new WebElementNode(rootDump, ret, null);
            IosDumpNode.markOnScreen(root, device.getDeviceRectangle());
            IosDumpNode.markTopFromRoot(root);
            return root;
            
        case APP:
            UiNode en = null;
            try {
                // A null hierarchy is treated like a failure.
                en = device.dumpHierarchy(DumpAllCodeLoc.getInstance());
                if (en != null)
                {
                    return en;
                }
                else
                {
                    return new DefaultDumpNode(null, null);
                }
                
            } catch (Exception e)
            {
                return new DefaultDumpNode(null, null);
            }
            
        case OUT_APP:
        	try {
            return device.getCurrentDump();
        	} catch (Exception e)
        	{
        		return new DefaultDumpNode(null, null);
        	}
        	
        default:
            // Reached only if an enum constant has no case here.
            throw new InternalException(null, "Unknown dump type", InternalException.USER_INPUT_ERROR);
        
        }

    }
}
