/*
 * DumpCacheStorage that registerDump installs as the DumpAttributeCache storage; read returns the
 * dump attributes stored in the studio configuration.
 */
package com.torlelin.dumpsupport;

import com.torlelin.device.dump.DumpAttributeCache;
import com.torlelin.device.dump.DumpCacheStorage;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.StudioConfiguration;

import org.apache.commons.lang3.StringUtils;

public class DumpAttributesHolder implements DumpCacheStorage {

	public void registerDump() {
		DumpAttributeCache.setStorage(this);
	}

	@Override
	public String read() {
		String content = StudioConfiguration.getInstance2().getStringProperty(ProjectProperty.DUMP_ATTRS_PER_CODE_LOC);
		// Maps both an empty string and null to null.
		return StringUtils.isEmpty(content) ? null : content;
	}

	@Override
	public void write(String content) {
	}
}
