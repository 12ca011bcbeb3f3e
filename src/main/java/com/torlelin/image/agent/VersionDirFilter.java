/*
 * Accepts only directories whose names start with "v", digits, a dot and digits, such as
 * "v4.0.30319".
 */
package com.torlelin.image.agent;

import java.io.File;
import java.io.FileFilter;

final class VersionDirFilter implements FileFilter
{
	@Override
	public boolean accept(File pathname) {
		
		if (pathname.isDirectory()) {
			
			return pathname.getName().matches("v\\d+\\.\\d+.*");
		}
		
		return false;
	}
}
