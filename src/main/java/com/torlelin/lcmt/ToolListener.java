package com.torlelin.lcmt;

/**
 * Told when the connected test or bug management tool changes.
 */
public interface ToolListener {
	void toolChanged(ToolType type, AbstractLcmtTool tool);
}
