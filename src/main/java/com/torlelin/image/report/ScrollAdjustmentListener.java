/*
 * Keeps the report table following its end: when the scroll position plus the visible extent comes
 * within one row height of the maximum, the bar jumps to the maximum.
 */
package com.torlelin.image.report;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;

class ScrollAdjustmentListener implements AdjustmentListener{
	final TableActions panel;
	
	
	ScrollAdjustmentListener(TableActions panel) {
		super();
		this.panel = panel;
	}


	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
		int maximum = e.getAdjustable().getMaximum();
		// E.g. with maximum 1000, extent 300 and row height 20, value 690 gives 1010 and snaps to
		// 1000, while value 600 gives 920 and stays.
		if(((JScrollBar) e.getSource()).getModel().getValue()+((JScrollBar) e.getSource()).getModel().getExtent()+panel.table.getRowHeight()>=maximum)
		{
			e.getAdjustable().setValue(maximum);
		
		
		}
		
	}
}
