/*
 * Builds the report-row image for an analyzer command. The constructor reads the roll mode from
 * the command's parameters, marks the row busy and registers itself as a monitor. executionEnded
 * later fills in the screenshot, the highlight rectangle and the success flag from the command's
 * results. It then builds the thumbnail at the report table's screenshot cell size and fires a
 * table data change so the row is redrawn.
 */
package com.torlelin.image.report;

import com.torlelin.image.deviceactions.analyzer.ActionParameter;
import com.torlelin.image.deviceactions.analyzer.ActionResultStatus;
import com.torlelin.image.deviceactions.analyzer.AnalyzerCommand;
import com.torlelin.image.deviceactions.analyzer.ExecutionMonitor;
import com.torlelin.image.sync.RollMode;
import com.torlelin.device.dump.UiNode;
import com.torlelin.imagecache.CachedImage;
import com.torlelin.imagecache.ScaleMode;

import java.awt.Dimension;
import java.awt.Rectangle;

import org.apache.log4j.Logger;

public class AnalyzedCommandEvent extends ScreenImage implements ExecutionMonitor {

	private Logger _log = Logger.getLogger(AnalyzedCommandEvent.class);

	AnalyzerCommand analyzer = null;
	public AnalyzedCommandEvent(AnalyzerCommand analyzer) {
		try {
			// The roll mode is read before the command is stored or the monitor is added, so a
			// failing cast is logged and rethrown before any registration happens.
			this.rollMode = (RollMode) analyzer.parameters.get(ActionParameter.MULTIPLIER_ROLE);
			this.analyzer = analyzer;
			this.busy = true;
			analyzer.addMonitor(this);

		} catch (Exception e) {
			_log.error("Error initializing DeviceAnalyzedCommandEvent", e);
			throw e;
		}
	}

	@Override
	public void executionEnded(AnalyzerCommand command) {
		// Results are read from the analyzer stored by the constructor, not from the command
		// argument.
		imageSource = (CachedImage) analyzer.results.get(ActionResultStatus.PRE_SCREEN);
		// An ELEMENT_RECTANGLE result wins. Otherwise the visible bounds of a non-null CONSUMER
		// node are used, and if neither exists the rectangle keeps its previous value.
		if (analyzer.results.containsKey(ActionResultStatus.ELEMENT_RECTANGLE)) {
			rectangle = (Rectangle) analyzer.results.get(ActionResultStatus.ELEMENT_RECTANGLE);
		} else if (analyzer.parameters.containsKey(ActionParameter.CONSUMER)) {
			UiNode node;
			node = (UiNode) analyzer.parameters.get(ActionParameter.CONSUMER);
			if (node != null)
				rectangle = node.getVisibleBounds();
		}
		// Only an explicit Boolean false marks failure, so a missing SUCCESS result counts as
		// success.
		this.success = !Boolean.valueOf(false).equals(analyzer.results.get(ActionResultStatus.SUCCESS));
		this.busy = false;
		int rowHeight = ManualReportManager.getInstance().reportPanel.getPanel().getTable().getRowHeight();
		int colWidth = ManualReportManager.getInstance().getPanel().getPanel().getTable().getScreenShotColumnWidth();
		imageSource.createThumbnail(rectangle, new Dimension(colWidth, rowHeight), ScaleMode.SHRINK);
		this.imageChanged = true;
		((ReportTableModel) ManualReportManager.getInstance().reportPanel.getPanel().getTable().getModel()).fireTableDataChanged();
	}
}
