/*
 * Takes the token after "version" and the token after "revision" from a whitespace-separated text,
 * with the keywords matched case-insensitively, and compares instances by those two values.
 */
package com.torlelin.device.remotedebug;

class VersionInfo {

	public VersionInfo(RemoteDebugManager manager,String parameter){
		this.manager = manager;
		version = "";
		revision = "";
		if ((parameter==null) || (parameter.trim().isEmpty()))
			throw new IllegalArgumentException("parameter="+parameter);
		// Example: "Tool Version 2.1 Revision 45" gives version 2.1 and revision 45. Splitting is
		// on single whitespace, so in "version  2" the next token is empty; a keyword at the end
		// leaves its field empty.
		String[] data=parameter.trim().split("\\s");
		for (int i=0;i<data.length;i++){
			if ("version".equalsIgnoreCase(data[i]) && (i+1<data.length))
				version=data[i+1].trim();
			if ("revision".equalsIgnoreCase(data[i]) && (i+1<data.length))
				revision=data[i+1].trim();
		}
	}

	@Override
	public String toString() {
		return String.format("version=%s revision=%s",version,revision);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof VersionInfo))
			return false;
		VersionInfo other=(VersionInfo)obj;
		return version.equalsIgnoreCase(other.version) && revision.equals(other.revision);
	}



	final RemoteDebugManager manager;
	private String version;
	private String revision;
}
