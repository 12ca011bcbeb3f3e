/*
 * Base for filters with an explicit list of names; isAll always returns false.
 */
package com.torlelin.device.dump;

abstract class     SpecificNameFilter extends  NameFilter {


	@Override
	public            boolean isAll() {
		return false;
	}

}
