/*
 * Callbacks for selection changes and for refreshes of a dump tree.
 */
package com.torlelin.image.xpath;

import com.torlelin.device.dump.UiNode;

public interface SelectionListener {
	
	void setSelectedNode(UiNode node); 
		
	void modelUpdated(UiNode node); 
}
