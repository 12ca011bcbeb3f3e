/*
 * Reports total and free physical memory, and the free space of a file's partition, in whole
 * megabytes. The memory sizes come from the com.sun.management extension of the operating system
 * MXBean.
 */
package com.torlelin.utils;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;

public class OsUtils {

	public static final int BYTES_PER_MB = 1024 * 1024;

	// Return in megabytes
	public static int getTotalPhysicalMemoryMb()
	{
		// The cast requires a JVM whose bean implements the com.sun.management interface, and
		// otherwise throws ClassCastException.
		OperatingSystemMXBean bean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

		// Integer division truncates, so 8,589,934,592 bytes gives 8192.
		return (int) (bean.getTotalPhysicalMemorySize() / BYTES_PER_MB);
	}

	public static int getFreePhysicalMemoryMb()
	{
		OperatingSystemMXBean bean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

		return (int) (bean.getFreePhysicalMemorySize() / BYTES_PER_MB);
	}

	public static long getFreeSpaceMb(File file)
	{
		return (int) (file.getFreeSpace() / BYTES_PER_MB);
	}

	public static void main(String[] args)
	{
		System.out.println("free/total=" + getFreePhysicalMemoryMb() + "/" + getTotalPhysicalMemoryMb());
	}
}
