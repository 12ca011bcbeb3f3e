/*
 * Forcibly destroys the given process, if there is one, and returns null in every case.
 */
package com.torlelin.device.android.minicap;

import java.util.function.UnaryOperator;

class ProcessKiller implements UnaryOperator<Process> {
	final MinicapClient controller;

	ProcessKiller(MinicapClient controller) {
		this.controller = controller;
	}

	@Override
	public Process apply(Process t) {
		if(t != null)
			t.destroyForcibly();
		return null;
	}
}
