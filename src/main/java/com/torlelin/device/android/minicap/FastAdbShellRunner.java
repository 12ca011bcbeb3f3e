package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import com.torlelin.device.android.CommandRunner;
import com.google.common.base.Joiner;

import java.io.ByteArrayOutputStream;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

class FastAdbShellRunner implements CommandRunner {
	private final CommandRunner delegate;
	private final IDevice device;

	FastAdbShellRunner(@Nullable final CommandRunner delegate,
			@Nullable final IDevice device) {
		this.delegate = delegate;
		this.device = device;
	}

	@SneakyThrows
	@Override
	public String execute(final String... arguments) {
		// Without a delegate, the arguments are joined with single spaces into one command line,
		// and the collected bytes are decoded with the platform default charset.
		if (delegate == null) {
			ByteArrayOutputStream receiver = new ByteArrayOutputStream();
			device.executeShellCommand(Joiner.on(' ').join(arguments),
					new ShellOutputCollector(this, receiver));
			receiver.close();
			return new String(receiver.toByteArray());
		}
		return delegate.execute(arguments);
	}

	public boolean matchesDelegate(final CommandRunner delegate) {
		return this.delegate == delegate;
	}
}
