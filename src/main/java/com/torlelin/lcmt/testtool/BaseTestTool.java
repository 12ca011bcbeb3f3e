/*
 * Base for test-management tools. It fixes the tool type to TEST, and subclasses can't override
 * it. It also supplies common help-link text and a documentation URL looked up from the project
 * model.
 */
package com.torlelin.lcmt.testtool;

import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.lcmt.AbstractLcmtTool;
import com.torlelin.lcmt.ToolType;

public abstract class BaseTestTool  extends AbstractLcmtTool {
	@Override
	public final ToolType getToolType() {
		return ToolType.TEST;
	}

	@Override
	public String getHelpLinkText() {
		return "How to use this tool";
	}

	@Override
	public String getHelpLinkURL() {
		return ProjectModel.getInstance().getDocumentationUrl(
				"Connecting to External Tools",
				"SA");
	}
}
