package com.torlelin.lcmt.tools;

import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.lcmt.AbstractLcmtTool;
import com.torlelin.lcmt.ToolType;

/**
 * Base for tools that always report ToolType.BUG and share one help link.
 */
public abstract class ToolBase extends AbstractLcmtTool {

	/**
	 * ToolType object.
	 *
	 * @return ToolType type.
	 */
	@Override
	public final ToolType getToolType() {
		// Final, so subclasses cannot change the type.
		return ToolType.BUG;
	}

	/**
	 * Link text to documentation.
	 *
	 * @return String text.
	 */
	@Override
	public String getHelpLinkText() {
		return "How to use this tool";
	}

	/**
	 * documentation url.
	 *
	 * @return String text.
	 */
	@Override
	public String getHelpLinkURL() {
		// The help URL is resolved through the project model at call time rather than stored.
		return ProjectModel.getInstance().getDocumentationUrl("Connecting to External Tools",
				"SA");
	}

}
