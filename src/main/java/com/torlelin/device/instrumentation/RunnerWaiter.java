/*
 * Blocks the caller until a CommandRunner ends or shows stderr text, or until a bounded number of
 * one-second joins pass: 10 in manual mode, otherwise 6.
 */
package com.torlelin.device.instrumentation;

import com.torlelin.k.util.VoidAction;
import com.torlelin.config.ProductConfig;

final class RunnerWaiter implements VoidAction {
	final CommandRunner runner;

	RunnerWaiter(CommandRunner runner) {
		this.runner = runner;
	}

	@Override
	public void execute() {
		int limit = ProductConfig.manualMode ? 10 : 6;

		for (int i = 0; (i < limit) && (this.runner.isAlive()) && (this.runner.getResult().result.isEmpty()); i++) {
			try {
				this.runner.join(1000L);
			} catch (InterruptedException e) {
				VersionHelper._log.warn("Runner was interrupted!", e);
				// With the flag restored, each remaining join throws at once, so the loop runs out
				// quickly.
				Thread.currentThread().interrupt();
			}
		}
	}
}
